/*
 * Base for background tasks that produce a track's StreamInfo. A subclass supplies doInBackground;
 * UrlInfoTask's version calls readMetadata with a URL. AsyncTask then runs onPostExecute, which
 * hands the result to the listener fixed at construction.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Reads what can be known about a track in the background and hands it to the listener on the
 * main thread. A cancelled task tells the listener nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

	public interface Listener {
		void onTrackInfo(StreamInfo info);
	}

	// Stream servers often refuse clients that don't look like a browser.
	static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
		+ " (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	private final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// AsyncTask calls this only for a task that was not cancelled, which is why a cancelled
		// task stays silent.
		listener.onTrackInfo(info);
	}

	/**
	 * The embedded song title and bitrate of a track at url, or of file when it is given;
	 * StreamInfo.empty() when the track can't be opened or holds neither.
	 */
	static StreamInfo readMetadata(String url, AssetFileDescriptor file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (file != null) {
				// An asset descriptor can share one file with other assets, so the offset and
				// length pick out only this track's bytes.
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} else {
				Map<String, String> headers = Collections.singletonMap("User-Agent", USER_AGENT);
				retriever.setDataSource(url, headers);
			}
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			// Finding neither key is treated like a source that could not be opened, so callers
			// get the same empty result.
			if (title == null && bitrate == null) {
				return StreamInfo.empty();
			}
			// the retriever gives bits per second, the stream servers kbit/s
			int kbps = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
			// Only the bitrate and title are filled in; the other five arguments are 0.
			return new StreamInfo(0, 0, 0, 0, 0, kbps, title);
		} catch (RuntimeException e) {
			return StreamInfo.empty();
		} finally {
			try {
				// Runs on every path so the retriever's native resources are freed. release
				// declares IOException, which is ignored here.
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}
}
