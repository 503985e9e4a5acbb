/*
 * Repeats a blink step on the main looper. The wrapping runnable calls the step, then reposts
 * itself after delay while running is true.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every delay milliseconds on the main thread. The owner posts runnable once and
 * sets running; runnable posts itself again while running is true, until the owner removes it.
 */
public class BlinkTimer {

	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	/**
	 * Half a second by default; a change takes effect from the next repost.
	 */
	public long delay = 500;
	public boolean running;

	public BlinkTimer(final Runnable blink) {
		runnable = new Runnable() {
			@Override
			public void run() {
				blink.run();
				// running is checked after the step, so a step that clears it schedules no further
				// run.
				if (running) {
					handler.postDelayed(this, delay);
				}
			}
		};
	}
}
