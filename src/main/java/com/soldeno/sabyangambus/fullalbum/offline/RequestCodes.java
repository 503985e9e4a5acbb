/*
 * Hands out increasing request codes from one counter shared by the process.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two whose intents differ only in extras stay apart.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	/** A code not handed out before in this process. */
	public static int next() {
		// Starts at 1; the atomic increment gives concurrent callers distinct codes.
		return last.incrementAndGet();
	}
}
