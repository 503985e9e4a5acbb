/*
 * Tracks which audio tracks of a named cache file are downloaded, and keeps that cache in step
 * with four helper services. A single map, cacheMap, belongs to currentFilename, and a static
 * registry holds maps by file name. Downloads, saves and loads run by starting FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater with intents. Their local broadcasts come
 * back through the four inner receivers, which update the map, the pending set and the counters,
 * then re-broadcast this service's own events. The fields savingFilename and loadingFilename allow
 * one save and one load per name at a time. The times lastChangeTime and lastSaveTime decide
 * whether saveIfChanged writes anything. The count activeDownloads keeps the service in the
 * foreground until it drops to zero. onCreate must run first, because it sets broadcastManager and
 * registers the receivers.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and locally bound Android service; onBind hands out a LocalBinder wrapping this
 * instance, so callers in the same process call its public methods directly.
 */
public class AudioCacheService extends Service implements CacheListener {

	public AudioCacheService() {
		super();
	}

	/**
	 * Handles the LOADED, CANCELLED, FILE_NOT_FOUND and ERROR results of AudioCacheLoader. LOADED
	 * is matched against currentFilename, and the other three against loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}
				// A merge-and-delete load folds a second cache file into the current one. Example:
				// current "a", loaded "b". Map b is merged with a's entries, becomes cacheMap and
				// is registered under "a". File "b" is deleted, marked not found and dropped from
				// the registry.
				if (intent.getBooleanExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.MERGE_AND_DELETE", false)) {
					boolean existing = false;
					// A merge-and-delete result for the current file itself changes nothing and
					// broadcasts nothing.
					if (!filename.equals(currentFilename)) {
						AudioCacheMap map = getMap(filename);
						if (map != null) {
							if (map != null) {
								// The loaded map is re-wired so that its delete results and status
								// changes reach this service, as setCurrent does.
								map.deleteCallback = mapCallback;
								map.statusListener = itemCallback;
								if (map != cacheMap && cacheMap != null) {
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								// Registering under currentFilename, not the loaded name, makes
								// the merged map the one that later saves of the current file
								// write.
								putMap(currentFilename, cacheMap);
							}
							File file = getFileStreamPath(filename);
							final String filePath = file.getAbsolutePath();
							if (file.exists()) {
								// The delete result is ignored; the not-found mark and the
								// registry removal below happen whether or not the file is gone.
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDeleted(boolean result) {
									}
								});
								deleteTask.execute(filePath);
							}
							// Records in the service's preferences that this file name has been
							// merged away; isNotFoundMarked reads the mark back.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && audioCaches != null) {
								audioCaches.remove(filename);
							}
							existing = true;
						}
					}
					if (existing) {
						// Counting the merge as a change makes the next saveIfChanged write the
						// merged map.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFilename)) {
					setCurrent(filename, true);
					if (filename.equals(pendingLoad)) {
						pendingLoad = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Clearing loadingFilename lets load() start this name again, since load()
					// returns early while the name equals loadingFilename.
					loadingFilename = "";
				}
			} else if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME");
				// Only the cancel of the load in progress is reported; a cancel for any other name
				// is ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
					return;
				}
			} else if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// A merge-and-delete load only marks the file as not found; otherwise the error is broadcast.
				String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME");
				// Without merge-and-delete, an error is broadcast only for the load in progress,
				// and loadingFilename is cleared.
				if (intent.getBooleanExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// A merge-and-delete load broadcasts nothing.
				String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME");
				if (!intent.getBooleanExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheSaver. Each outcome for the save in progress clears
	 * savingFilename and then starts a deferred load, if pendingLoad holds one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// The save start time is used, not the time now, so a change made while the
					// save ran stays unsaved. Example: the save starts at 1000 ms, a change comes
					// at 1500 ms and SAVED arrives at 2000 ms. lastSaveTime becomes 1000, and 1500
					// > 1000 keeps hasChanged true.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					// Clearing the name lets startSave accept this file again; until then, a
					// second save of it is dropped.
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						// The deferred load starts only once no save is active, and pendingLoad is
						// cleared afterwards so it runs once.
						load(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						load(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// lastSaveTime is left as it was, so hasChanged still reports the changes the
					// failed save did not write.
					broadcastError();
					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						load(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater. FileDownloaderReceiver starts that service for
	 * downloads recorded in a cache file other than the current one. KEY carries the track URL and
	 * PATH the stored file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PATH");
					// The autoplay PendingIntent is fired before the bookkeeping; a cancelled
					// PendingIntent is silently skipped.
					if (intent.getBooleanExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY", false)) {
						PendingIntent trigger = intent.getParcelableExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY_INTENT");
						if (trigger != null) {
							try {
								trigger.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only a key in the pending set counts against activeDownloads. Any other key
					// is simply re-broadcast as downloaded.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						// The count is clamped at zero. When the last download ends, the current
						// map is saved if it changed, and the foreground notification is removed
						// (true).
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader progress and results. isCurrent is true when the download was started
	 * for currentFilename, which download() sends as AUDIO_CACHE_FILENAME. Events for other files
	 * touch cacheMap only when it already contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);

			if ("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI");
				// A download seen starting is added to the pending set, so its later result is
				// treated as this service's own.
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
					String path = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPending(fromUri);
					broadcastDownloading(fromUri, path);
				}
			}

			// A finished download marks the track kept and DOWNLOADED, fires the autoplay trigger,
			// releases the pending URI and re-broadcasts the result.
			if ("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						String path = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TO_PATH");
						cacheMap.setKept(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean ownDownload = false;
						if (intent.getBooleanExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY", false)) {
							PendingIntent trigger = intent.getParcelableExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY_INTENT");
							if (trigger != null) {
								try {
									trigger.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// ownDownload is decided before the URI leaves the pending set below;
						// otherwise isPending would already be false.
						if ((isCurrent || isPending(fromUri))) {
							ownDownload = true;
						}
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, path);
						if (ownDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download recorded in another cache file, AudioCacheUpdater is started
					// to record it in that file. This happens even when cacheMap also holds the
					// URI.
					if (!isCurrent) {
						String path = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TO_PATH");
						if (filename != null && !filename.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent(
									"com.soldeno.sabyangambus.fullalbum.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class
							);
							if (intent != null) {
								// The original extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
								// copied first; the explicit puts that follow then set the file
								// name, KEY and PATH.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.KEY", fromUri);
							updaterIntent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}
			// Progress updates the download notification and shows only the file name. Example:
			// "/cache/track1.mp3" shows "track1.mp3". A path with only backslashes, such as
			// "a\b.mp3", shows "b.mp3", and a path with no separator is shown whole.
			if ("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
					long progressBytes = intent.getLongExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TO_PATH");
					if (path != null) {
						int sepPos = path.lastIndexOf('/');
						if (sepPos < 0) {
							sepPos = path.lastIndexOf('\\'); // also accept backslash separators
						}
						if (sepPos >= 0) {
							path = path.substring(sepPos + 1);
						}
					} else {
						path = "";
					}
					Notification notification = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// The same notification id as in startForeground is used, so this updates the
					// foreground notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			// A cancel sets the status to CANCELLED whether or not the download is this service's
			// own; only an own download is counted down.
			if ("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if ((isCurrent || isPending(fromUri))) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			// A failure sets the status to ERROR. A non-empty ERROR_MESSAGE goes out under the
			// Error action in the FILE extra; otherwise broadcastError sends an empty FILE.
			if ("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					boolean ownDownload = false;
					String errorMessage = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(Error);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					// As for DOWNLOADED, ownership is decided before the pending set is changed.
					if ((isCurrent || isPending(fromUri))) {
						ownDownload = true;
					}
					if (ownDownload) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Broadcast action sent for any failure; the constants below name the other events this
	 * service broadcasts.
	 */
	public static final String Error = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.broadcast.ERROR";

	/**
	 * Process-wide registry of cache maps by cache file name, created lazily by putMap. A
	 * ConcurrentHashMap takes no null keys or values, so putMap removes an entry instead of
	 * storing null.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	private static final String Downloading = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.broadcast.DOWNLOADING";
	public static final String Downloaded = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.broadcast.DOWNLOADED";
	private static final String AlreadyInCache = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String Deleted = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.broadcast.DELETED";
	private static final String Saved = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.broadcast.SAVED";
	private static final String Loaded = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.broadcast.LOADED";
	private static final String Cancelled = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.broadcast.CANCELLED";
	private static final String StatusChange = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Actions read by onStartCommand; Start and SetItem are accepted but do nothing.
	 */
	private static final String SaveCache = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.action.SAVE_CACHE";
	private static final String LoadCache = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.action.LOAD_CACHE";
	private static final String SetItem = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.action.SET_ITEM";
	private static final String Download = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.action.DOWNLOAD";
	private static final String Delete = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.action.DELETE";
	public static final String Start = "com.soldeno.sabyangambus.fullalbum.offline.AudioCache.action.START";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the save in progress, or "" when none; set by startSave and cleared by the saver
	 * receiver and onDestroy.
	 */
	private String savingFilename;
	/**
	 * Name of the load in progress, or "" when none; set by load() and cleared when its result
	 * arrives.
	 */
	private String loadingFilename;
	/**
	 * Wall-clock milliseconds of the latest status change or merge; compared with lastSaveTime by
	 * hasChanged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Number of downloads still running for this service; never left below zero, and at zero the
	 * service leaves the foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URLs of downloads in flight; created on the first add and set back to null when emptied, so
	 * null means none.
	 */
	private Set<String> pendingUrls;

	/**
	 * Name of the cache file that cacheMap belongs to; "" until setCurrent runs.
	 */
	String currentFilename = "";
	/**
	 * Name of a load to run once the current save ends; "" means none.
	 */
	private String pendingLoad = "";


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * True when a change happened after the start of the last completed save. Example: a change at
	 * 5000 ms and a save started at 5200 ms give false, until a change at 5300 ms gives true.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Writes cacheMap under currentFilename only when something changed since the last completed
	 * save began. startSave ignores the call while currentFilename is "".
	 */
	private void saveIfChanged() {
		if (!hasChanged()) {
			return;
		}
		startSave(currentFilename, cacheMap);
	}

	/**
	 * Turns a delete result from a map into a Deleted broadcast, or an Error broadcast with a
	 * formatted message.
	 */
	private AudioCacheMap.Callback mapCallback = new AudioCacheMap.Callback() {
		@Override
		public void onDeleteResult(String fromUri, String path, boolean result) {
			if (result) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastFailed(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Starts as an empty map; setCurrent and the loader receiver replace it, and onDestroy sets it
	 * to null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

	/**
	 * The intent carries only the filename; the map is registered under that name first. A second
	 * save of a name already being saved is dropped, not queued. saveStartTime is kept so that
	 * SAVED can set lastSaveTime.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0 || map == null) {
			return;
		}
		if (filename.equals(savingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putMap(filename, map);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME", filename);
		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Saves the current map under any name, not only currentFilename.
	 */
	void save(String filename) {
		startSave(filename, cacheMap);
	}

    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
    }

    /**
     * Extra listener that itemCallback calls after its broadcast, when one is set.
     */
    private CacheListener.ItemStatusCallback statusListener;

	/**
	 * Attached to each current map. Every status change updates lastChangeTime, so a later
	 * saveIfChanged writes it, and is broadcast as StatusChange.
	 */
	private CacheListener.ItemStatusCallback itemCallback = new CacheListener.ItemStatusCallback() {
		@Override
		public void onStatus(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(key, status);
			if (statusListener != null) {
				statusListener.onStatus(key, status);
			}
		}
	};

	/**
	 * Adding a URL already present leaves the set unchanged.
	 */
	private void addPending(String trackUrl) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(trackUrl);
	}

	/**
	 * The builder is made once and reused, so each caller overwrites its content text and
	 * progress. It posts to the "audio_cache" channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
			)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URL is already pending, already stored with its file present, or newly
	 * queued. Returns false for a null or empty URL, a null cacheMap, or no network. Example: a
	 * stored URL whose file was removed falls through and is downloaded again when online.
	 */
	public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent trigger) {
		if (isPending(url)) {
			return true;
		}
		if (cacheMap != null && url != null && url.length() > 0) {
			// overwrite skips the shortcut for a file already stored, so an overwrite request
			// downloads again when online.
			if (!overwrite && cacheMap.isStored(url)) {
				String file = cacheMap.getPath(url);
				if (new File(file).exists()) {
					cacheMap.setStatus(url, CacheItem.Status.READY);
					broadcastAlreadyInCache(url, file);
					return true;
				}
			}
			if (NetworkUtil.isConnected()) {
				// The item is marked QUEUED and given a fresh path before the request goes out, so
				// the request's TO_PATH is the path now recorded in the map.
				cacheMap.setStatus(url, CacheItem.Status.QUEUED);
				new File(cacheMap.getDirectory()).mkdirs();
				String newFile = cacheMap.newPath(url);
				cacheMap.setPath(url, newFile);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI", url);
				intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TO_PATH", cacheMap.getPath(url));
				intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TIMESTAMP", System.currentTimeMillis());
				if (trigger != null) {
					intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY_INTENT", trigger);
				}
				// FileDownloader is always told not to overwrite; the overwrite argument only
				// bypasses the stored-file shortcut above.
				intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMIMEs = new ArrayList<>();
				unacceptableMIMEs.add("text/html");
				intent.putStringArrayListExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMEs);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Each increment is matched by one decrement when a result for this pending URL
				// comes back.
				activeDownloads++;
				// The service enters the foreground before the downloader starts; the last
				// finished download removes the notification.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addPending(url);
				return true;
			}
		}
		return false;
	}

	public boolean downloadIfNeeded(String trackUrl) {
		return download(trackUrl, false, false, null);
	}

	boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Returns false when offline, for a null or empty URL, with no cacheMap, or when the track is
	 * not stored. Otherwise it returns true; the real outcome of the file delete comes later as a
	 * Deleted or Error broadcast.
	 */
	public boolean deleteCached(String trackUrl) {
		if (cacheMap == null || trackUrl == null || trackUrl.length() <= 0 || !NetworkUtil.isConnected()) {
			return false;
		}
		if (cacheMap.isStored(trackUrl)) {
			String filePath = cacheMap.getPath(trackUrl);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean result) {
							if (result) {
								// Runs when the delete completes: the track stays in the map but
								// is no longer kept, and its status goes back to READY.
								cacheMap.setKept(trackUrl, false);
								cacheMap.setStatus(trackUrl, CacheItem.Status.READY);
								broadcastDeleted(trackUrl, filePath);
							} else {
								broadcastFailed(trackUrl, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					deleteTask.execute(filePath);
					return true;
				} else {
					// With the file already gone, the track is reset at once and no broadcast is
					// sent.
					cacheMap.setKept(trackUrl, false);
					cacheMap.setStatus(trackUrl, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	public void setKept(String trackUrl, boolean kept) {
		if (cacheMap != null) {
			cacheMap.setKept(trackUrl, kept);
		}
	}


	/**
	 * Empty names are ignored, and a null map removes that name's entry.
	 */
	public static void putMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (audioCaches == null) {
			audioCaches = new ConcurrentHashMap<>();
		}
		if (audioCaches != null) {
			if (map != null) {
				audioCaches.put(filename, map);
			} else {
				audioCaches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or for an unknown
	 * name.
	 */
	public static AudioCacheMap getMap(String filename) {
		return filename != null && filename.length() > 0 && audioCaches != null
				? audioCaches.get(filename) : null;
	}

	/**
	 * When there is no current map, an empty item is returned instead of null.
	 */
	public CacheItem getItem(String trackUrl) {
		return cacheMap != null ? cacheMap.getItem(trackUrl) : CacheItem.empty();
	}

	public boolean isCached(String trackUrl) {
		return cacheMap != null ? cacheMap.contains(trackUrl) : false;
	}

	public boolean isStored(String trackUrl) {
		return cacheMap != null ? cacheMap.isStored(trackUrl) : false;
	}

	public String getCachePath(String trackUrl) {
		return cacheMap != null ? cacheMap.getPath(trackUrl) : "";
	}

	/** The full path of a file of the cache. */
	public String getFilePath(String fileName) {
		return new File(cacheMap.getDirectory(), fileName).getPath();
	}

	/**
	 * Starts AudioCacheLoader unless that name is already loading. Starting a different name
	 * replaces loadingFilename, so CANCELLED and error results of the earlier load are ignored
	 * afterwards.
	 */
	void load(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(pendingLoad)) {
			pendingLoad = "";
		}
	}

	/**
	 * With no map registered for the name, a fresh empty map becomes current and a load is
	 * started; its LOADED result calls setCurrent(filename, true) again. Otherwise the registered
	 * map becomes current. With merge, it first takes in the entries of the previous map. The
	 * previous map stays registered under its own name.
	 */
	void setCurrent(String filename, boolean merge) {
		AudioCacheMap map = getMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.statusListener = itemCallback;
			putMap(filename, cacheMap);
			load(filename);
		} else {
			map.deleteCallback = mapCallback;
			map.statusListener = itemCallback;
			if (merge) {
				if (cacheMap != null && map != cacheMap) {
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}

	////////////// Broadcast /////////////////////

	void broadcastDownloaded(String trackUrl, String newFile) {
		Intent intent = new Intent();
		intent.setAction(Downloaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI", trackUrl);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TO_PATH", newFile);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String trackUrl, String newFile) {
		Intent intent = new Intent();
		intent.setAction(Downloading);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI", trackUrl);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TO_PATH", newFile);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String trackUrl, String newFile) {
		Intent intent = new Intent();
		intent.setAction(AlreadyInCache);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI", trackUrl);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TO_PATH", newFile);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * TO_PATH here holds the path of the file that was removed.
	 */
	void broadcastDeleted(String trackUrl, String oldFile) {
		Intent intent = new Intent();
		intent.setAction(Deleted);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI", trackUrl);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TO_PATH", oldFile);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String newFilename) {
		Intent intent = new Intent();
		intent.setAction(Loaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME", newFilename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String oldFilename) {
		Intent intent = new Intent();
		intent.setAction(Saved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME", oldFilename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(Cancelled);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the message in ERROR_MESSAGE and the track URL in FILE, under the same Error action
	 * as broadcastError.
	 */
	void broadcastFailed(String trackUrl, String error) {
		Intent intent = new Intent();
		intent.setAction(Error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILE", trackUrl);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(Error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name, so receivers must turn it back with valueOf.
	 */
	void broadcastStatus(String trackUrl, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction(StatusChange);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.STATUS", status.name());
		intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILE", trackUrl);
		broadcastManager.sendBroadcast(intent);
	}

	/////////////////// Marker ///////////////////////

	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Reports false for an empty name, or when no mark has been written for the name.
	 */
	static boolean isNotFoundMarked(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				return preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Set in onCreate; every broadcast and receiver registration depends on it.
	 */
	LocalBroadcastManager broadcastManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder around this same service instance.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because the receivers below are registered with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtil.init(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O onward. This low-importance channel
		// shows no badge, no lights and no vibration, and stays hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared EMPTY placeholder is replaced with a map of this service's own, so that
		// listeners are never attached to the shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapCallback);
		}
		cacheMap.statusListener = itemCallback;
		// Each receiver is registered once; the null checks keep a second onCreate on the same
		// instance from registering twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the name here ensures that no stale save blocks startSave.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.soldeno.sabyangambus.fullalbum.offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY is returned below, so Android does not restart the service after it is
		// killed unless start intents are still pending.
		String action = intent.getAction();
		if (action.equals(Start)) {
		} else if (action.equals(SaveCache)) {
			String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// ONLY_IF_CHANGED skips the save when nothing changed since the start of the last
			// completed save.
			if (!intent.getBooleanExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
				save(filename);
			}
		} else if (action.equals(LoadCache)) {
			String filename = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			load(filename);
		} else if (action.equals(SetItem)) {
		} else if (action.equals(Download)) {
			String fromUri = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY", false);
			PendingIntent trigger = intent.getParcelableExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, trigger);
		} else if (action.equals(Delete)) {
			String fromUri = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI");
			deleteCached(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * The receivers are removed first, so no helper result arrives during teardown. Because
	 * savingFilename is reset to "", the final saveIfChanged is not dropped by startSave's
	 * same-name check.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Listeners are detached before cacheMap is dropped, so the map, which stays in the static
		// registry, no longer calls into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
}
