/*
 * Screen that lists a fixed set of tracks in a RecyclerView and controls a bound playback service
 * and a bound audio cache service from that list. onCreate builds the playlist in one of two ways:
 * straight from four string-array resources, or by asking a playlist manager service to load or
 * expand a saved file. In the second case the manager's broadcasts hand the result back through
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes those bindings and registrations. The activity's playlist and the service's
 * playlist are compared and kept in step, while shuffle and repeat modes are stored in shared
 * preferences and applied to both. Context-menu actions for ringtones, sharing, downloads and
 * track info go through permission requests, cache service calls or background info tasks, and
 * their results come back on the main handler.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio321294 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable uses it to test whether the current theme is the
	 * "material" style.
	 */
	private static AndromoActivity.StyleChecker themeChecker = new AndromoActivity.StyleChecker();
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can still point at a service
	 * after onServiceDisconnected has cleared serviceBound; almost every playback action checks it
	 * for null first.
	 */
	private AudioService audioService = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	/**
	 * These four flags decide which set-as-sound and share entries the row context menu offers and
	 * whether the handlers act; none of them is reassigned anywhere in this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = true;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo.getNameResId, and the share paths
	 * use it to name the app when no track text is available.
	 */
	int appNameRes = -1;

	private TextView titleView = null;
	private TextView currentTimeView = null;
	private TextView totalTimeView = null;
	private SeekBar seekBar = null;
	/**
	 * Carries a set-as-sound request across the permission dialogs: 1 ringtone, 2 notification, 3
	 * alarm, with -1 meaning nothing pending; pendingTrackIndex holds the playlist position that
	 * goes with it.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for active and inactive controls; applyToolbarColors, called at the end of onCreate
	 * and again from onToolbarSwatchReady, replaces both.
	 */
	private int onColor = 0xdfffffff;
	private int offColor = 0xdfffffff;
	/**
	 * serviceStarted marks that a bind request has been issued, and serviceBound becomes true only
	 * when the connection callback arrives; onStop unbinds when either is set, so a bind still
	 * waiting for its callback is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Tracks which visibility the next blink step applies: true shows the label, false hides it.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Built while the activity is constructed on the main thread; info-task results and failures
	 * are posted through it, so dialog calls run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the most recent sync task so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private AudioCacheLoader cacheLoader;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Name given to the playlist expander in both expandPlaylist and the static build in onCreate.
	 */
	private static final String PLAYLIST_NAME = "Audio321294/playlist_802442_653135_321294";

	/**
	 * File the playlist manager loads, saves and expands into; the cache-and-play action also
	 * passes it inside the reload intent it builds.
	 */
	private static final String PLAYLIST_FILENAME = "Audio321294_playlist.json";

	/**
	 * Shared cache file that cacheConnection switches the cache service to on every connection.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Per-activity cache file that is merged into the shared one and deleted, and only when it is
	 * neither loaded nor already the active file.
	 */
	private static final String ACTIVITY_CACHE_FILENAME = "Audio321294_cache.dat";

	// one day, in milliseconds
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	/**
	 * Playback connection. On connect it takes the service, redraws the controls, starts the
	 * paused-time blink when needed, reconciles the two playlists, and then plays any requested
	 * track. The playlist exchange must come before the auto-play, because playTrack hands the
	 * service the activity's playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder only wraps the service; binder.service.get() is the instance the rest of
			// the activity talks to.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			// Drawn before the playlists are reconciled, so it reflects whatever the service is
			// already playing; the playlist exchange below does not redraw on its own.
			refreshPlaybackUi();

			// show a position marker on the playlist if necessary

			if (audioService != null
				&& isPlayingPlaylist()
				&& audioService.getState() == AudioService.State.Paused)
			{
				startTimeBlink();
			}

			// Both playlists are needed. When the playlist manager has not delivered one yet,
			// PlaylistManagerReceiver later does this exchange through syncServicePlaylist.
			if (playlist != null && audioService != null)
			{
				// we should sync the playlist the audio service is using
				// with the playlist this activity is using

				Playlist audioPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist, it keeps its own list unless
				// that list isSameAs this one, in which case the activity adopts the service's
				// instance. When it belongs to another list, the service is left alone so that
				// list keeps playing.
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// the audio service already has a playlist
					// make sure it's the same as the one this activity is using

					if (playlist.isSameAs(audioPlaylist))
					{
						// the audio service's playlist is the same
						// use it from here on out

						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setSaveState(false);

						// the playlist probably isn't set yet in the adapter

						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null)
						{
							a.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					// the audio service doesn't have a playlist or it is 0-length
					// give it one from this activity

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setSaveState(false);
				}

				// A track index from the launching intent's AutoPlayTrack extra plays once the
				// service has a playlist. Resetting it to -1 stops refreshAdapter from starting it
				// a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps its old reference, and the next onStart
		// skips rebinding while serviceStarted is still true.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// this is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.

			serviceBound = false;
		}
	};

	/**
	 * Redraws seek bar, time labels, title and play/pause state from the service. The enabled
	 * branch runs only while the service plays this activity's playlist; otherwise the controls
	 * reset to zero times and the "no track" title, and the list redraws.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up again on every call because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten only when there is no view yet or the stored text is
				// empty or the "no track" text, so an error message set by AudioServiceReceiver is
				// not overwritten. playTrack sets titleView to null to force a rewrite.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				String time;
				// -1 from the service means there is no position; the bar then goes to 0 and the
				// label to "0:00".
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					time = TimeFormatter.format(pos);
				}
				else
				{
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTimeText(time);

				pos = audioService.getDuration();
				time = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
				setTotalTimeText(time);

				// Starts the once-a-second progressUpdater loop only while playing; the loop then
				// reposts itself.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// A fresh listener is set on each redraw. Only user drags matter: the service seeks
			// only when it plays this playlist, but the time label follows the drag in either
			// case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingPlaylist())
						{
							audioService.seekTo(progress);
						}
						String time = formatTime(progress);
						setCurrentTimeText(time);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// Idle branch, used when there is no service or the service plays another playlist:
			// the bar is disabled and the blink stops, which also forces the time label visible.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			// Redrawn so rows that showed a playing or paused marker for this list drop it.
			RecyclerView.Adapter a = recyclerView.getAdapter();
			if (a != null)
			{
				a.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Cache connection. It points the cache service at the shared CACHE_FILENAME, merges the
	 * per-activity file into it, and then starts the cache sync. Whichever of this callback and
	 * refreshAdapter comes second is the one whose startCacheSync finds both the playlist and the
	 * service present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder cacheBinder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) cacheBinder.service.get();
			cacheServiceBound = true;

			// switch the cache service over to the shared audio cache file

			AudioCacheService acs = audioCacheService;
			if (CACHE_FILENAME.length() > 0)
			{
				if (acs.cacheMap != null)
				{
					if (! CACHE_FILENAME.equals(acs.currentFilename))
					{
						// With no file loaded yet the service is switched with a true flag. With
						// another file loaded, that file is saved under its own name and its map
						// entry cleared before switching with a false flag.
						if (acs.currentFilename == null || acs.currentFilename.length() <= 0)
						{
							acs.setCurrent(CACHE_FILENAME, true);
						}
						else
						{
							acs.save(acs.currentFilename);
							AudioCacheService.putMap(acs.currentFilename, null);
							acs.setCurrent(CACHE_FILENAME, false);
						}
					}
				}
				else
				{
					acs.setCurrent(CACHE_FILENAME, false);
				}
			}

			// merge the cache file specific to this activity into the shared one

			if (ACTIVITY_CACHE_FILENAME.length() > 0
				&& AudioCacheService.getMap(ACTIVITY_CACHE_FILENAME) == null
				&& ! ACTIVITY_CACHE_FILENAME.equals(acs.currentFilename))
			{
				// The merge runs in the AudioCacheLoader service, addressed through the cache
				// service's context, with the per-activity file name and MERGE_AND_DELETE set.
				Intent merge = new Intent(acs, AudioCacheLoader.class);
				merge.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FILENAME", ACTIVITY_CACHE_FILENAME);
				merge.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.MERGE_AND_DELETE", true);
				acs.startService(merge);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// this is called when the connection with the service has been
			// unexpectedly disconnected -- the bound component has crashed

			cacheServiceBound = false;
			// cacheLoader is dropped with the connection; audioCacheService keeps its reference
			// until the next connection replaces it.
			cacheLoader = null;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * startTimeBlink and stopTimeBlink drive this timer: the time label blinks while the service
	 * is paused on this playlist, and stopTimeBlink leaves the label visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		// Each run flips the time label between shown and hidden; timeBlinkOn holds what the next
		// run will do.
		public void run()
		{
			// blink the current time display

			if (currentTimeView == null)
				return;

			if (timeBlinkOn)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			timeBlinkOn = !timeBlinkOn;
		}
	});

	/**
	 * Once-a-second progress tick, posted on the seek bar. It stops silently when the service or
	 * seek bar is gone, which happens after onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int pos = audioService.getCurrentPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				String time = formatTime(pos);
				setCurrentTimeText(time);
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			// It reposts only while playing, so a pause or stop ends the loop; refreshPlaybackUi
			// starts it again.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Click handler for the play, pause, prev, next, shuffle and repeat buttons wired in onCreate,
	 * dispatched on the view id.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		final int id = v.getId();

		// Play first hands the service this activity's playlist, so the PLAY intent's TRACK_INDEX
		// refers to this list. The index is the playlist's current index, or 0 when no playlist
		// exists yet.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				play.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TRACK_INDEX", trackIndex);
				play.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PLAYER_TYPE", 0);
				startService(play);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list the request goes to the service. Otherwise only the
			// local current index moves and the rows redraw, which previews the selection without
			// starting playback; next works the same way with a MANUAL trigger.
			if (isPlayingPlaylist())
			{
				Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prev);
			}
			else if (playlist != null)
			{
				// manually change track preview

				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(next);
			}
			else if (playlist != null)
			{
				// manually change track preview

				playlist.next(Playlist.Trigger.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// A toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL,
			// each with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// shuffle was off, turn it on
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			}
			else
			{
				// shuffle was on, turn it off
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
			// shows its own toast.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat)
			{
				case OFF:
				{
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				}
				case ONE_TRACK:
				{
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				}
				case ALL_TRACKS:
				{
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and then to the service's playlist,
	 * reshuffling both for SHUFFLE, and saves the mode name in preferences, where getShuffleMode
	 * reads it. Menu callers pass a null message, which shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service's playlist can be a separate object from this one, so its mode and order are
		// set as well.
		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffle;
			boolean playlistShuffled = false;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// the audio service is basically a mirror image of the
					// playlist currently being used by whatever activity instance
					// is most recently connected to it, so both playlists should
					// have the same number of items. if not, something could have
					// gone wrong along the way, so shuffle normally to be safe.

					if (playlist.order != null)
					{
						// The shuffled order is copied when the service list has no items or the
						// same count. For example, a 12-entry order and a 12-item service list
						// share the order; with 10 service items the service list shuffles on its
						// own instead.
						if (audioPlaylist.items == null || audioPlaylist.items.size() == 0 || playlist.order.size() == audioPlaylist.items.size())
						{
							// A copy, so a later reshuffle of one list does not reorder the other.
							audioPlaylist.order = new ArrayList<>(playlist.order);
							playlistShuffled = true;
						}
					}
				}

				if (! playlistShuffled)
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffle);
		// commit writes synchronously, so a getShuffleMode call right after this sees the new
		// value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_PLAYLIST_MODE, shuffle.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * SHUFFLE only re-tints and keeps whatever drawable the button has; the other modes reset to
	 * the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
	{
		ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage == null)
			return;

		switch (shuffle)
		{
			case SHUFFLE:

				shuffleImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:

				Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				shuffleImage.setImageDrawable(d);

				shuffleImage.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;

			default:

				d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				shuffleImage.setImageDrawable(d);

				shuffleImage.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable, and OFF and ALL_TRACKS use the plain repeat
	 * drawable. The tint, not the shape, tells OFF apart from ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
		ImageView repeatImage = findViewById(R.id.indicator_repeat);

		if (repeatImage != null)
		{
			switch (repeat)
			{
				case OFF:

					final Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatImage.setImageDrawable(d);
					repeatImage.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:

					final Drawable e = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatImage.setImageDrawable(e);
					repeatImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
					break;

				// Only the last color filter set stays in effect, so ALL_TRACKS ends up tinted
				// with onColor.
				case ALL_TRACKS:

					final Drawable f = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatImage.setImageDrawable(f);
					int colorAccent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatImage.setColorFilter(colorAccent);
					repeatImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
					break;

				default:

					final Drawable g = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatImage.setImageDrawable(g);
					repeatImage.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service through its setter and on the activity playlist through
	 * its field, then updates the icon, saves the mode name for getRepeatMode, and shows the
	 * optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_REPEAT_MODE, repeat.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives. Dismissing the dialog any other way reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Keeps exactly one of play and pause visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing and the service's playlist is this one. If the service is
		// playing another screen's list, this screen shows play.
		final boolean shouldShowPauseButton = (isPlaying && isPlayingPlaylist());

		// show or hide the play button

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (shouldShowPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// show or hide the pause button

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (shouldShowPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise it checks the
	 * path the cache service builds for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * statusText holds the text even when the view is missing. It is saved across recreation and
	 * compared with the "no track" string to decide whether a title is showing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace the text instead of queuing toasts; null or
	 * empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * A color of -1 means take the text color of the toolbar theme. If no toolbar theme resolves,
	 * onColor keeps its current value.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
				onColor = color;
			}
		}
		else
		{
			onColor = color;
		}

		// offColor defaults to onColor and becomes the theme's secondary text color when a toolbar
		// theme exists. The shuffle and repeat buttons start with offColor until updateModeIcons
		// applies the per-mode tint.
		offColor = onColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			offColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyle(this, toolbarTheme), onColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(onColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(onColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(onColor);
		}
	}

	/**
	 * True only with a connected service whose playlist isSameAs this one. Seek, prev/next, the
	 * play/pause state and every AudioServiceReceiver update depend on it, so a different screen's
	 * playback leaves this one idle.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()))
		{
			return true;
		}

		return false;
	}

	private static String formatTime(int relativePosition)
	{
		return TimeFormatter.format(relativePosition);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service. If the service holds a playlist,
	 * the activity's current list is compared with it field by field. When they differ but the new
	 * list isSameAs the service's list, the service's current track is located in the new list.
	 * When they differ and the service's list is unrelated, the method returns without a handover.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		// With no playlist in the service, everything below is skipped and the new playlist is
		// handed over directly.
		Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
		{
			Playlist.validate();

			// compare the service's playlist with the one this activity is using

			boolean samePlaylist = true;
			// The same object counts as the same playlist without comparing fields.
			if (playlist != audioPlaylist)
			{
				// This test fails only when playlist is null, which marks the lists as different.
				if (playlist instanceof Playlist)
				{
					Playlist other = playlist;
					if (! ObjectUtils.equal(audioPlaylist.title, other.title)
						|| ! ObjectUtils.equal(audioPlaylist.id, other.id)
						|| ! ObjectUtils.equal(audioPlaylist.type, other.type)
						|| ! ObjectUtils.equal(audioPlaylist.folder, other.folder)
						|| ! ObjectUtils.equal(audioPlaylist.shuffleMode, other.shuffleMode)
						|| ! ObjectUtils.equal(audioPlaylist.timestamp, other.timestamp)
						|| ! ObjectUtils.equal(audioPlaylist.repeatMode, other.repeatMode)
						|| ! ObjectUtils.equal(audioPlaylist.source, other.source)
						|| ! ObjectUtils.equal(audioPlaylist.items, other.items)
						|| ! ObjectUtils.equal(audioPlaylist.order, other.order))
					{
						samePlaylist = false;
					}
				}
				else
				{
					samePlaylist = false;
				}
			}

			if (! samePlaylist)
			{
				// Another list is playing, so the service keeps it and the new playlist is not
				// handed over.
				if (! audioPlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				// find the track the service is on within the new playlist

				int index = audioPlaylist.getCurrentIndex();
				// The service's own index is kept when its item at that index is the track it is
				// playing. Otherwise the new list is searched, first by equals and then by
				// case-insensitive uri. For example, a service on index 3 whose item matches its
				// current track puts the new list on index 3.
				if (index == -1 || ! AudioItem.isSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					index = -1;
					if (currentItem != null)
					{
						if (newPlaylist.items != null)
						{
							int size = newPlaylist.items.size();
							for (int position = 0; position < size; position++)
							{
								if (currentItem.equals(newPlaylist.items.get(position)))
								{
									index = position;
									break;
								}
							}
						}

						// The uri search still finds the track when item fields other than the
						// location changed in the new list.
						if (index == -1)
						{
							String uri = currentItem.uri;
							if (newPlaylist.items != null && uri != null)
							{
								int size = newPlaylist.items.size();
								for (int position = 0; position < size; position++)
								{
									if (uri.equalsIgnoreCase(newPlaylist.items.get(position).uri))
									{
										index = position;
										break;
									}
								}
							}
						}
					}
				}

				// An index of -1, or one that does not fit the new list, leaves the new playlist's
				// own current index.
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The new list takes the service's player state, which savePlaybackState later saves
			// as "playerState".
			newPlaylist.playerState = audioService.getState();
		}

		// startPosition goes back to 0 each time a playlist is handed over, as in the other
		// handover sites.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Zeroes the bar and the current-time label; the total time stays as it was.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The share item is pinned to the bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and its spinner starts now if showRefreshAction was called before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes; repeat falls back to the "off" entry
	 * for any mode other than ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				int itemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);

				MenuItem item = shuffleMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				final Playlist.RepeatMode repeat = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeat)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items set close and return true. The repeat entries need a loaded playlist, and the
	 * shuffle entries leave close false, so their result comes from the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean close = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					close = true;
				}
				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					close = true;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					close = true;
				}
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:

				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				close = true;
				break;

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				close = true;
				break;

			// Saves the scroll position first, then rebuilds the list through the playlist manager
			// with the refresh spinner showing.
			case R.id.refresh:

				savePlaybackState();
				expandPlaylist();
				close = true;
				break;

			// Share text comes from the first source that has one: the service's now-playing text
			// plus the current item's web uri, else the selected playlist item through
			// describeItem, else the app name in the listening_to template.
			case R.id.share:

				String text = "";

				// The track-info text is used only when it is non-empty and not the "no track"
				// string, but the web uri is appended either way.
				if (audioService != null && audioService.hasTrack())
				{
					// an audio item is playing

					String trackInfo = audioService.getNowPlayingText();
					if (trackInfo != null
						&& trackInfo.length() > 0
						&& ! trackInfo.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackInfo);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// a playlist is loaded but no track is playing

					AudioItem selectedItem = playlist.getCurrentItem();
					// describeItem returns the listening_to template even when the item gives it
					// nothing to fill in.
					text = describeItem(selectedItem);
				}

				// An empty text at this point falls back to the app name.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getName(Audio321294.this, appNameRes));
				}

				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(send);

				close = true;
				break;
		}

		if (close)
		{
			return true;
		}

		if (super.onOptionsItemSelected(item))
		{
			return true;
		}

		return false;
	}

	/**
	 * Codes 1 to 3 are the set-as-sound requests from requestSaveToStorage; a grant runs
	 * setAsSound for the stored position. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:

				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:

				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:

				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or denied.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * With storage permission already granted, the sound is set at once and the pending state is
	 * cleared. Otherwise the system request, or a rationale dialog whose positive button makes
	 * that request, leaves the pending values for onRequestPermissionsResult.
	 */
	private void requestSaveToStorage(final int requestCode, int trackIndex)
	{
		// the flow is:
		//
		// requestWriteSettingsPermission if needed and result is OK
		// -> onActivityResult
		//    -> requestSaveToStorage if result is OK
		//       -> onRequestPermissionsResult
		//          -> setAsSound

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Storage write permission is checked only after canWriteSettings has passed, or after
		// onActivityResult has confirmed it.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously*
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:

									// Prompt the user once explanation has been shown

									ActivityCompat.requestPermissions(Audio321294.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:

									// clear the pending request codes

									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								default:
								{
									// clear the pending request codes

									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							// clear the pending request codes

							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// permission has been granted

			switch (requestCode)
			{
				// Same mapping as onRequestPermissionsResult; any other code does nothing but
				// clear the pending values.
				case 1:

					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:

					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:

					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// clear the pending request codes

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony, so a missing
	 * manager counts as having it. A false result hides the ringtone entry, and setAsSound refuses
	 * ringtones.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		// Devices that have no telephony hardware will report PHONE_TYPE_NONE

		if (tm == null || TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * First step of the set-as-sound flow when system settings are not writable: a confirm dialog,
	 * then the system write-settings screen for this package under request code 50, which
	 * onActivityResult handles. Negative and cancel clear the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// save pending request codes, so we know what to do with the result later

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// show a dialog asking the user for permission

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					switch (i)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// start the intent that requests the required permission

							Intent changeSystemSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							changeSystemSettings.setData(Uri.parse("package:com.soldeno.sabyangambus.fullalbum.offline"));
							// Code 50 is the one onActivityResult looks for.
							startActivityForResult(changeSystemSettings, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						{
							// clear the pending request codes

							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}

						default:
						{
							// clear the pending request codes

							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// clear the pending request codes

					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Row context-menu handler. onCreateItemContextMenu puts the playlist position in the item id
	 * and the action in the group id, so the group selects what to do and the item id selects the
	 * row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no row, so the superclass handles it.
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 4 set-as-sound and share, 6 track info, 11 to 13 download control, 14 to 17
		// playback, 18 resets the saved position and 19 deletes the download.
		switch (item.getGroupId())
		{
			case 1:

				// Set As Ringtone

				if (ringtoneEnabled)
				{
					// With writable settings the flow goes straight to the storage permission
					// step; otherwise it asks for write-settings first, and onActivityResult
					// continues the flow.
					if (canWriteSettings())
					{
						requestSaveToStorage(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;

			case 2:

				// Set As Notification Sound

				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSaveToStorage(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;

			case 3:

				// Set As Alarm Sound

				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSaveToStorage(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;

			case 4:

				// Share

				if (shareEnabled)
				{
					// send stays null when there is no playlist or no item, so only a toast
					// appears.
					Intent send = null;

					// share just the particular file

					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(index);
						if (listItem != null)
						{
							String text = describeItem(listItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
									AppInfo.getName(Audio321294.this, appNameRes));
							}
							send = new Intent(Intent.ACTION_SEND);
							send.setType("text/plain");
							send.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (send != null)
					{
						startActivity(send);
					}
				}
				return true;

			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// fetch for pendingTrackItem.
			case 6:

				// Track Info

				if (playlist != null)
				{
					AudioItem listItem = playlist.getItem(index);
					if (listItem != null)
					{
						pendingTrackItem = listItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;

			// Only for remote, non-stream tracks. The PLAY intent, addressed to AudioService with
			// the row index, playlist id, manager prefix, optional title and a reload
			// PendingIntent for PLAYLIST_FILENAME, is wrapped as a PendingIntent and handed over
			// with the download request.
			case 11:

				// Cache And Play

				if (playlist != null)
				{
					AudioItem listItem = playlist.getItem(index);
					if (listItem != null && listItem.isRemote() && ! listItem.type.isStream())
					{
						// Distinct request codes keep each PendingIntent from matching an earlier
						// one with the same action, which would otherwise be reused with its old
						// extras.
						final int REQUEST_CODE = RequestCodes.next();

						String title = listItem.title;
						Intent cacheDonePlay = new Intent("com.soldeno.sabyangambus.fullalbum.offline.audio.action.PLAY", null,
							this, AudioService.class);
						cacheDonePlay.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TRACK_INDEX", index);
						cacheDonePlay.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PLAYER_TYPE", 0);
						cacheDonePlay.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PLAYLIST_ID", playlist.id);
						cacheDonePlay.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio321294_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty())
						{
							cacheDonePlay.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TITLE", title);
						}

						// The reload intent is built by the playlist manager for this activity's
						// playlist file and wrapped as a service PendingIntent.
						Intent loadIntent = Audio321294_PlaylistManager.buildLoadIntent(
							this, PLAYLIST_FILENAME);
						PendingIntent loadPendingIntent = PendingIntent.getService(
							this, RequestCodes.next(), loadIntent, 0);
						cacheDonePlay.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(
							this, REQUEST_CODE, cacheDonePlay, 0);
						if (pendingIntent != null)
						{
							// Without a bound cache service, the same request goes by intent to
							// AudioCacheService with AUTOPLAY true and the PendingIntent attached.
							if (audioCacheService != null)
							{
								audioCacheService.download(listItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadServiceIntent = new Intent(
									"com.soldeno.sabyangambus.fullalbum.offline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadServiceIntent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI", listItem.uri);
								downloadServiceIntent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY", true);
								downloadServiceIntent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadServiceIntent);
							}
							break;
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;

			case 12:

				// Download Track

				if (playlist != null)
				{
					AudioItem listItem = playlist.getItem(index);
					if (listItem != null && listItem.isRemote() && ! listItem.type.isStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadIfNeeded(listItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.soldeno.sabyangambus.fullalbum.offline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI", listItem.uri);
							intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			case 13:

				// Cancel Download

				if (playlist != null && audioCacheService != null)
				{
					AudioItem listItem = playlist.getItem(index);
					if (listItem != null)
					{
						AudioCacheService acs = audioCacheService;

						final String FROM_URI = listItem.uri;

						if (acs.cacheMap != null
							&& FROM_URI != null
							&& FROM_URI.length() > 0)
						{
							// Only queued or running downloads are cancelled. The CANCEL intent
							// goes to FileDownloader with the uri, the current time and the cache
							// file the service is using.
							CacheItem.Status cacheItemStatus = acs.cacheMap.getStatus(FROM_URI);
							if (cacheItemStatus == CacheItem.Status.QUEUED
								|| cacheItemStatus == CacheItem.Status.DOWNLOADING)
							{
								Intent cancel = new Intent("com.soldeno.sabyangambus.fullalbum.offline.FileDownloader.action.CANCEL",
									null, acs.getApplicationContext(),
									FileDownloader.class);
								cancel.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI", FROM_URI);
								cancel.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TIMESTAMP",
									System.currentTimeMillis());
								cancel.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.AUDIO_CACHE_FILENAME",
									acs.currentFilename);
								acs.startService(cancel);
							}
						}
					}
				}
				return true;

			// Both groups play the row through playTrack, which also hands the service this
			// playlist.
			case 14:
			case 15:

				// Play

				playTrack(index);
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service plays; for any other row they do nothing.
			case 16:

				// Pause

				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setSaveState(false);

					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
				return true;

			case 17:

				// Stop

				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setSaveState(false);

					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				return true;

			// Clears the stored playback position of a row, keyed by playlist.getKey(index).
			case 18:

				// Reset the saved playback position

				if (audioService != null && playlist != null)
				{
					boolean updateAdapter = false;

					// For the playing row the service also seeks to 0. For another row only the
					// cache service's stored position is cleared, which needs a bound cache
					// service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						// stop playback without saving the player state

						audioService.startPosition = 0;
						audioService.setSaveState(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getKey(index), 0);
						}

						updateAdapter = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getKey(index), 0);
						updateAdapter = true;
					}

					if (updateAdapter)
					{
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Deletion goes to the bound cache service, or by DELETE intent when none is bound.
			case 19:

				// Delete Downloaded File

				if (playlist != null)
				{
					AudioItem listItem = playlist.getItem(index);
					if (listItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(listItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.soldeno.sabyangambus.fullalbum.offline.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.FROM_URI", listItem.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the row menu. Every entry uses the row position as item id and the action number as
	 * group id, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the playlist leave the menu empty, so no action can receive a bad
		// index.
		if (playlist == null || ! playlist.isValidIndex(position))
		{
			return;
		}

		// Setup the menu header title.

		AudioItem listItem = playlist.getItem(position);
		if (listItem != null)
		{
			menu.setHeaderTitle(listItem.title);
			menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		// The audio cache entries, for the remote tracks that are not live streams.
		if (listItem != null && listItem.isRemote() && ! listItem.type.isStream())
		{
			menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onItemClick(final int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
	}

	/**
	 * Selects the index locally, then starts it in the service. The item is read from the
	 * adapter's playlist, which can be the service's own instance after onServiceConnected adopted
	 * it; with no item, or no service, nothing plays.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// A cast: the adapter set in refreshAdapter is always a PlaylistAdapter.
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem listItem = null;
		if (a != null && a.playlist != null)
		{
			listItem = a.playlist.getItem(index);
		}

		if (listItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setSaveState(false);

			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.TRACK_INDEX", index);
			startService(play);
			// Dropping the cached view makes the next refreshPlaybackUi look the title up again
			// and rewrite it.
			titleView = null;

			// If the connection is gone, the same play intent is used to bind again;
			// onServiceConnected then redraws, so this call returns without drawing.
			if (! serviceBound)
			{
				serviceStarted = true;
				bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track arrays and save it to
	 * PLAYLIST_FILENAME. The answer arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and
	 * both hide the spinner shown here.
	 */
	private void expandPlaylist()
	{
		Intent expand = new Intent("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio321294_PlaylistManager.class);

		// An empty shell carries name, type, current modes and id; the manager receives it through
		// setCurrentPlaylist, not through the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_NAME;
		expander.type = Playlist.Type.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		// The same id as the static build in onCreate, so playlists from either path carry this
		// class name.
		expander.id = getClass().getName();

		Audio321294_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321294_track_files);
		expand.putExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321294_track_titles);
		expand.putExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321294_track_descriptions);
		expand.putExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321294_track_types);
		expand.putExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expand.putExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		showRefreshAction();
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's
	 * setCurrentPlaylist.
	 */
	private void savePlaylist()
	{
		Intent save = new Intent("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.action.SAVE", null,
			this, Audio321294_PlaylistManager.class);
		save.putExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio321294_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * maxAge goes to the manager with the file name. The reply is PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent load = new Intent("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.action.LOAD",
			null, this, Audio321294_PlaylistManager.class);
		load.putExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * Expands the refresh item's action view. With no menu yet, progressPending remembers the
	 * request; onCreateOptionsMenu replays it, and it survives recreation through the saved state.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			// the menu isn't ready yet, show it once it is
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a later menu build does not start
	 * the spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The running flag keeps repeated calls from posting the blink twice.
	 */
	private void startTimeBlink()
	{
		if (timeBlinker != null)
		{
			BlinkTimer blinker = timeBlinker;
			if (! blinker.running)
			{
				blinker.handler.postDelayed(blinker.runnable, blinker.delay);
				blinker.running = true;
			}
		}
	}

	/**
	 * Needs the time view so it can leave the label visible; without that view the blink is not
	 * stopped here.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker == null || currentTimeView == null)
		{
			return;
		}

		BlinkTimer blinker = timeBlinker;
		blinker.handler.removeCallbacks(blinker.runnable);
		blinker.running = false;
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Wires the controls and the list, restores track-info and menu state, then sets up the
	 * playlist: directly from resources, by loading through the manager, or by leaving it to a
	 * manager that is already busy. Ads and toolbar colors come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts only; onStart registers the receivers on this manager and onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio321294_activity_title);

		// The controls layout is inflated into the stub before any button lookup, because the
		// play, pause and other buttons live in it.
		ViewStub customControlsStub = findViewById(R.id.music_controls);
		if (customControlsStub != null)
		{
			customControlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id given in the music_controls layout.
			customControlsStub.setInflatedId(View.NO_ID);
			View inflated = customControlsStub.inflate();
			if (inflated == null)
			{
				customControlsStub.setVisibility(View.GONE);
			}
		}

		// Every control button sends its clicks to onClick.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

// Set up the recycler view

		recyclerView = findViewById(R.id.recycler);

// use this setting to improve performance if you know that changes
// in content do not change the layout size of the RecyclerView

		recyclerView.setHasFixedSize(true);

// use a linear layout manager

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 marks it as not looked up yet.
		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getNameResId(this);
		}

		// A restored info dialog, or an info fetch still running, forces the playlist to load with
		// a maximum age of 0.
		boolean needReload = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needReload = showingTrackInfo;

			// The keys read here must match the ones written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				needReload = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// detect that the refresh option is pending

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// -1 when the intent has no AutoPlayTrack extra; onServiceConnected and refreshAdapter act
		// on it once.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// The playlist file is touched only while the manager is idle. An expandable playlist
		// loads from the file; otherwise the list is built here in one pass from resources.
		if (! (Audio321294_PlaylistManager.isLoading(this) || Audio321294_PlaylistManager.isSavingOrExpanding(this)))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				// the maximum age is zero if a track info refresh will be attempted

				needRefreshAction = true;
				// One day normally, 0 when track-info state is being restored.
				loadPlaylist(! showingTrackInfo && ! needReload ? PLAYLIST_MAX_AGE : 0);
			}
			else
			{
				// if the playlist is not expandable then it will not
				// synchronize, so just make a static one

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Static build: all four arrays must be present with equal lengths. For example,
				// 10 files with 9 titles leaves items null.
				expander.name = PLAYLIST_NAME;
				expander.state = Playlist.PlaylistExpander.ExpandState.STARTED;

				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio321294_track_files);
				String[] titles = resources.getStringArray(R.array.Audio321294_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio321294_track_descriptions);
				String[] typeStrings = resources.getStringArray(R.array.Audio321294_track_types);
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.ExpandState.STARTED;

				boolean canceled = false;

				if (files != null
					&& titles != null
					&& descriptions != null
					&& typeStrings != null)
				{
					if (files.length == titles.length
						&& files.length == descriptions.length
						&& files.length == typeStrings.length)
					{
						expander.items = new ArrayList<>(files.length);
						int count = files.length;
						for (int index = 0; index < count; index ++)
						{
							if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED)
							{
								canceled = true;
								break;
							}

							final String file = files[index];
							// Each type string must be an exact constant name, since valueOf
							// throws IllegalArgumentException otherwise.
							final AudioItem.Type type = AudioItem.Type.valueOf(typeStrings[index]);
							AudioItem.Builder builder = new AudioItem.Builder();
							builder.uri = file;
							builder.title = titles[index];
							builder.description = descriptions[index];
							builder.type = type;
							AudioItem audioItem = builder.build();
							expander.items.add(audioItem);
						}
					}
				}

				// The timestamp and FINISHED state are set only when the loop ran to the end.
				if (! canceled)
				{
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.ExpandState.FINISHED;
				}

				expander.type = Playlist.Type.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				expander.id = getClass().getName();

				// refreshAdapter installs the list, starts the cache sync and handles auto-play.
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// the playlist manager is busy with the playlist file, so leave it alone

			if (savedInstanceState == null)
			{
				// When the manager is busy, its finishing broadcast delivers the playlist; here
				// only the refresh action flags are set, and only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the spinner now, and PLAYLIST_EXPANDED hides it.
			if (Audio321294_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// set the media volume controller to control the music

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad goes into the content ad layout; onDelayedAdLoad loads it again into the same
		// place.
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		// The rotation at creation is recorded in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Theme colors first; onToolbarSwatchReady can replace them later.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialog ids; 2 shows fetched track info and 3 is the progress dialog shown while it
	 * loads.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Managed dialogs. The info dialog's inflated view is kept in trackInfoView, where
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll. Both ways of closing it
	 * clear showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// set the dialog title
				builder.setTitle(R.string.track_info_dialog_title);

				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the running info task and removes the dialog; with no task,
				// cancel leaves the fields as they are.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Binds the playback service, binds the cache service and registers the three local receivers,
	 * each only if not already done, then redraws the controls.
	 */
	@Override
	protected void onStart()
	{
		// always call through to the superclass

		super.onStart();

		// detect the player type to use

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarted is set before binding so another onStart does not bind twice while the
		// callback is pending.
		if (! serviceBound && ! serviceStarted)
		{
			serviceStarted = true;

			Intent bindIntent = new Intent("com.soldeno.sabyangambus.fullalbum.offline.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (! cacheServiceBound)
		{
			// bindService reports whether the bind was accepted; the cache service itself arrives
			// later in cacheConnection.
			cacheServiceBound = bindService(new Intent(AudioCacheService.Start, null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks pair with onStop, which unregisters each receiver and sets it back to
		// null.
		if (audioReceiver == null)
		{
			IntentFilter audioReceiverFilter = new IntentFilter("com.soldeno.sabyangambus.fullalbum.offline.broadcast.STATE_CHANGED");
			audioReceiverFilter.addAction("com.soldeno.sabyangambus.fullalbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioReceiverFilter.addAction("com.soldeno.sabyangambus.fullalbum.offline.broadcast.POSITION_CHANGED");
			audioReceiverFilter.addAction("com.soldeno.sabyangambus.fullalbum.offline.broadcast.TRACK_CHANGED");
			audioReceiverFilter.addAction("com.soldeno.sabyangambus.fullalbum.offline.broadcast.ERROR");
			audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioReceiverFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// If the service has not connected yet this draws the idle state, and onServiceConnected
		// redraws.
		refreshPlaybackUi();
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles the playlist manager's replies. Loaded and expanded playlists replace the activity's
	 * list with the stored modes applied, are synced into the service and redrawn. A load also
	 * saves the file and may start the blink, and an expansion hides the spinner. A failed load
	 * starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out from the old playlist before it is replaced: true when the service
				// has no playlist or is playing this screen's old list.
				boolean isPlayingPlaylist = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null
						|| audioPlaylist.isSameAs(playlist))
					{
						isPlayingPlaylist = true;
					}
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// The manager hands the result over through its static current playlist, not
				// through the intent.
				Playlist loadedPlaylist = Audio321294_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIcons();

					// Saving straight after loading writes back the list with the modes from
					// preferences applied.
					savePlaylist();

					// start this activity's playlist

					if (isPlayingPlaylist)
					{
						// Re-hands the new list when the service was playing this screen's list or
						// had none.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					// show a position marker on the playlist if necessary

					if (audioService != null
						&& isPlayingPlaylist()
						&& audioService.getState() == AudioService.State.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingPlaylist = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null
						|| audioPlaylist.isSameAs(playlist))
					{
						isPlayingPlaylist = true;
					}
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio321294_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIcons();

					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// hide the refresh indicator

				hideRefreshAction();
			}
			else if ("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status string must name a PlaylistStatus constant, since valueOf throws
					// otherwise. Only an expansion error changes the UI.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:

							// hide the refresh indicator

							hideRefreshAction();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	/**
	 * When the playlist is expandable, the manager's saved status decides the next step: after an
	 * expansion it expands again, and after a save it reloads with the one-day limit. Other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();

			// readStatus reports the manager's last recorded operation for this activity's
			// playlist.
			PlaylistStatus status = Audio321294_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		// always call through to the superclass

		super.onResume();
	}

	/**
	 * retainingInstance becomes true here and is cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog contents, the pending fetch, the title and the menu flags under
	 * the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is showing; otherwise trackInfoScrollY
		// keeps its last value.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The scroll position and player state are saved on every pause, so refreshAdapter can restore
	 * the position later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// save the scroll position and playlist state so they can be
		// restored when the activity is later resumed

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Saves the playlist file when the manager is idle, cancels the cache sync, unbinds both
	 * services, unregisters the receivers, forgets the cached views and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding.
		if (playlistExpandable && ! Audio321294_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// cancel any sync taking place because we're no longer looking at
		// this activity's playlist

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// playback service; a bind still waiting for its callback, or one whose service was
		// lost, is released too
		if (serviceBound || serviceStarted)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Set to null so refreshPlaybackUi and setTrackTitle look them up again after a restart.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any info fetch and drops the service reference before the superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * A background of -1 leaves the controls bar color unchanged. The foreground goes to
	 * applyToolbarColors, where -1 means use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Parent navigation is enabled only under the "material" style.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isStyle(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio321294_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Loads the ad again into the content layout once the delayed load fires.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	/**
	 * Track whose info is being fetched; it is saved as a parcelable so a recreated activity
	 * restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, which the progress dialog's cancel and onDestroy cancel.
	 */
	TrackInfoTask infoTask;
	/**
	 * A stream uri equal to this skips the network fetch and shows empty info at once.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Runs on every showDialog. The info dialog fills each section from the trackInfo fields and
	 * hides any section whose value is empty. The progress dialog starts the fetch that matches
	 * the pending track, and every result funnels into showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// After recreation the dialog can be restored without a view or flag; it is then left
			// as is.
			if (showingTrackInfo && trackInfoView != null)
			{
				// set the title if it exists, or use the default title

				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// set the artist name if it exists, or hide the artist section

				View sectionView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// set the album name if it exists, or hide the album section

				sectionView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// set the year of release if it exists, or hide the year section

				sectionView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// set the shoutcast info if it exists, or hide the shoutcast section

				sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// set the description if it exists, or hide the description section

				sectionView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// scroll to requested location

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The saved scroll is applied only when a description exists, since that
						// is the only section that scrolls.
						if (scrollView != null)
						{
							// Posted so the scroll happens after the description text has been
							// laid out.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// if we want to load track info, now is the time to do it

			if (pendingTrackItem != null)
			{
				// Streams use ShoutcastInfoTask, assets use AssetInfoTask on an opened file
				// descriptor, and other tracks use UrlInfoTask; all three report through the same
				// listener.
				AudioItem trackItem = pendingTrackItem;

				if (trackItem.type.isStream())
				{
					// A stream whose uri matches lastBadUrl shows empty info at once instead of
					// fetching.
					if (isNotLastBadUrl(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						final AudioItem item = trackItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[]{trackItem.uri});
					}
					else
					{
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = trackItem;
					final AudioItem item = trackItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo info)
						{
							showTrackInfo(item, info);
						}
					};

					// Asset tracks need a file descriptor opened on this thread before the task
					// runs.
					if (trackItem.isAsset())
					{
						AssetInfoTask fileTask = new AssetInfoTask(callback);
						infoTask = fileTask;

						try
						{
							String fileName = trackItem.uri;
							// Asset tracks are opened relative to the playlist's folder inside
							// assets; for example folder "music" and uri "a.mp3" open
							// "music/a.mp3". A dialog restored before the playlist has loaded has
							// no folder.
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null
								&& ! "".equals(folderName))
							{
								// the file is within a subfolder of the assets folder

								fileName = folderName + "/" + fileName;
							}

							AssetFileDescriptor [] fileNames =
								{
									getAssets().openFd(fileName)
								};
							fileTask.execute(fileNames);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still moves on: empty info
							// is shown, posted to the main handler.
							e.printStackTrace();

							infoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null)
							{
								final AudioItem failedItem = trackItem;
								mainHandler.post(new Runnable()
								{
									public void run()
									{
										showTrackInfo(failedItem, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						infoTask = urlTask;
						urlTask.execute(new String[]{trackItem.uri});
					}
				}
			}
			else
			{
				// Restored without a pending track, for example after its fetch finished; the
				// progress dialog is removed instead of left spinning.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * False for a null url or one equal to lastBadUrl.
	 */
	private boolean isNotLastBadUrl(String url)
	{
		if (url != null && ! url.equals(lastBadUrl))
		{
			return true;
		}

		return false;
	}

	/**
	 * Validates and then delegates to SetRingtoneService. It needs mounted external storage, a
	 * loaded playlist and a valid, non-stream item, and ringtones also need telephony. The
	 * service's result comes back to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int mode)
	{
		final String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				soundTypeName(mode)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An index outside the playlist reads as no item and shows the could-not-get-item toast.
		AudioItem listItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
		if (listItem != null)
		{
			if (listItem.type.isStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					soundTypeName(mode)), Toast.LENGTH_LONG).show();
				return;
			}

			if (! hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// The item, the playlist's folder and the sound type go to the service as extras.
			Intent setRingtone = new Intent(this, SetRingtoneService.class);
			setRingtone.putExtra("com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.AUDIO_ITEM", listItem);
			setRingtone.putExtra("com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtone.putExtra("com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.RINGTONE_TYPE", mode);
			startService(setRingtone);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the toasts. Any other mode throws;
	 * the callers here pass only those three.
	 */
	private String soundTypeName(int mode)
	{
		switch (mode)
		{
			case RingtoneManager.TYPE_RINGTONE:

				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:

				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:

				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + mode);
		}
	}

	/**
	 * Track index from the launching intent; -1 means none requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True while the info dialog is meant to be showing; it is saved and restored so the dialog
	 * comes back after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts; both branches currently do
	 * nothing.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.soldeno.sabyangambus.fullalbum.offline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Installs or updates the list adapter, restores the saved scroll position, starts the cache
	 * sync and handles a pending auto-play. PlaylistManagerReceiver and the static build in
	 * onCreate call it whenever a new playlist arrives.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		// if this is not the first call to refreshAdapter(), then this adapter
		// may already be in use

		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed in as the context and as both listeners, for row clicks and
			// row context menus.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null)
			{
				a.setPlaylist(playlist);
			}
		}

		// restore the scroll position

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		// The index comes from the per-activity preferences written by savePlaybackState, with 0
		// on the first run.
		if (settings != null)
		{
			final int index = settings.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		startCacheSync();

		// Auto-play starts only when the service is stopped, or paused on another playlist, so it
		// never interrupts this list's own paused or playing track; the request is cleared either
		// way.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingPlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Checks the cache entries of the playlist once both the playlist and the cache service are
	 * there; onStop cancels the task.
	 */
	private void startCacheSync()
	{
		if (playlist != null && audioCacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * A named preference file holds the shuffle and repeat modes, while scroll position and player
	 * state go to getPreferences, which belongs to this activity alone.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.soldeno.sabyangambus.fullalbum.offline.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is parsed with valueOf, and the OFF default means a result is always found
	 * when preferences are available. The playlist, the service and finally OFF are used only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final String repeat = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeat);
		}

		// Reached only without a preferences object.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final String shuffle = prefs.getString(PREF_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, and, when a playlist exists, its player state name and
	 * current index. These are the values refreshAdapter restores.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
		{
			return;
		}

		// save the current scroll position and playlist status

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, for example with an empty list or no row fully visible, is saved as 0.
		if (index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt(PREF_LIST_INDEX, index);

				// playerState.name() needs a non-null state on the playlist.
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Key shared by savePlaybackState and refreshAdapter for the scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Refresh action item; null whenever the menu does not include it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is saved and restored across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Last title text set through setTrackTitle, which is the source for restoring and comparing
	 * the title.
	 */
	private String statusText;
	private View trackInfoView;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	int trackInfoScrollY;

	/**
	 * Background pass that reconciles every playlist row's cache entry with the files on storage
	 * and with what the service is playing. The Boolean result tells onPostExecute whether to
	 * redraw the list. It reads activity fields off the main thread and stops early once
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio321294 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Only a non-null playlist with a bound cache service is scanned; otherwise the result
			// is false.
			Playlist currentPlaylist = activity.playlist;
			boolean changes = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				String externalStorageState = Environment.getExternalStorageState();
				boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

				// A download that is only queued starts only while the network is up.
				boolean networkAvailable = NetworkUtil.isConnected();

				if (activity.audioService != null)
				{
					// sync the audio cache with the playlist and the playback state

					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (isPlayingPlaylist)
					{
						playingItem = activity.audioService.getCurrentItem();
					}
					else
					{
						playingItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int position = 0; position < count && ! isCancelled(); position ++)
					{
						AudioItem item = activity.playlist.getItem(position);
						if (item == null)
							continue;

						final String url = item.uri;

						boolean isAudioItemPlaying = false;
						if (playingItem != null
							&& item.uri != null
							&& playingItem.uri != null)
						{
							// Both uris are normalized and compared without regard to case, so
							// trivial differences in spelling still match the playing row.
							isAudioItemPlaying = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
						}

						if (activity.audioCacheService.isCached(url))
						{
							final CacheItem cacheItem = activity.audioCacheService.getItem(url);

							// A kept download whose file is gone, or whose storage is unmounted,
							// loses its kept mark. A DOWNLOADED status without the downloaded flag
							// is marked kept if the file exists, and is reset to NONE otherwise.
							if (cacheItem.downloaded)
							{
								// the downloaded file has gone missing

								if (! (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setKept(url, false);
									changes = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								if (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setKept(url, true);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}
								changes = true;
							}

							// Read from the item fetched before the updates above, so this check
							// uses the status as it was at the start of the row.
							final CacheItem.Status state = cacheItem.status;
							if (networkAvailable && state == CacheItem.Status.QUEUED)
							{
								// download has been queued. start the download.

								if (item.isRemote() && ! item.type.isStream())
								{
									activity.audioCacheService.downloadIfNeeded(item.uri);
								}
							}
							else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
								&& (! isPlayingPlaylist || ! isAudioItemPlaying))
							{
								// A row left in PLAYING or STREAMING that is no longer the playing
								// track is reset. For example, after the service moves from row 2
								// to row 3, row 2 becomes STOPPED and row 3 is set just below.
								activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
								changes = true;
							}
						}

						// The playing row mirrors the service as STREAMING, PLAYING or PAUSED.
						if (isPlayingPlaylist && isAudioItemPlaying)
						{
							// mirror the playback state of the current track

							CacheItem.Status playState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									playState = CacheItem.Status.STREAMING;
								}
								else
								{
									playState = CacheItem.Status.PLAYING;
								}
							}
							else
							{
								// A row that is neither playing nor paused keeps its status.
								if (! activity.audioService.isPaused())
								{
									continue;
								}
								playState = CacheItem.Status.PAUSED;
							}
							activity.audioCacheService.setStatus(url, playState);
							changes = true;
						}
					}
				}
				else
				{
					// the audio service isn't connected, only check the downloaded files

					int count = activity.playlist.size();
					// Same file checks as above, without any playback mirroring.
					for (int position = 0; position < count && ! isCancelled(); position ++)
					{
						AudioItem item = activity.playlist.getItem(position);
						if (item == null)
							continue;

						final String url = item.uri;

						if (! activity.audioCacheService.isCached(url))
						{
							continue;
						}

						final CacheItem cacheItem = activity.audioCacheService.getItem(url);

						// Rows that already agree with the storage continue before changes is set,
						// so only real updates trigger a redraw.
						if (cacheItem.downloaded)
						{
							if (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName))
							{
								continue;
							}
							activity.audioCacheService.setKept(url, false);
						}
						else
						{
							if (cacheItem.status != CacheItem.Status.DOWNLOADED)
							{
								continue;
							}
							if (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName))
							{
								activity.audioCacheService.setKept(url, true);
							}
							else
							{
								activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
							}
						}
						changes = true;
					}
				}
			}

			return changes;
		}

		/**
		 * Cancelled passes never redraw, and nothing happens without changes or a list.
		 */
		@Override
		protected void onPostExecute(Object o)
		{
			Boolean changes = (Boolean) o;
			if (isCancelled() == false && changes && activity.recyclerView != null)
			{
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the playback service's local broadcasts. Everything is ignored unless the service
	 * is playing this activity's playlist, so another screen's playback never touches these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (! isPlayingPlaylist())
			{
				return;
			}

			if ("com.soldeno.sabyangambus.fullalbum.offline.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.STATE");
				final int playerTypeValue = intent.getIntExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to name an AudioService.State constant.
				AudioService.State state = AudioService.State.valueOf(stateString);

				switch (state)
				{
					case Preparing:

						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:

						resetSeekBar();

						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop the old title is blanked, unless the "no track" text is already
						// showing.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							// the old song needs to go away
							setTrackTitle("");
						}
						break;

					case Playing:

						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						stopTimeBlink();
						break;

					case Paused:

						updatePlayPauseButtons(false);

						startTimeBlink();
						break;
				}
				// Every state change redraws the rows, so their markers follow the player.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if ("com.soldeno.sabyangambus.fullalbum.offline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Missing extras count as position 0.
					final int position = intent.getIntExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String time = formatTime(position);
					setCurrentTimeText(time);
				}
			}
			else if ("com.soldeno.sabyangambus.fullalbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows "no track". A non-empty text that arrives after
				// playback stopped is blanked, so a finished track's name does not linger.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// if playback has stopped, clear the old track's text

					if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null
						&& ! statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.soldeno.sabyangambus.fullalbum.offline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.soldeno.sabyangambus.fullalbum.offline.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title; a missing message leaves the title as it
				// is.
				String error = intent.getStringExtra("com.soldeno.sabyangambus.fullalbum.offline.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Builds share text in the form Title (Album, Artist, Year), skipping missing parts and
	 * leaving out the brackets when none exist, then appends a web uri. For example, title "Song",
	 * artist "Band" and year "1999" give "Song (Band, 1999)". Without a title the uri alone is
	 * used, and the result is always wrapped in the listening_to template.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				// Each present part after the first is preceded by ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							text += artist;
							if (hasYear)
							{
								text += ", " + year;
							}
						}
						else if (hasYear)
						{
							text += year;
						}
					}
					text += ")";
				}
				else
				{
					text = title;
				}

				// Only web uris are appended; assets and local files are not shared as links.
				if (item.hasWebUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// no title, fall back to the track's location
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Fills the fields onPrepareDialog shows. With no stream info only the item's title is used.
	 * With stream info the song title is added two line breaks below, and a multi-line block holds
	 * the online status and listener and bitrate figures. Artist, album and year are always
	 * emptied, so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		if (streamInfo == null || streamInfo == StreamInfo.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			// The platform line separator joins the parts.
			final String NL = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + NL + NL + streamInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(streamInfo.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + NL +
					getString(R.string.metadata_current_listeners,
						streamInfo.currentListeners, streamInfo.uniqueListeners) + NL +
					getString(R.string.metadata_peak_listeners,
						streamInfo.peakListeners) + NL +
					getString(R.string.metadata_max_listeners,
						streamInfo.maxListeners) + NL +
					getString(R.string.metadata_bitrate,
						streamInfo.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from task callbacks. The task and pending item are cleared at once; the dialog swap
	 * then runs on the main handler, which closes the progress dialog and opens the info dialog
	 * scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		infoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. The flow continues to the storage step only
	 * if writing is now allowed and a request is still pending; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// write settings permission dialog should have been returned

			if (canWriteSettings())
			{
				if (pendingRequestCode != -1
					&& pendingTrackIndex != -1)
				{
					requestSaveToStorage(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// clear the pending request codes

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
