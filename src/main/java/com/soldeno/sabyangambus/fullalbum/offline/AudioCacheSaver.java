/*
 * Saves one registered cache map to its file on a worker thread, running as a foreground service
 * while it works, and broadcasts the outcome. AudioCacheUpdater reuses its foreground setup and
 * its write helper.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered map of the cache file FILENAME to that file and broadcasts SAVED or ERROR
 * with FILENAME. Started with startForegroundService, so it goes foreground on the "audio_cache"
 * channel, which AudioCacheService creates before it starts this service.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Same extra prefix as AudioCacheLoader; package-visible so AudioCacheUpdater can read its own
	 * extras.
	 */
	static final String EXTRA = "com.soldeno.sabyangambus.fullalbum.offline.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// An id of its own: ending this service must not take down AudioCacheService's download
		// notification.
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		// With no map registered under the name, nothing is written and ERROR is sent.
		Intent result = new Intent("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheSaver.broadcast." + (map != null && write(map, filename) ? "SAVED" : "ERROR"));
		result.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Turns the IOException into false, so both callers report it as ERROR.
	 */
	boolean write(AudioCacheMap map, String filename) {
		try {
			map.write(this, filename);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
