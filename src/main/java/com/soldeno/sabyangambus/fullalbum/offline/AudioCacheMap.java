/*
 * Maps a track url to a CacheItem holding its download status, its kept flag, the file name of its
 * copy and a saved playback position. The setters create entries on demand, while the getters fall
 * back to a blank item without creating one. read and write store the map in a binary app-private
 * file whose field order must stay the same in both. Files live in the external cache's audio
 * folder; only their names are kept.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache entries, keyed by track url. The map is changed on the main thread and read or
 * written by the cache services on their worker threads, so the entries live in a concurrent map.
 * Paths are kept as file names in getDirectory().
 */
public class AudioCacheMap {

	public interface Callback {
		void onDeleteResult(String fromUri, String path, boolean result);
	}

	/**
	 * Shared map with no delete callback.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	Callback deleteCallback;
	CacheListener.ItemStatusCallback statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(Callback callback) {
		deleteCallback = callback;
	}

	/** The entry of key, created when there is none. */
	private CacheItem obtain(String key) {
		// Lookup and insert are separate calls, so the first setter on a new key creates its
		// entry.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	boolean contains(String key) {
		return items.containsKey(key);
	}

	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields a fresh blank item that is not stored, so changes to it are lost;
		// use the setters to change an entry.
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	void setStatus(String key, CacheItem.Status status) {
		obtain(key).status = status;
		if (statusListener != null) {
			// The listener is told after the status is stored, and on every call, even when the
			// status is unchanged.
			statusListener.onStatus(key, status);
		}
	}

	void setKept(String key, boolean kept) {
		obtain(key).downloaded = kept;
	}

	void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	/** True when the file of key was downloaded and is kept. */
	boolean isStored(String key) {
		CacheItem item = getItem(key);
		// Both conditions are needed: a kept flag with no file name ("") is not stored, and
		// neither is a file name with kept off.
		return item.downloaded && item.fileName.length() > 0;
	}

	/** The full path of the file of key, "" when it has none. */
	String getPath(String key) {
		String fileName = getItem(key).fileName;
		// The directory is recomputed each time, so stored entries follow getDirectory().
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	void setPath(String key, String path) {
		// Only the last path segment is kept, e.g. "/sdcard/x/abc.mp3" becomes "abc.mp3", so
		// getPath rebuilds it under getDirectory().
		obtain(key).fileName = new File(path).getName();
	}

	/** A new file path in getDirectory() with the extension of the url's file. */
	String newPath(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return new File(getDirectory(), UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "")).getPath();
	}

	/** The audio folder of the app's external cache directory (R's package is the app's). */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + R.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/** Takes over the entries of other; they replace entries of the same key. */
	void mergeFrom(AudioCacheMap other) {
		// Entries are shared rather than copied, so later changes through either map show in both.
		items.putAll(other.items);
	}

	/** Reads a map written by write(); FileNotFoundException when the file does not exist. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// Layout: an int count, then for each entry the key, the status name, the kept flag,
			// the file name and the progress, in the same order write() uses.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				// Statuses are stored by name, so renaming or removing a Status constant makes
				// existing files fail here, because valueOf throws.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		}
		return map;
	}

	/** Writes the entries to the app-private file filename. */
	void write(Context context, String filename) throws IOException {
		// A snapshot taken first keeps the written count equal to the entries that follow, even
		// while other threads change the map.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		// MODE_PRIVATE replaces any existing file with this content.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		}
	}
}
