/*
 * Turns milliseconds into a clock label for the player, dropping any partial second.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import java.util.Locale;

/**
 * Formats a playback time for the player's labels.
 */
public class TimeFormatter {

	/** "m:ss" (0:00, 3:07), or "h:mm:ss" from an hour on. */
	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			// For example, 3725000 ms gives 3725 s, 1 h, 62 % 60 = 2 min and 5 s, so the label is
			// 1:02:05.
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
