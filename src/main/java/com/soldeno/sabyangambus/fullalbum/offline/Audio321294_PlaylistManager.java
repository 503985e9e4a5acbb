package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one Intent at a time on a single worker
 * thread. Each step's status is mirrored to SharedPreferences so other classes can poll it without
 * a reference to this service.
 */
public class Audio321294_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
     * change its state on the main thread.
     */
    volatile private Playlist.PlaylistFile playlistFile;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance for as long
     * as the process lives. It is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    volatile private Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;

    /** Current status, also stored in the shared preferences so that other classes can read it */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Use a flag to tell this service that it should stop processing */
	volatile private boolean cancelled;

	public Audio321294_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audio321294_PlaylistManager");
    }


    /**
     * Builds a LOAD request that accepts a saved file of any age.
     */
    static Intent buildLoadIntent(Context context, String pFilename) {
        // Create a new Intent to start this service
        Intent lIntent = new Intent(ACTION_LOAD, null, context, Audio321294_PlaylistManager.class);
        lIntent.putExtra(EXTRA_FILENAME, pFilename);
        // A maximum age of 0 disables the age check
        lIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return lIntent;
    }

    /**
     * Loads a playlist file.
     *
     * @param pFilePath the name of the file to read
     * @param pMaxAgeMillis the maximum age of the file, 0 or less to accept any age
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String pFilePath, long pMaxAgeMillis) {
        Playlist lLoadedPlaylist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Age is measured from when reading starts, so a slow read does not make a file
                // look older.
                long lNow = System.currentTimeMillis();
                playlistFile.read(this, pFilePath);
                if ( !playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {

                    // see how old this file is to reject it when too old
                    long lFileAge = lNow - playlistFile.timestampMillis;
                    // A negative age means the stored timestamp is ahead of the clock; it counts
                    // as stale too. Example: with a max of 86,400,000 ms, a file 90,000,000 ms old
                    // is STALE and null is returned.
                    if (pMaxAgeMillis > 0 && (lFileAge < 0 || lFileAge > pMaxAgeMillis)) {
                        // the age of this saved playlist is lower than 0 or
                        // above the maximum age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // wrap the loaded file in a Playlist
                        lLoadedPlaylist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent replaces
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(lLoadedPlaylist);

                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return lLoadedPlaylist;
    }


    static PlaylistStatus readStatus(ContextWrapper pContextWrapper) {
        PlaylistStatus lStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences lSharedPrefs = pContextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (lSharedPrefs != null
                && lSharedPrefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant,
            // so renaming a PlaylistStatus constant breaks reading older stored values.
            lStatus = PlaylistStatus.valueOf(lSharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return lStatus;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static final String ACTION_PREFIX = "com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager.";

	/**
	 * Broadcast action: notify we loaded a playlist.
	 */
	static final public String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action: notify we could not load a playlist.
	 */
	static final public String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action: notify we saved a playlist
	 */
	static final public String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action: notify we expanded a playlist
	 */
	static final public String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action: notify an error occurred in the process
	 */
	static final public String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** Intent FILENAME extra */
	static final public String EXTRA_FILENAME = "com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.FILENAME";

	/**
	 * Intent MAX_AGE_MILLISECS extra : the <i>maximum</i> age (in milliseconds)
	 * above which the playlist file is considered too old
	 */
	static final public String EXTRA_MAX_AGE_MILLISECS = "com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Intent STATUS extra */
	static final public String EXTRA_STATUS = "com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.STATUS";

	/** Intent PLAYLIST_ID extra */
	static final public String EXTRA_PLAYLIST_ID = "com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.PLAYLIST_ID";

	/** Intent FILES_RES_ID extra */
	static final public String EXTRA_FILES_RES_ID = "com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.FILES_RES_ID";

	/** Intent DESCRIPTIONS_RES_ID extra */
	static final public String EXTRA_DESCRIPTIONS_RES_ID = "com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Intent TRACK_TYPES_RES_ID extra */
	static final public String EXTRA_TRACK_TYPES_RES_ID = "com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Intent TITLES_RES_ID extra */
	static final public String EXTRA_TITLES_RES_ID = "com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.TITLES_RES_ID";

	/** Intent SAVE_AFTER_EXPANDING extra */
	static final public String EXTRA_SAVE_AFTER_EXPANDING = "com.soldeno.sabyangambus.fullalbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Action CANCEL : asks to cancel saving or expanding a playlist.
	 */
	static final public String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Action LOAD : asks to load a playlist.
	 * <br/>
	 * This action is meant to be received by that service itself.
	 */
	static final public String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action EXPAND : asks to expand the current playlist
	 * <br/>
	 * This action is meant to be received by that service itself.
	 */
	static final public String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action SAVE : asks to save the current playlist (may be either the last loaded one or the last expanded one).
	 * <br/>
	 * This action is meant to be received by that service itself.
	 */
	static final public String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static private final String SHARED_PREFS = "com.soldeno.sabyangambus.fullalbum.offline.Audio321294.PlaylistManager";

    static private final String PREF_STATUS = "STATUS";


	/**
	 * Lets other classes set the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist pPlaylist) {
        currentPlaylist = pPlaylist;
    }

	/**
	 * Save a playlist
	 */
	private void savePlaylist(Playlist pPlaylistToSave, String pFilename) {
		boolean lValid = true;

		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if ((pPlaylistToSave == null || pFilename == null || "".equals(pFilename))) {
			lValid = false;
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFilename, null);
		}

		if (lValid) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pPlaylistToSave);
			if (this.playlistFile == null) {
				return;
			}

			try {
				playlistFile.state = Playlist.PlaylistFile.FileState.IN_PROGRESS;

				DataOutputStream lStream = null;
				// Stays true until write() returns, so FAILED marks only failures while opening or
				// writing.
				boolean lInterrupted = true;

				try {
					// MODE_PRIVATE replaces any existing file of that name in the app's private
					// storage.
					lStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(pFilename, Context.MODE_PRIVATE)));
					playlistFile.write(lStream);

					playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETED;
					lInterrupted = false;
				} catch (IOException e) {
					if (lInterrupted) {
						playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
					}
					throw e;
				} finally {
					// * flush() pushes out the final bytes of your file by
					// calling the flush() method of OutputStream.
					// * close() closes that same stream.
					try {
						// An IOException from flush() or close() reaches the outer catch and is
						// reported as ERROR_SAVING. Per Java rules, an exception thrown here
						// replaces one already propagating from the try block.
						if (lStream != null) {
							try {
								lStream.flush();
							} finally {
								lStream.close();
							}
						}
					} catch (IOException exc) {
						// Make sure the exception is rethrown
						throw exc;
					}
				}

				// Eventually notify that the playlist has been saved
				setStatus(PlaylistStatus.SAVED);
                // Sent only after the stream is closed, so the file is complete when receivers see
                // SAVED.
                Intent lIntent = new Intent();
                lIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                lIntent.putExtra(EXTRA_FILENAME, pFilename);
                broadcaster.sendBroadcast(lIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pFilename, null);
			}
		}
	}

    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;

        // store in prefs to allow read by other classes
        SharedPreferences lSharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (lSharedPrefs != null) {
            SharedPreferences.Editor lEditor = lSharedPrefs.edit();
            if (lEditor != null) {
                // Stored by name(); readStatus parses it back with valueOf, so the two must stay
                // matched.
                lEditor.putString(PREF_STATUS, pStatus.name());
                // commit() writes synchronously, so the new status is visible to readers as soon
                // as this returns.
                lEditor.commit();
            }
        }
    }

	/**
	 * Broadcasts an error along with the current status.
	 *
	 * @param pFilename the file name, may be null
	 * @param pPlaylistId the playlist id, may be null
	 */
	private void broadcastError(String pFilename, String pPlaylistId) {
		// notify there was an error
		Intent lIntent = new Intent();
		lIntent.setAction(BROADCAST_ERROR);
		lIntent.addCategory(Intent.CATEGORY_DEFAULT);
		lIntent.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null) {
			lIntent.putExtra(EXTRA_FILENAME, pFilename);
		}
		if (pPlaylistId != null) {
			lIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		}
		broadcaster.sendBroadcast(lIntent);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper pContextWrapper) {
        return (readStatus(pContextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper pContextWrapper) {
        PlaylistStatus lStatus = readStatus(pContextWrapper);
        // EXPANDING also counts as loading.
        return ( (lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper pContextWrapper) {
        PlaylistStatus lStatus = readStatus(pContextWrapper);
        return ( (lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING) );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any Intent is handled, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
		// stopped prematurely
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.state == Playlist.PlaylistFile.FileState.NEW || playlistFile.state == Playlist.PlaylistFile.FileState.IN_PROGRESS)) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.NEW || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.IN_PROGRESS)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
    }


    @Override
    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else.
     */
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            final String action = pIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
                // extract the maximum age of the file
                long lMaxAgeMillis = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000L);

                if (lFilename != null && !"".equals(lFilename)) {
                    Playlist lLoadedPlaylist = loadPlaylist(lFilename, lMaxAgeMillis);
                    // A load counts as cancelled if the service flag, the file being read or the
                    // last expander reports cancellation.
                    if (!cancelled
                            && (playlistFile == null || ! playlistFile.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // eventually notify that the playlist has been loaded
                        if (lLoadedPlaylist != null) {
                            if (lLoadedPlaylist != null) {
                                // notify the playlist has been loaded
                                Intent lIntent = new Intent();
                                lIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                lIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before broadcasting, so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = lLoadedPlaylist;
                                lIntent.putExtra(EXTRA_FILENAME, lFilename);
                                lIntent.putExtra(EXTRA_PLAYLIST_ID, lLoadedPlaylist.id);
                                broadcaster.sendBroadcast(lIntent);
                            }
                        } else {
                            // notify the playlist could not be loaded if the error occurred silently
                            Intent lIntent = new Intent();
                            lIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set during loading, e.g. STALE or NOT_FOUND.
                            lIntent.putExtra(EXTRA_STATUS, status.name());
                            lIntent.putExtra(EXTRA_FILENAME, lFilename);
                            broadcaster.sendBroadcast(lIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(lFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lFilename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String lPlaylistId = null;
                if (currentPlaylist != null) {
                    lPlaylistId = currentPlaylist.id;
                }

                // nothing to expand
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String lFilename = null;
                Resources lRes = null;
                String[] lFiles = null;
                String[] lTitles = null;
                String[] lDescriptions = null;
                String[] lTrackTypes = null;

                Playlist lExpandedPlaylist = null;

                // extract the arguments required to see which files should be expanded
                int lFilesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int lTitlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int lDescriptionResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int lTrackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean lSaveAfterExpanding = (! "".equals(lFilename)) && pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    if (currentPlaylist == null) {
                        lExpandedPlaylist = null;
                    } else {
                        lRes = getResources();
                        if (lRes != null) {

                            // expand the current playlist
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                lFiles = lRes.getStringArray(lFilesResId);
                                lTitles = lRes.getStringArray(lTitlesResId);
                                lDescriptions = lRes.getStringArray(lDescriptionResId);
                                lTrackTypes = lRes.getStringArray(lTrackTypesResId);

                                // The expander starts from the current playlist's arrays, assigned
                                // by reference here, and addTracks receives the resource arrays.
                                playlistExpander.tracks = currentPlaylist.tracks;
                                playlistExpander.titles = currentPlaylist.titles;
                                playlistExpander.descriptions = currentPlaylist.descriptions;
                                playlistExpander.trackTypes = currentPlaylist.trackTypes;

                                lExpandedPlaylist = playlistExpander.addTracks(lFiles, lTitles, lDescriptions, lTrackTypes).build();

                            }
                        }

                    }
                }
                if (playlistExpander == null || !playlistExpander.isCancelled()) {
                    if (lExpandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(lExpandedPlaylist);

                        if (lExpandedPlaylist != null) {
                            // notify the playlist has been extended
                            Intent lIntent = new Intent();
                            lIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            lIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = lExpandedPlaylist;
                            lIntent.putExtra(EXTRA_PLAYLIST_ID, lExpandedPlaylist.id);
                            broadcaster.sendBroadcast(lIntent);
                        }
                        // Runs after the EXPANDED broadcast. savePlaylist moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (lSaveAfterExpanding) {
                            // save the expanded playlist
                            savePlaylist(lExpandedPlaylist, lFilename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist was last loaded or expanded.
                savePlaylist(currentPlaylist, pIntent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // see onStartCommand() : nothing to do here
            }

        }
    }

	/**
	 * Override of onStartCommand to allow to cancel the saving or expanding
	 * process
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handled here, on the main thread, because onHandleIntent takes Intents one at a time;
		// there a CANCEL would wait behind the very job it should stop.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stop the currently launched service
			stopSelf();
		}
		// The CANCEL Intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
