/*
 * Holds a playlist's tracks, its current index and a shuffled order, and moves the index with next
 * and previous. A PlaylistExpander builds one from parallel arrays of uris, titles, descriptions
 * and types, and shuffles its order. A PlaylistFile writes it as JSON and reads that back for the
 * constructor. In SHUFFLE mode, moves map the current index to its position in order and back;
 * otherwise positions are the indices. The expander and the file each keep a volatile state that
 * another thread may set to cancel their work.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the play order that shuffle and repeat
 * follow. Built by a PlaylistExpander or read from a PlaylistFile.
 */
public class Playlist {

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum Type {AUTOMATIC}

	/** What moves a playlist on: the user, or the end of a track. */
	public enum Trigger {MANUAL, COMPLETION}

	public String title;
	public String id;
	public String name;
	/** The assets subfolder of the tracks: the part of name before its last '/'. */
	public String folder;
	public String source;
	public Type type;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	/** When the items were expanded. */
	public long timestamp;
	public List<AudioItem> items;
	/** The shuffled play order, followed while shuffleMode is SHUFFLE. */
	public List<Integer> order;
	public AudioService.State playerState = AudioService.State.Stopped;
	/** The source arrays the items were expanded from. */
	public String[] tracks;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;

	/**
	 * -1 while no item is current; next from there goes to the first position.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/** Wraps a file that read() filled. */
	public Playlist(PlaylistFile pFile, Context pContext) {
		// Missing keys fall back: strings to null, the enums to AUTOMATIC, SEQUENTIAL and OFF,
		// currentIndex to -1 and timestamp to 0. An unknown enum name makes valueOf throw
		// IllegalArgumentException.
		JSONObject json = pFile.json;
		title = json.optString("title", null);
		id = json.optString("id", null);
		name = json.optString("name", null);
		folder = json.optString("folder", null);
		source = json.optString("source", null);
		type = Type.valueOf(json.optString("type", Type.AUTOMATIC.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		timestamp = json.optLong("timestamp");
		currentIndex = json.optInt("currentIndex", -1);
		items = new ArrayList<>();
		JSONArray jsonItems = json.optJSONArray("items");
		for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
			JSONObject jsonItem = jsonItems.optJSONObject(i);
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.uri = jsonItem.optString("uri", null);
			builder.title = jsonItem.optString("title", null);
			builder.description = jsonItem.optString("description", null);
			// A missing item type means ASSET.
			builder.type = AudioItem.Type.valueOf(jsonItem.optString("type", AudioItem.Type.ASSET.name()));
			AudioItem item = builder.build();
			item.album = jsonItem.optString("album", null);
			item.artist = jsonItem.optString("artist", null);
			item.year = jsonItem.optString("year", null);
			items.add(item);
		}
		// order is taken as stored, not reshuffled, so a read playlist keeps its shuffled
		// sequence; the source arrays are not stored and stay null.
		order = new ArrayList<>();
		JSONArray jsonOrder = json.optJSONArray("order");
		for (int i = 0; jsonOrder != null && i < jsonOrder.length(); i++) {
			order.add(jsonOrder.optInt(i));
		}
	}

	public int size() {
		return (items == null ? 0 : items.size());
	}

	public boolean isValidIndex(int pIndex) {
		return pIndex >= 0 && pIndex < size();
	}

	public AudioItem getItem(int pIndex) {
		return (isValidIndex(pIndex) ? items.get(pIndex) : null);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int pIndex) {
		// No range check: any int, -1 included, is kept, and getCurrentItem then gives null for
		// one out of range.
		currentIndex = pIndex;
	}

	public boolean isCurrentIndex(int pIndex) {
		// An out-of-range index is never current, even when currentIndex holds it.
		return isValidIndex(pIndex) && pIndex == currentIndex;
	}

	/** The key of an item in the audio cache: its uri. */
	public String getKey(int pIndex) {
		return (isValidIndex(pIndex) ? items.get(pIndex).uri : null);
	}

	public boolean isSameAs(Playlist pOther) {
		// Only the ids are compared, so two playlists that both have a null id count as the same.
		return pOther != null && ObjectUtils.equal(id, pOther.id);
	}

	/**
	 * Moves to the next item in play order and returns the new current index. On a COMPLETION,
	 * ONE_TRACK stays on the current item and OFF returns -1 past the last one, leaving the index.
	 */
	public int next(Trigger pTrigger) {
		int count = size();
		if (count == 0) {
			return -1;
		}
		// Only a COMPLETION repeats one track; a MANUAL next still moves on.
		if (pTrigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
			return currentIndex;
		}
		int position = playPosition();
		// Only OFF ends the list; with ALL_TRACKS the modulo below wraps the last position to 0.
		if (pTrigger == Trigger.COMPLETION && repeatMode == RepeatMode.OFF && position == count - 1) {
			return -1;
		}
		// Example, SEQUENTIAL with 3 items: index 2 goes to (2+1)%3 = 0, and -1 goes to 0. In
		// SHUFFLE with order [2,0,1] and index 0, position 1 becomes 2 and the new index is
		// order[2] = 1.
		currentIndex = playIndex((position + 1) % count);
		return currentIndex;
	}

	/** Moves to the item before in play order, wrapping to the last; returns the new current index. */
	public int previous() {
		int count = size();
		if (count == 0) {
			return -1;
		}
		int position = playPosition();
		// A position of 0 or -1 wraps to the last: in SEQUENTIAL with 4 items, index 0 goes to 3.
		currentIndex = playIndex(position <= 0 ? count - 1 : position - 1);
		return currentIndex;
	}

	/** Rewrites order as a random permutation of the item indices. */
	public void shuffle() {
		order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		// Each call gives a new order, and the current index itself does not move.
		Collections.shuffle(order);
	}

	/** The position of the current item in play order, -1 when there is none. */
	private int playPosition() {
		// indexOf gives -1 when the current index is not in order, for example -1 itself, and next
		// then starts from position 0.
		return (shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex);
	}

	private int playIndex(int pPosition) {
		// In SHUFFLE, order must cover every position below size(), as shuffle() makes it.
		return (shuffleMode == ShuffleMode.SHUFFLE ? order.get(pPosition) : pPosition);
	}

	/**
	 * Audio321294 calls this before comparing two playlists field by field. A Playlist keeps no
	 * state shared between instances, so there is nothing to check.
	 */
	public static void validate() {
	}

	/** Whether the app goes through the playlist manager; the app ships it true. */
	public static boolean isExpandable(Context pContext) {
		return pContext.getResources().getBoolean(R.bool.Audio321294_playlist_expandable);
	}

	/**
	 * Builds a Playlist from the parallel track arrays. cancel() may be called from another thread
	 * while addTracks runs.
	 */
	public static class PlaylistExpander {

		public enum ExpandState {NEW, IN_PROGRESS, STARTED, FINISHED, CANCELLED}

		public String name;
		public String id;
		public Type type = Type.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public List<AudioItem> items = new ArrayList<>();
		public volatile ExpandState state = ExpandState.NEW;
		public long timestamp;
		public String[] tracks;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;

		/** The playlist of a screen: its id is the screen's class name. */
		public PlaylistExpander(Context pContext) {
			this(pContext.getClass().getName(), null);
		}

		public PlaylistExpander(String pId, String pName) {
			id = pId;
			name = pName;
		}

		/**
		 * Rebuilds the items from the source arrays followed by the given ones. The source arrays
		 * stay as they are, so expanding an expanded playlist again gives the same tracks. Stops
		 * early when cancelled.
		 */
		public PlaylistExpander addTracks(String[] pFiles, String[] pTitles, String[] pDescriptions, String[] pTypes) {
			// Example: with 3 stored tracks and 2 new files, lFiles holds 5. When tracks is null,
			// concat returns the new array itself.
			String[] lFiles = concat(tracks, pFiles);
			String[] lTitles = concat(titles, pTitles);
			String[] lDescriptions = concat(descriptions, pDescriptions);
			String[] lTypes = concat(trackTypes, pTypes);
			// A cancel before the start leaves the earlier items in place.
			if (isCancelled()) {
				return this;
			}
			state = ExpandState.IN_PROGRESS;
			// The four merged arrays are read at the same index, so each must be at least as long
			// as lFiles.
			items = new ArrayList<>(lFiles.length);
			for (int i = 0; i < lFiles.length; i++) {
				// Checked for each item, so a cancel from another thread stops the loop soon; the
				// items built so far stay, with state CANCELLED.
				if (isCancelled()) {
					return this;
				}
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.uri = lFiles[i];
				builder.title = lTitles[i];
				builder.description = lDescriptions[i];
				// The type string must name an AudioItem.Type constant, or valueOf throws.
				builder.type = AudioItem.Type.valueOf(lTypes[i]);
				items.add(builder.build());
			}
			timestamp = System.currentTimeMillis();
			state = ExpandState.FINISHED;
			return this;
		}

		private static String[] concat(String[] pFirst, String[] pSecond) {
			if (pFirst == null) {
				// The second array is returned as is, not copied; when both are present the result
				// is a new array holding the first, then the second.
				return pSecond;
			}
			String[] all = new String[pFirst.length + pSecond.length];
			System.arraycopy(pFirst, 0, all, 0, pFirst.length);
			System.arraycopy(pSecond, 0, all, pFirst.length, pSecond.length);
			return all;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.name = name;
			playlist.id = id;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The playlist shares this items list rather than copying it.
			playlist.items = items;
			playlist.timestamp = timestamp;
			playlist.tracks = tracks;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			// Example: name "albums/rock/list" gives folder "albums/rock"; a name without '/' or a
			// null name gives "".
			playlist.folder = (name != null && name.lastIndexOf('/') >= 0 ? name.substring(0, name.lastIndexOf('/')) : "");
			// Shuffling here means order always covers the items, so switching to SHUFFLE later
			// needs no other setup.
			playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}

	/**
	 * A playlist saved as JSON in an app-private file, with the time it was written.
	 */
	public static class PlaylistFile {

		public enum FileState {NEW, IN_PROGRESS, COMPLETED, FAILED, CANCELLED}

		/**
		 * volatile, so a cancel set from another thread is seen by the read loop.
		 */
		public volatile FileState state = FileState.NEW;
		/** When the file was written. */
		public long timestampMillis;

		private final Playlist playlist;
		/** What read() parsed. */
		private JSONObject json;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist pPlaylist) {
			playlist = pPlaylist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the app-private file. Throws FileNotFoundException when there is none and
		 * IOException when it is not a playlist; stops early when cancelled.
		 */
		public void read(Context pContext, String pFilename) throws IOException {
			try (InputStream in = pContext.openFileInput(pFilename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1) {
					// A cancel leaves json unset, so the file must not be handed to the Playlist
					// constructor then.
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, length);
				}
				// The whole file is buffered first and then decoded as UTF-8, matching what write
				// produces.
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// getLong, unlike the opt calls, throws when timestampMillis is missing, which
				// marks the file as not a playlist.
				timestampMillis = json.getLong("timestampMillis");
				state = FileState.COMPLETED;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			}
		}

		/** Writes the playlist as JSON, stamped with the current time. */
		public void write(DataOutputStream pStream) throws IOException {
			timestampMillis = System.currentTimeMillis();
			try {
				JSONArray jsonItems = new JSONArray();
				// The playlist, its items and its three enums must be non-null here.
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.items.get(i);
					jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("album", item.album)
						.put("artist", item.artist).put("year", item.year)
						.put("type", item.type.name()));
				}
				// org.json drops a key whose value is null, and the constructor's optString reads
				// an absent key back as null, so null fields survive the round trip.
				JSONObject out = new JSONObject().put("timestampMillis", timestampMillis)
					.put("title", playlist.title).put("id", playlist.id).put("name", playlist.name)
					.put("folder", playlist.folder).put("source", playlist.source)
					.put("type", playlist.type.name()).put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name()).put("timestamp", playlist.timestamp)
					.put("currentIndex", playlist.currentIndex).put("items", jsonItems)
					.put("order", new JSONArray(playlist.order));
				// Written as UTF-8 bytes with no length prefix, so read takes the whole file as
				// one object.
				pStream.write(out.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
