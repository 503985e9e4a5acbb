/*
 * Callbacks of the audio cache's owner; AudioCacheMap calls ItemStatusCallback from setStatus.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

/**
 * Implemented by the owner of the audio cache.
 */
public interface CacheListener {

	/** Told of every status change of a cache entry. */
	interface ItemStatusCallback {
		/**
		 * Called on whichever thread sets the status, after the new status is stored.
		 */
		void onStatus(String key, CacheItem.Status status);
	}
}
