/*
 * Cache state of one track: status, whether its download is kept, the file name in the cache
 * directory and a saved position. Fields default to NONE, false, "" and 0, which is also what a
 * missing entry reads as.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

/**
 * One entry of an AudioCacheMap: the state of a remote track in the cache and the playback
 * position saved for it.
 */
public class CacheItem {

	/**
	 * AudioCacheMap stores these by name, so renaming a constant makes saved cache files
	 * unreadable.
	 */
	public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

	/** True while the downloaded file is kept in the cache. */
	public boolean downloaded;
	public Status status = Status.NONE;
	/** The name of the file in the cache directory, "" when there is none. */
	public String fileName = "";
	/** The saved playback position, in milliseconds. */
	public int progress;

	static CacheItem empty() {
		// A new object on each call, so changes to one blank item never reach another.
		return new CacheItem();
	}
}
