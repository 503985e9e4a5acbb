/*
 * Fetches StreamInfo for a streamed track. execute needs at least one URL, and only the first is
 * read.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

/**
 * Reads the embedded metadata of a remote track, executed with its URL.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

	public UrlInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		return readMetadata(urls[0], null);
	}
}
