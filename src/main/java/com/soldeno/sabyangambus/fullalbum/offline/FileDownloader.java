/*
 * Downloads a url to a file on the IntentService worker thread, one request after another, and
 * reports each step as a local broadcast whose extras copy the request's. onStartCommand records a
 * cancel on the main thread in the shared cancels map. The copy loop checks that map between reads
 * and compares the cancel's timestamp with its own request's. A refused content type or an IO
 * failure ends a request with ERROR, and a cancel ends it with CANCELLED; the partial file is
 * deleted on IO failure and on cancel.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each echoing the request's FROM_URI, TO_PATH, AUTOPLAY,
 * AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.soldeno.sabyangambus.fullalbum.offline.extra.";
	private static final String BROADCAST = "com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.broadcast.";
	private static final String CANCEL = "com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.action.CANCEL";

	/** The TIMESTAMP of the last CANCEL of each url: it stops the requests made up to then. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * CANCEL is taken here, on the main thread, since in onHandleIntent it would wait behind the
	 * download it should stop. It is still queued and ignored there, so the service stops as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			// A later CANCEL for the same url replaces the earlier timestamp; a missing TIMESTAMP
			// counts as 0.
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		// Every broadcast echoes the request's extras.
		Intent result = new Intent().putExtras(intent);
		send(result, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			try (InputStream in = connection.getInputStream()) {
				String type = connection.getContentType();
				ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared, lowercased: "Audio/MPEG; charset=x" becomes
				// "audio/mpeg", so the refused list must hold lowercase types. Returning here
				// creates no file, since the file is opened only after this check.
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
					result.putExtra(EXTRA + "ERROR_MESSAGE", "Refused content type " + type);
					send(result, "ERROR");
					return;
				}
				// -1 when the server sends no length, and TOTAL_BYTES is then -1.
				long total = connection.getContentLength();
				long done = 0;
				// Starting at 0 makes the first chunk send a progress update at once, since uptime
				// is by then past 500 ms.
				long lastProgress = 0;
				byte[] buffer = new byte[8192];
				try (OutputStream out = new FileOutputStream(file)) {
					for (int length; (length = in.read(buffer)) != -1; ) {
						Long cancel = cancels.get(fromUri);
						// A cancel stops every request stamped at or before it: with a cancel at
						// 1500, a request stamped 1000 stops and one stamped 2000 runs on.
						if (cancel != null && cancel >= timestamp) {
							out.close();
							file.delete();
							send(result, "CANCELLED");
							return;
						}
						out.write(buffer, 0, length);
						done += length;
						// At most two progress updates a second: each one redraws a notification.
						if (SystemClock.uptimeMillis() - lastProgress >= 500) {
							lastProgress = SystemClock.uptimeMillis();
							// These extras stay on result, so later broadcasts, DOWNLOADED
							// included, carry the last counts sent.
							result.putExtra(EXTRA + "PROGRESS_BYTES", done);
							result.putExtra(EXTRA + "TOTAL_BYTES", total);
							send(result, "PROGRESS");
						}
					}
				}
			}
			send(result, "DOWNLOADED");
		} catch (IOException e) {
			// A failed download leaves no partial file behind.
			file.delete();
			result.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
			send(result, "ERROR");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void send(Intent result, String outcome) {
		// Each broadcast gets its own copy of result, so it keeps the extras it had when sent
		// while result changes afterwards.
		broadcastManager.sendBroadcast(new Intent(result).setAction(BROADCAST + outcome));
	}
}
