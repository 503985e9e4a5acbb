/*
 * Answers whether an active network is connected, using an application context stored once by
 * init.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity. AudioCacheService.onCreate hands over the application context; every
 * caller runs once that service exists.
 */
public final class NetworkUtil {

	private static Context context;

	private NetworkUtil() {
	}

	static void init(Context c) {
		// Keeping the application context rather than c avoids holding a service or activity in a
		// static field.
		context = c.getApplicationContext();
	}

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
