/*
 * Drives the real activity and AudioService as a user would, by tapping buttons and rows. The
 * elapse helper advances the paused main looper so the fake MediaPlayer's tracks play on and
 * finish. Each test then checks service state, labels, button visibility, row activation and
 * stored preferences. Every helper ends with Host.pump, so intents, services and tasks settle
 * before an assertion reads anything.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback through the real screen and AudioService (jobs 2-7, 16, 22); every track lasts 3 s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Set by open; every view helper reads from it.
	 */
	private Audio321294 a;
	private AudioService service;

	private void open(Intent launch) throws Exception {
		a = Host.<Audio321294>start(launch).get();
		service = Host.service(AudioService.class);
	}

	private void open() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), Audio321294.class));
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	private void tap(int id) {
		a.findViewById(id).performClick();
		Host.pump();
	}

	/** The row at position, scrolled into view and drawn (a frame later). */
	private View row(int position) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// A row that is off screen has no view holder, so the list is scrolled and given a frame
		// before the lookup.
		list.scrollToPosition(position);
		elapse(20);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tapRow(int position) {
		row(position).performClick();
		Host.pump();
	}

	private static void elapse(int millis) {
		// Moves the fake clock forward, which runs delayed messages such as progress updates and
		// track completion, and then settles whatever they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.pump();
	}

	/** Plays the row to its end and returns the index the service went on to. */
	private int completeFrom(int position) {
		tapRow(position);
		// 3100 ms passes the 3000 ms end, so the track completes and the next track has played for
		// about 100 ms.
		elapse(3100);
		return service.getPlaylist().getCurrentIndex();
	}

	private String pref(String key) {
		// PLAYLIST_MODE and REPEAT_MODE are read from this preference file as strings.
		return a.getSharedPreferences("com.soldeno.sabyangambus.fullalbum.offline.AudioActivity", Context.MODE_PRIVATE)
				.getString(key, null);
	}

	@Test
	public void tappingARowPlaysItsTrackAndShowsIt() throws Exception {
		open();
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(3000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
	}

	@Test
	public void pauseHoldsThePositionAndPlayResumesFromIt() throws Exception {
		open();
		tapRow(0);
		elapse(1000);
		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		int position = service.getCurrentPosition();
		assertTrue(position >= 1000);
		tap(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() >= position);
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void previousAndNextMoveTheRowWhenStoppedAndTheTrackWhenPlaying() throws Exception {
		open();
		Playlist playlist = service.getPlaylist();
		int before = playlist.getCurrentIndex();
		// When stopped, next only moves the selection to (before + 1) % size, so from the last row
		// it wraps to 0.
		tap(R.id.next);
		assertTrue(service.isStopped());
		assertEquals((before + 1) % playlist.size(), playlist.getCurrentIndex());
		assertTrue(row(playlist.getCurrentIndex()).isActivated());

		tapRow(0);
		tap(R.id.next);
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals("Track 2", text(R.id.track_title));
		// From index 1, the first prev goes to index 0 and the second wraps to the last track,
		// still playing.
		tap(R.id.prev);
		tap(R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals(service.getPlaylist().size() - 1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void seekBarSeeksAndTheTimeLabelFollowsThenBlinksWhenPaused() throws Exception {
		open();
		tapRow(0);
		elapse(1000);
		assertEquals("0:01", text(R.id.time_current));
		SeekBar bar = a.findViewById(R.id.seekbar);
		// One D-pad step now moves 1000 ms, from about 1000 to about 2000.
		bar.setKeyProgressIncrement(1000);
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		Host.pump();
		// Integer division, so any position from 2000 to 2999 passes.
		assertEquals(2, service.getCurrentPosition() / 1000);
		assertEquals("0:02", text(R.id.time_current));

		tap(R.id.pause);
		// While paused, the time label blinks: hidden after 500 ms, shown again after another 500
		// ms.
		elapse(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		elapse(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsSetTheServiceModesAndStoreThem() throws Exception {
		open();
		tap(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		// Each tap moves repeat on, from off to ONE_TRACK to ALL_TRACKS.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The modes are stored as their enum names.
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
	}

	@Test
	public void aFinishedTrackMovesOnAndTheScreenFollows() throws Exception {
		open();
		assertEquals(1, completeFrom(0));
		assertTrue(service.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(row(1).isActivated());
	}

	@Test
	public void repeatOffStopsAfterTheLastTrack() throws Exception {
		open();
		int last = service.getPlaylist().size() - 1;
		// With repeat off, the index stays on the last track and the player stops.
		assertEquals(last, completeFrom(last));
		assertTrue(service.isStopped());
		assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void repeatOneTrackPlaysItAgain() throws Exception {
		open();
		tap(R.id.indicator_repeat);
		assertEquals(1, completeFrom(1));
		assertTrue(service.isPlaying());
		// The same track restarts, so only about 100 of the 3100 ms fall after the restart.
		assertTrue(service.getCurrentPosition() < 1000);
	}

	@Test
	public void repeatAllTracksWrapsToTheFirst() throws Exception {
		open();
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals(0, completeFrom(service.getPlaylist().size() - 1));
		assertTrue(service.isPlaying());
		assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
	}

	@Test
	public void shuffleFollowsThePlaylistOrder() throws Exception {
		open();
		tap(R.id.indicator_shuffle);
		// order is the shuffled sequence of indexes; completion follows it, not index + 1.
		List<Integer> order = service.getPlaylist().order;
		assertEquals((int) order.get(1), completeFrom(order.get(0)));
		assertEquals((int) order.get(2), completeFrom(order.get(1)));
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnceBound() throws Exception {
		// Index 2 is the third row, which starts once the service is bound.
		open(new Intent(RuntimeEnvironment.getApplication(), Audio321294.class).putExtra("AutoPlayTrack", 2));
		assertTrue(service.isPlaying());
		assertEquals("Track 3", text(R.id.track_title));
	}

	@Test
	public void aRemoteTrackPlaysFromItsDownloadedCopyElseStreams() throws Exception {
		open();
		List<DataSource> opened = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opened.add(source);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		// loopback urls that MediaPlayer's simulation never contacts
		Playlist playlist = service.getPlaylist();
		for (int i = 0; i < 2; i++) {
			// Only the first two items become remote: item 0 gets a kept cache entry and item 1
			// gets none.
			playlist.getItem(i).type = AudioItem.Type.REMOTE;
			playlist.getItem(i).uri = "http://127.0.0.1/track" + i + ".mp3";
		}
		AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
		String url = playlist.getItem(0).uri;
		// The cache path only needs to be recorded; the fake player accepts any source it is
		// given.
		cache.setPath(url, cache.newPath(url));
		cache.setKept(url, true);

		tapRow(0);
		// The last source opened shows which one the service chose.
		assertEquals(DataSource.toDataSource(cache.getPath(url)), opened.get(opened.size() - 1));
		assertFalse(service.isStreaming());
		tapRow(1);
		assertEquals(DataSource.toDataSource(playlist.getItem(1).uri), opened.get(opened.size() - 1));
		assertTrue(service.isStreaming());
		assertTrue(service.isPlaying());
	}

	/** Sends cache and play's PLAY for the screen's playlist, the service holding another one. */
	private void cacheAndPlay(String playlistFile) {
		// The screen's playlist id is kept before the service is given a different list, so the
		// PLAY intent names a playlist the service does not hold.
		String id = service.getPlaylist().id;
		service.setPlaylist(new Playlist.PlaylistExpander("other", "other/list").build());
		Context app = RuntimeEnvironment.getApplication();
		// The load request travels as a PendingIntent, so the service can have the manager load
		// the named file.
		Intent load = Audio321294_PlaylistManager.buildLoadIntent(app, playlistFile);
		String extra = "com.soldeno.sabyangambus.fullalbum.offline.extra.";
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(extra + "TRACK_INDEX", 1)
				.putExtra(extra + "PLAYLIST_ID", id)
				.putExtra(extra + "PLAYLIST_MANAGER_PREFIX", Audio321294_PlaylistManager.getActionPrefix())
				.putExtra(extra + "TITLE", "Track 2")
				.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
		Host.pump();
	}

	@Test
	public void cacheAndPlayLoadsAPlaylistTheServiceDoesNotHoldThenPlays() throws Exception {
		open();
		String id = service.getPlaylist().id;
		cacheAndPlay("Audio321294_playlist.json");
		assertEquals(id, service.getPlaylist().id);
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void cacheAndPlayTakesThePlaylistThatARefreshExpands() throws Exception {
		open();
		// the refresh's expansion reaches the manager before the load that cache and play asks for
		a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		cacheAndPlay("Audio321294_playlist.json");
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void cacheAndPlayEndsInAnErrorWhenThePlaylistCannotBeLoaded() throws Exception {
		open();
		List<String> errors = new ArrayList<>();
		// Registered on the manager that Host reset for this test, so only errors from this run
		// are collected.
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.ERROR_MESSAGE"));
			}
		}, new IntentFilter("com.soldeno.sabyangambus.fullalbum.offline.broadcast.ERROR"));
		// The playlist file does not exist, so the load fails and PLAY must end stopped with
		// exactly one error.
		cacheAndPlay("missing.json");
		assertTrue(service.isStopped());
		assertEquals(List.of("Unable to play Track 2"), errors);
	}

	@Test
	public void aTrackThatCannotBePlayedEndsInTheErrorBroadcast() throws Exception {
		open();
		// Nothing exists at this uri; the service must stop and show the error text in place of
		// the track title.
		service.getPlaylist().getItem(0).uri = "missing.wav";
		tapRow(0);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Track 1", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}
}
