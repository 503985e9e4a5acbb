/*
 * Fetches the status page of the stream's server and parses its comma-separated line into a
 * StreamInfo, falling back to StreamInfo.empty() on any failure.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page, executed with a stream's URL. The page /7.html at the
 * server's root holds the line
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * wrapped in HTML; the song title may itself hold commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

	public ShoutcastInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		try {
			// Resolving an absolute path keeps only the scheme, host and port of the stream URL,
			// whatever its own path.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			String page;
			try {
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
			// After the tags are removed, a limit of 7 keeps the title's commas in the last field:
			// "5,1,9,50,12,128,A, B" gives the title "A, B".
			String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				return StreamInfo.empty();
			}
			return new StreamInfo(number(fields[1]), number(fields[0]), number(fields[4]),
				number(fields[2]), number(fields[3]), number(fields[5]), fields[6]);
		} catch (IOException | RuntimeException e) {
			return StreamInfo.empty();
		}
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
