/*
 * Plays one playlist at a time on the main thread. It reacts to PLAY, PAUSE, STOP, PREV and NEXT
 * intents and reports state, title, track and seek changes as local broadcasts. play() always
 * releases the previous MediaPlayer, then prepares a new one asynchronously from an asset, a
 * cached download or the uri. onPrepared, onCompletion and onError carry playback forward. A PLAY
 * request for a playlist the service does not hold starts a load through a pending intent.
 * handOver then delivers the loaded playlist on the main looper, while the loadFailed receiver
 * ends the wait on failure. Positions are saved into the "audio_cache.dat" map when saveState is
 * on.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, driven by the screen's intents, and reports
 * its state by local broadcast. It lives on the main thread; the manager's worker thread reaches it
 * only through onPlaylistLoaded / onPlaylistExpanded, which hand over to the main looper.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PACKAGE = "com.soldeno.sabyangambus.fullalbum.offline.";
	/**
	 * Action and extra names are built from the package prefix; the screen gets the actions
	 * through the get...Action methods rather than these fields.
	 */
	private static final String ACTION = PACKAGE + "audio.action.";
	private static final String ACTION_PLAY = ACTION + "PLAY";
	private static final String ACTION_PAUSE = ACTION + "PAUSE";
	private static final String ACTION_STOP = ACTION + "STOP";
	private static final String ACTION_PREV = ACTION + "PREV";
	private static final String ACTION_NEXT = ACTION + "NEXT";

	private static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";

	/**
	 * The registry name under which AudioCacheService holds the map of downloaded copies and saved
	 * positions.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/** The running instance, set and cleared on the main thread. */
	private static AudioService instance;

	/** Where playback resumes on the next prepared track; used up by that track. */
	public int startPosition;

	/**
	 * The service mirrors its state into this playlist's playerState.
	 */
	private Playlist playlist;
	private State state = State.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * True while the current track plays from the network rather than a cached copy; release
	 * resets it.
	 */
	private boolean streaming;
	/**
	 * Off by default; turned on by setSaveState.
	 */
	private boolean saveState;
	/**
	 * Sent back with every state broadcast; updated by onBind and by each PLAY intent when they
	 * carry it.
	 */
	private int playerType;

	/** Cache-and-play: the playlist and track to play once the manager has loaded the playlist. */
	private String pendingPlaylistId;
	/**
	 * A pendingTrackIndex of -1 means the playlist's current track, or its first track.
	 */
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Cleared in onDestroy only if still this object, so a newer instance is never unset.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Keeps the previous type when the bind intent does not carry one.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as an unknown action and ignored.
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && playlist != null) {
			// Prev and next are ignored without a playlist. next() with MANUAL may return an index
			// the caller must play.
			int index = (ACTION_PREV.equals(action) ? playlist.previous() : playlist.next(Playlist.Trigger.MANUAL));
			if (state == State.Stopped) {
				// stopped, only the current track moves; the state report redraws the screen's rows
				setState(State.Stopped);
			} else {
				play(index);
			}
		}
		// The system does not recreate the service after killing it; playback resumes only on a
		// new command.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releasing first also unregisters loadFailed if a playlist load is still awaited.
		release();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void onPlay(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A different playlist id (or none held yet) always goes through loading, even when a
		// track index is given.
		if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.id))) {
			awaitPlaylist(intent, playlistId, index);
			return;
		}
		if (index < 0) {
			// For example, a current index of -1 gives 0, the first track.
			index = (playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
		}
		// Resumes the paused player only when the requested index is the current one and its item
		// is still the track the player holds; otherwise the track restarts.
		if (state == State.Paused && playlist != null
				&& playlist.isCurrentIndex(index) && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
			player.start();
			setState(State.Playing);
		} else {
			play(index);
		}
	}

	/**
	 * Cache and play for a playlist this service does not hold: has the manager load it and waits,
	 * preparing, until onPlaylistLoaded hands it over or the manager reports it could not.
	 */
	private void awaitPlaylist(Intent intent, String playlistId, int index) {
		// release must run first, since it clears pendingPlaylistId and unregisters the receiver.
		// The id set afterwards marks that loadFailed is registered, so a later release
		// unregisters it.
		release();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		// The manager's broadcasts are named from this prefix, so a request without it gets a
		// filter that never matches.
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(loadFailed, filter);
		String title = intent.getStringExtra(EXTRA_TITLE);
		// Preparing is reported while the playlist loads, with the given title as the now-playing
		// text.
		setState(State.Preparing);
		setNowPlayingText(title != null ? title : "");
		PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			fail(title);
		}
	}

	private final BroadcastReceiver loadFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// nowPlayingText still holds the title set in awaitPlaylist, so the error names the
			// requested playlist.
			fail(nowPlayingText);
		}
	};

	/** Starts the track at index of the playlist from the beginning (or startPosition). */
	private void play(int index) {
		// Every start discards the previous player and ends any wait for a playlist.
		release();
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		if (item == null) {
			setState(State.Stopped);
			return;
		}
		// The index is stored before TRACK_CHANGED is sent, so receivers already read the new
		// current track.
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(State.Preparing);
		setNowPlayingText(item.title);
		broadcaster.sendBroadcast(new Intent(PACKAGE + "broadcast.TRACK_CHANGED"));
		try {
			String cached = cachedPath(item);
			// A remote track with a cached copy plays from the file and does not count as
			// streaming.
			streaming = item.isRemote() && cached == null;
			if (item.isAsset()) {
				String folder = playlist.folder;
				// For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an
				// empty folder opens "a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				fd.close();
			} else {
				player.setDataSource(cached != null ? cached : item.uri);
			}
			// Preparation continues in the background; onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail(item.title);
		}
	}

	/** The downloaded copy of a remote track, when the audio cache holds one. */
	private static String cachedPath(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
		// Only remote items are looked up, keyed by their uri, and only when the cache map is
		// registered.
		if (item.isRemote() && map != null && map.isStored(item.uri)) {
			return map.getPath(item.uri);
		}
		return null;
	}

	private void pause() {
		if (state == State.Playing) {
			// Pausing does nothing unless a track is playing; a preparing track cannot be paused.
			player.pause();
			savePosition();
			setState(State.Paused);
		}
	}

	private void stop() {
		// A position is saved only while the player has one, which rules out Preparing and
		// Stopped.
		if (state == State.Playing || state == State.Paused) {
			savePosition();
		}
		release();
		setState(State.Stopped);
	}

	/** With saveState on, the audio cache keeps the position reached in the current track. */
	private void savePosition() {
		AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
		if (saveState && map != null) {
			// The position is stored under the track's uri, in milliseconds.
			map.setProgress(currentItem.uri, player.getCurrentPosition());
		}
	}

	/** Ends a track that cannot be played: stopped first, so the error message stays on screen. */
	private void fail(String title) {
		release();
		setState(State.Stopped);
		Intent error = new Intent(PACKAGE + "broadcast.ERROR");
		// The error text is built from the R.string.error_playing_track format and the track
		// title.
		error.putExtra(PACKAGE + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
		broadcaster.sendBroadcast(error);
	}

	/** Ends the current track and any wait for a playlist. */
	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		streaming = false;
		// The receiver is unregistered only while a wait is pending, so it is never unregistered
		// twice.
		if (pendingPlaylistId != null) {
			pendingPlaylistId = null;
			broadcaster.unregisterReceiver(loadFailed);
		}
	}

	private void setState(State newState) {
		state = newState;
		// With no playlist held, only the service's own state changes.
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent changed = new Intent(PACKAGE + "broadcast.STATE_CHANGED");
		changed.putExtra(PACKAGE + "extra.STATE", newState.name());
		changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(changed);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent changed = new Intent(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		changed.putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", text);
		broadcaster.sendBroadcast(changed);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// For example, startPosition 30000 seeks to 30 s once and is then reset to 0, so later
		// tracks start at the beginning.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// -1 from the playlist (end reached under its repeat mode) or no playlist stops playback.
		int next = (playlist != null ? playlist.next(Playlist.Trigger.COMPLETION) : -1);
		if (next == -1) {
			stop();
		} else {
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		fail(currentItem.title);
		return true;
	}

	/** Called on the manager's worker thread once it has loaded a playlist file. */
	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/** Called on the manager's worker thread once it has expanded a playlist. */
	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	/**
	 * On the main thread, the running instance that waits for this playlist (cache and play) takes
	 * it and plays the pending track. Any other instance keeps its playlist: the screen hands over
	 * the newest one itself, and the manager's broadcast may reach it before this runs.
	 */
	private static void handOver(final Playlist arrived) {
		// Posting to the main looper keeps the instance fields on the main thread, where every
		// other method runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A playlist whose id matches no pending wait is dropped here.
				if (service != null && service.pendingPlaylistId != null
						&& service.pendingPlaylistId.equals(arrived.id)) {
					service.setPlaylist(arrived);
					int index = service.pendingTrackIndex;
					// setPlaylist comes first, so play() finds the item in the new playlist.
					service.play(index >= 0 ? index : Math.max(arrived.getCurrentIndex(), 0));
				}
			}
		});
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	public void setSaveState(boolean saveState) {
		this.saveState = saveState;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** True while a track is loaded in the player (preparing, playing or paused). */
	public boolean hasTrack() {
		// True even while preparing, when getDuration and getCurrentPosition still return -1.
		return player != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The track's length in milliseconds, -1 before it is prepared. */
	public int getDuration() {
		// Only Playing and Paused query the player; MediaPlayer has no valid duration before it is
		// prepared.
		return (isPlaying() || isPaused() ? player.getDuration() : -1);
	}

	/** The position in the track in milliseconds, -1 before it is prepared. */
	public int getCurrentPosition() {
		return (isPlaying() || isPaused() ? player.getCurrentPosition() : -1);
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** True when the current track plays from the network rather than from a file. */
	public boolean isStreaming() {
		return streaming;
	}

	public void seekTo(int position) {
		// Seeks in other states are dropped without a broadcast.
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			Intent changed = new Intent(PACKAGE + "broadcast.POSITION_CHANGED");
			changed.putExtra(PACKAGE + "extra.SEEK_POSITION", position);
			broadcaster.sendBroadcast(changed);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// The mode is stored on the playlist, so a new playlist brings its own mode.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// OFF and SEQUENTIAL are the answers when no playlist is held.
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}
}
