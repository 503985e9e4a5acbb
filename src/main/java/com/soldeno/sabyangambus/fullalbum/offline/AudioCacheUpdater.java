/*
 * Records one finished download in a cache map and writes that map to its file. The registered map
 * is preferred, so the in-memory registry and the file agree; without one, the file is read, or a
 * new map is started. Every request gets a SAVED or ERROR broadcast.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download, KEY stored at PATH, in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file itself) and saves that file. Broadcasts
 * SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		boolean saved = false;
		try {
			// Updating the registered instance also updates what playback sees through
			// AudioCacheService.getMap.
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				// With no registered map and no file, the new file holds only this entry.
				map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
			}
			// The status is set last, so a status listener already sees the path and the kept
			// flag.
			map.setPath(key, path);
			map.setKept(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// write() catches its own IOException; this try only covers errors from
			// AudioCacheMap.read.
			saved = write(map, filename);
		} catch (IOException e) {
			// reported as ERROR below
		}
		// The request's extras, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them, are echoed.
		Intent result = new Intent("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"))
				.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
