/*
 * Loads one saved cache map on a worker thread and registers it with AudioCacheService under its
 * file name. The outcome is broadcast locally for whoever started the load.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME into AudioCacheService's registry under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Shared prefix of the extra keys; AudioCacheSaver and AudioCacheUpdater use the same prefix.
	 */
	private static final String EXTRA = "com.soldeno.sabyangambus.fullalbum.offline.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String outcome = "LOADED";
		try {
			// The map is registered only when the read succeeds; on failure the registry is left
			// as it was.
			AudioCacheService.putMap(filename, AudioCacheMap.read(this, filename));
		} catch (FileNotFoundException e) {
			// This catch must come before IOException's, because FileNotFoundException is a
			// subclass of it.
			outcome = "FILE_NOT_FOUND";
		} catch (IOException e) {
			outcome = "ERROR";
		}
		Intent result = new Intent("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheLoader.broadcast." + outcome);
		result.putExtra(EXTRA + "FILENAME", filename);
		// Echoed unchanged (false when absent), so the receiver of the broadcast decides what to
		// do with the loaded map.
		result.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
