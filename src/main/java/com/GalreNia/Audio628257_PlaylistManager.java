/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: load goes through loadPlaylist, expand builds a new playlist from four resource string
 * arrays with a PlaylistExpander, and save goes through savePlaylist. Every status change passes
 * through setStatus, which keeps it in a field and in shared preferences, so the static helpers
 * can query progress from other components. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and expand and save read it, so expand needs a prior load
 * or setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread and set
 * volatile flags that the worker checks.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages loading, expanding and saving playlists. The requested operations are
 * performed asynchronously in a worker thread. Broadcast messages are used to notify
 * the sender of the progress and results.
 */
public class Audio628257_PlaylistManager extends IntentService {
    /**
     * Incoming intent actions are this root plus a suffix, and getPrefix exposes the root.
     */
    private static final String INTENT_ACTION_ROOT = "com.GalreNia.Audio628257.PlaylistManager.";
    private static final String BROADCAST_ACTION_ROOT = "com.GalreNia.Audio628257.PlaylistManager.broadcast.";
    private static final String PREF_ROOT = "com.GalreNia.Audio628257.PlaylistManager";

	/**
	 * setStatus stores the status name under this key in the PREF_ROOT preferences file, and
	 * readStatus reads the same key.
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String INTENT_ACTION_LOAD = INTENT_ACTION_ROOT + "action.LOAD";
	private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_ROOT + "action.EXPAND";
    private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_ROOT + "action.CANCEL";
    private static final String INTENT_ACTION_SAVE = INTENT_ACTION_ROOT + "action.SAVE";

    /**
     * Actions of the local broadcasts sent by this service, each with CATEGORY_DEFAULT added; the
     * ERROR and NOT_LOADED broadcasts also carry EXTRA_STATUS.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_ROOT + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_ROOT + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_ROOT + "PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_ROOT + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = BROADCAST_ACTION_ROOT + "ERROR";

    public static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";
    /**
     * Value is in milliseconds; zero or less turns off the staleness check in loadPlaylist, and
     * when the extra is absent one day is used.
     */
    public static final String EXTRA_MAX_AGE = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist, and it outlives a single service instance.
     */
    private static Playlist currentPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so that cancel and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio628257_PlaylistManager() {
		super("Audio628257_PlaylistManager");
	}

    /**
     * Returns the prefix shared by the intent actions of this service.
     */
    public static String getPrefix(){
        return INTENT_ACTION_ROOT;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filePrefix) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio628257_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePrefix);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the status from preferences
        SharedPreferences preferences = context.getSharedPreferences(PREF_ROOT, MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service instance and report the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio628257_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // Broadcasts from onHandleIntent depend on this manager, which is set here because
        // onCreate runs before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when no save is in progress, while a running or
		// pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Maximum age of the stored playlist
                long loadTimeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

				// A null or empty filename skips loading and sets ERROR_LOADING, followed by an
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, loadTimeMillis);

					// Results are reported only if neither the service, the loader nor the
					// expander was cancelled; otherwise the code falls through to
					// CANCELLED_LOADING and an error broadcast.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
						} else {
                            // When nothing was cancelled but no playlist came back, EXTRA_STATUS
                            // carries the status set by loadPlaylist; for example, a file saved
                            // two days ago under the one-day default gives STALE.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
						}

						// Returning here skips the error broadcast at the end of the load branch.
						return;
					}

					setStatus(PlaylistStatus.CANCELLED_LOADING);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

                broadcastError(filename, null );

			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
                Playlist expandedPlaylist = null;
				// A local copy keeps one playlist in use for the whole expansion even if
				// setCurrentPlaylist replaces the static field meanwhile.
				Playlist currentPlaylist = Audio628257_PlaylistManager.currentPlaylist;
                String playlistId = null;

				if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Every resource id must be supplied, because 0 is never a valid resource id
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion also needs a filename; savePlaylist reports
                    // ERROR_SAVING for a null one.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Copy the settings of the current playlist.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlistExpander.author = currentPlaylist.author;
								playlistExpander.category = currentPlaylist.category;

								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}

                    // A cancel that arrives during expand takes precedence over any playlist
                    // already built, and that playlist is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast is
						// sent and before the static field is replaced.
						AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedPlaylist = playlist;
                            Audio628257_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }

						// The save runs after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
						if (save) {
							savePlaylist(playlist, filename);
						}

                        return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// that follows carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				}

                broadcastError( null, null);

			} else if (INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and handles a null playlist or filename by
				// reporting ERROR_SAVING.
				savePlaylist(Audio628257_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would see it only after the running job; the intent is still queued
			// by super but matches no branch there.
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which repeats the cancellation for a loader or
				// expander that is still active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

    private Playlist loadPlaylist(String filename, long loadTimeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // request started.
                long currentTime = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed() ) {
                    long oldTime = currentTime - playlistFile.timestamp;

                    // A negative age means the timestamp is in the future and is treated as stale;
                    // with a max age of 86400000 and a timestamp 90000000 ms old, the status
                    // becomes STALE and null is returned.
                    if (loadTimeMillis > 0L && (oldTime < 0L || oldTime > loadTimeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // When the loader is cancelled or has failed, neither branch runs, so null
                        // is returned and the status stays as it was, which is LOADING for a load.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * EXTRA_STATUS is always added, while the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId ){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if( filename != null )
            intent.putExtra(EXTRA_FILENAME, filename);
        if( playlistId != null )
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a successful save returns early; null or empty arguments and an IOException both fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The wrapping loader is stored in playlistFile, but onDestroy leaves it alone while
            // the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader( playlist );

            if( playlistFile == null )
                return ;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null );
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The field serves broadcasts from this instance, and the persisted copy serves readStatus
     * callers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_ROOT, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns, and blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
}
