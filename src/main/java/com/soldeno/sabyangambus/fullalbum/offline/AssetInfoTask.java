/*
 * Reads a shipped track's metadata off the main thread from an open AssetFileDescriptor, and
 * closes that descriptor when done.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the embedded metadata of a shipped track, executed with its opened asset, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... files) {
		try {
			return readMetadata(null, files[0]);
		} finally {
			try {
				// Closing in finally releases the descriptor even when readMetadata throws; only
				// the first descriptor is read or closed.
				files[0].close();
			} catch (IOException e) {
				// already read
			}
		}
	}
}
