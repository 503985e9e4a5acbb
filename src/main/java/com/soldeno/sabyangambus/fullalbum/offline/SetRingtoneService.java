/*
 * Handles one request at a time on the IntentService worker. It maps the ringtone type to a public
 * folder and a media-store flag and copies the asset or local file there. It then inserts a
 * media-store row for the copy and makes that row the system default. Any exception along the way
 * turns the success broadcast into ERROR carrying the exception text.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy with
 * the media store and makes it the default sound of that type. Started by Audio321294.setAsSound;
 * answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.ERROR";
	public static final String ERROR_MESSAGE = "com.soldeno.sabyangambus.fullalbum.offline.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Assumed to succeed; the catch swaps it for an ERROR intent.
		Intent result = new Intent(RINGTONE_SET);
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			// An absent type means a ringtone; any value other than the three below throws and is
			// reported as ERROR.
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			String directory;
			String flag;
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					directory = Environment.DIRECTORY_RINGTONES;
					flag = MediaStore.Audio.Media.IS_RINGTONE;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					flag = MediaStore.Audio.Media.IS_NOTIFICATION;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					flag = MediaStore.Audio.Media.IS_ALARM;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}

			// An asset is named by its uri; a file, or the downloaded copy of a remote track, by
			// its path. The copy keeps that file name.
			String source = item.isAsset() ? item.uri : localPath(item);
			File folder = Environment.getExternalStoragePublicDirectory(directory);
			// Its result is not checked: an existing folder is fine, and a folder that cannot be
			// made shows up as the copy failing to open.
			folder.mkdirs();
			// A copy with the same file name already there is overwritten.
			File copy = new File(folder, new File(source).getName());
			try (InputStream in = item.isAsset() ? getAssets().open(assetPath(intent.getStringExtra(AUDIO_FOLDER), source))
					: new FileInputStream(source);
					OutputStream out = new FileOutputStream(copy)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			}

			String path = copy.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file extension; it may be null when the extension is unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(copy.getName()));
			values.put(flag, true);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
			// When the media store adds no row, the file uri is used instead.
			if (uri == null) {
				uri = Uri.fromFile(copy);
			}
			// This writes a system setting; without that permission it throws, and the catch
			// reports ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			result = new Intent(ERROR);
			result.putExtra(ERROR_MESSAGE, e.toString());
		}
		// Every category of an intent must be in a receiver's filter, so receivers of these
		// broadcasts must list CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The assets are opened relative to the playlist's folder; an empty folder means the assets root.
	 */
	private static String assetPath(String folder, String uri) {
		// Example: folder "rock" and "a.mp3" give "rock/a.mp3"; a null or empty folder gives
		// "a.mp3".
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	/**
	 * A remote track can be set only once the audio cache holds its downloaded copy.
	 */
	private static String localPath(AudioItem item) throws FileNotFoundException {
		if (!item.isRemote()) {
			return item.uri;
		}
		// The cache map may be null, and then nothing counts as downloaded.
		AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
		if (map == null || !map.isStored(item.uri)) {
			throw new FileNotFoundException("Not downloaded: " + item.uri);
		}
		return map.getPath(item.uri);
	}
}
