/*
 * An immutable set of a stream server's counts, bitrate and song title, as ShoutcastInfoTask
 * parses them; empty() stands for a failed read.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

/**
 * What a track's source tells about it: a stream server's status, listener counts and bitrate
 * (kbit/s), and the song title.
 */
public class StreamInfo {

	/**
	 * Shared by every empty() call; all counts are 0, so online reads as offline.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, null);

	/** 0 when the stream is offline. */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	public StreamInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle) {
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// A null title is stored as the empty string, so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one instance meaning nothing could be read. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
