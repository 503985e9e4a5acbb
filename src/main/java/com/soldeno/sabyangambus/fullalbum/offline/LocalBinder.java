/*
 * Lets a client in the same process reach the service object directly; get() on the reference
 * gives null once the service has been garbage collected.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; they reach the bound service through service.get().
 * The reference is weak so a client that outlives the service does not keep it alive.
 */
public class LocalBinder<T> extends Binder {

	public final WeakReference<T> service;

	public LocalBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}
