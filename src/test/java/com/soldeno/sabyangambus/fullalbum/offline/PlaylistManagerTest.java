/*
 * Drives Audio321294_PlaylistManager by starting it with intents built from its static action and
 * extra constants, and records every local broadcast it sends as a short string: the last
 * dot-separated part of the action, then the EXTRA_STATUS value if there is one. The current
 * playlist, set with setCurrentPlaylist and read back with getCurrentPlaylist, is static state
 * shared by the tests and the service, and readStatus gives the service's last status. Each test
 * clears the record, sends intents through run or opens the activity, lets Host pump, then
 * compares the recorded sequence, the playlist and the file in the app's files dir. The last two
 * tests open Audio321294 itself, so the broadcasts come from the activity's own requests.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import static com.soldeno.sabyangambus.fullalbum.offline.Audio321294_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The playlist model and the playlist manager (jobs 1, 18-21) through the real service and activity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Sent as EXTRA_FILENAME in every intent, so all tests save and load the same file under
	 * getFilesDir.
	 */
	private static final String FILE = "Audio321294_playlist.json";
	/**
	 * One day in milliseconds, 24 * 60 * 60 * 1000; used both as the load's maximum age and to age
	 * the saved file.
	 */
	private static final long DAY = 86400000L;
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in listen; run returns a copy, so a later clear does not
	 * change a list a test already holds.
	 */
	private final List<String> received = new ArrayList<>();

	@Before
	public void listen() {
		// Host's first call in a test drops earlier tests' receivers: make it before registering
		Host.service(Audio321294_PlaylistManager.class);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only these actions are recorded, so a broadcast of any other action is invisible to the
		// assertions.
		for (String action : new String[]{BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA_STATUS);
				String action = intent.getAction();
				// Example: an action ending ".PLAYLIST_NOT_LOADED" with status NOT_FOUND is stored
				// as "PLAYLIST_NOT_LOADED NOT_FOUND"; one ending ".PLAYLIST_SAVED" with no status
				// as "PLAYLIST_SAVED".
				received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	/** Starts the manager with the intents, runs it and returns the broadcasts it sent. */
	private List<String> run(Intent... intents) {
		// Cleared first so the returned list holds only this call's broadcasts, in the order they
		// arrived.
		received.clear();
		for (Intent intent : intents) {
			app.startService(intent);
		}
		// The broadcasts are read only after the pump, so every intent above must have been
		// handled by then for the lists to match.
		Host.pump();
		return new ArrayList<>(received);
	}

	private Intent intent(String action) {
		// Explicit intent naming the manager class; every action carries the same file name.
		return new Intent(action, null, app, Audio321294_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
	}

	private Intent load(long maxAge) {
		// Maximum age in milliseconds, compared against the file's timestampMillis.
		return intent(ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
	}

	private Intent expand() {
		// Passes resource ids of four parallel arrays, not their contents;
		// EXTRA_SAVE_AFTER_EXPANDING is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED in the
		// expectations.
		return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio321294_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio321294_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio321294_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio321294_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private static Playlist template() {
		// A named playlist with its path but no tracks, size 0, which the cancel test checks is
		// still the case afterwards.
		return new Playlist.PlaylistExpander("album", "Audio321294/album").build();
	}

	private Playlist album() {
		Resources res = app.getResources();
		// Builds in-process the same three tracks the service's expansion would, so save and load
		// can be tested without expanding.
		return new Playlist.PlaylistExpander("album", "Audio321294/album").addTracks(
				res.getStringArray(R.array.Audio321294_track_files), res.getStringArray(R.array.Audio321294_track_titles),
				res.getStringArray(R.array.Audio321294_track_descriptions),
				res.getStringArray(R.array.Audio321294_track_types)).build();
	}

	private File file() {
		return new File(app.getFilesDir(), FILE);
	}

	private PlaylistStatus status() {
		return readStatus(Host.service(Audio321294_PlaylistManager.class));
	}

	@Test
	public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
		// The path "Audio321294/album" gives the folder "Audio321294" asserted below.
		setCurrentPlaylist(template());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
		Playlist expanded = getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Track 2", expanded.getItem(1).title);
		// Index 1 takes the second entry of each array: key from the files array, title from the
		// titles array.
		assertEquals("track2.wav", expanded.getKey(1));
		assertTrue(expanded.getItem(1).isAsset());
		assertEquals("Audio321294", expanded.folder);
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(file().exists());
	}

	@Test
	public void saveWritesThePlaylistAndLoadReadsItBackWithItsModes() {
		Playlist saved = album();
		// Non-default modes and index 2, so the load can prove each one survives the round trip.
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		setCurrentPlaylist(saved);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent(ACTION_SAVE)));

		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(DAY)));
		Playlist loaded = getCurrentPlaylist();
		// The loaded playlist is a new object read from the file, not the one still held as
		// current.
		assertNotSame(saved, loaded);
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.order, loaded.order);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals("Audio321294", loaded.folder);
		// The player state is not kept: it comes back Stopped whatever it was.
		assertEquals(AudioService.State.Stopped, loaded.playerState);
	}

	/** Rewrites the saved file as if it had been written at that time. */
	private void writtenAt(long millis) throws Exception {
		// Only the top-level timestampMillis is replaced; every other field is written back
		// unchanged.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
		Files.write(file().toPath(), json.put("timestampMillis", millis).toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadRejectsAStaleMissingOrBadFile() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(DAY)));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		setCurrentPlaylist(album());
		run(intent(ACTION_SAVE));
		// Two days old against a maximum of one day, so the load is refused as STALE.
		writtenAt(System.currentTimeMillis() - 2 * DAY);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(DAY)));
		assertEquals(PlaylistStatus.STALE, status());
		// a maximum age of 0 takes a file of any age
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(buildLoadIntent(app, FILE)));
		// A timestamp one day in the future is refused too, so the age check is not a one-sided
		// difference.
		writtenAt(System.currentTimeMillis() + DAY);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(DAY)));

		// A truncated JSON document, which the manager reports as ERROR_LOADING rather than
		// NOT_FOUND.
		try (FileOutputStream out = new FileOutputStream(file())) {
			out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(DAY)));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void cancelStopsAnExpansion() {
		setCurrentPlaylist(template());
		// the worker waits, so the CANCEL arrives while the expansion is queued
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// IntentService worker threads are named "IntentService[...]", so this pauses only
			// their loopers and leaves the main looper running.
			if (looper.getThread().getName().startsWith("IntentService[")) {
				shadowOf(looper).pause();
			}
		}
		// With the worker paused the expansion is still queued when the CANCEL is handled, so the
		// cancel error is the first broadcast.
		List<String> sent = run(expand(), intent(ACTION_CANCEL));
		assertEquals("ERROR CANCELLED_EXPANDING", sent.get(0));
		assertFalse(sent.contains("PLAYLIST_EXPANDED"));
		// The current playlist is still the empty template, and no file exists since the save
		// never ran.
		assertEquals(0, getCurrentPlaylist().size());
		assertFalse(file().exists());
	}

	private ActivityController<Audio321294> open() throws Exception {
		// Cleared before opening because the activity's startup broadcasts are read straight from
		// received.
		received.clear();
		return Host.start(new Intent(app, Audio321294.class));
	}

	@Test
	public void firstLaunchExpandsAndSavesTheNextLoadsWithTheStoredModes() throws Exception {
		ActivityController<Audio321294> first = open();
		// No file yet gives NOT_FOUND, after which the activity asks for an expansion that also
		// saves.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
		assertEquals(3, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		first.pause().stop().destroy();
		// Lets the work started by leaving the screen finish before the second launch.
		Host.pump();

		// Mode names stored as enum names under the activity's preferences file; the second launch
		// applies them to the loaded playlist.
		app.getSharedPreferences("com.soldeno.sabyangambus.fullalbum.offline.AudioActivity", 0).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
		ActivityController<Audio321294> second = open();
		assertEquals("PLAYLIST_LOADED", received.get(0));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, getCurrentPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, getCurrentPlaylist().repeatMode);
		assertEquals(3, ((RecyclerView) second.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void leavingSavesThePlaylistAndReturningReloadsIt() throws Exception {
		ActivityController<Audio321294> c = open();
		// Deleting the file makes its reappearance the proof that stopping the screen saved it.
		assertTrue(file().delete());
		received.clear();
		c.pause().stop();
		Host.pump();
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), received);
		assertTrue(file().exists());

		received.clear();
		c.restart().resume();
		Host.pump();
		assertEquals("PLAYLIST_LOADED", received.get(0));
	}
}
