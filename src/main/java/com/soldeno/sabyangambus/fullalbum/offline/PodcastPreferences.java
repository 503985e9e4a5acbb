/*
 * Reads the chosen PlayerType from the default shared preferences by its stored name.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {

	private static final String PREF_PLAYER_TYPE = "player_type";

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		// STREAM when nothing is stored; a stored name that matches no constant makes valueOf
		// throw.
		return PlayerType.valueOf(name);
	}
}
