/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. A LOAD
 * reads a named file into a playlist and makes it the process-wide current playlist. An EXPAND
 * builds a new playlist from that current one plus four string-array resources and can then save
 * it. A SAVE writes the current playlist to a named file, so a LOAD or setCurrentPlaylist must
 * come before EXPAND or SAVE. Each outcome is recorded as a PlaylistStatus both in a field and in
 * SharedPreferences, which the static isLoading, isBusy and isExpanding queries read without a
 * service instance, while CANCEL is acted on in onStartCommand on the main thread.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and broadcasts the
 * results.
 */
public class Audio628236_PlaylistManager extends IntentService {

    /**
     * The four actions pick the branch in onHandleIntent; CANCEL takes effect earlier in
     * onStartCommand, since its onHandleIntent branch does nothing.
     */
    public static final String ACTION_LOAD = "com.GalreNia.Audio628236.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.GalreNia.Audio628236.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.GalreNia.Audio628236.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.GalreNia.Audio628236.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; NOT_LOADED and ERROR carry EXTRA_STATUS with the status name at the
     * time of sending.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.GalreNia.Audio628236.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are shared by request intents and outcome broadcasts; the four *_RES_ID extras
     * hold string-array resource ids read only by EXPAND.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";

    /**
     * SharedPreferences file where setStatus persists the status under Keys.STATUS.
     */
    private static final String PREFS_NAME = "com.GalreNia.Audio628236.PlaylistManager";
    /**
     * Static, so it outlives each service instance: a playlist set by one LOAD or EXPAND stays
     * available to later EXPAND and SAVE intents and to getCurrentPlaylist callers until replaced.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; its persisted copy is what readStatus sees.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced at the start of each load, save or expand, and cancelled from the main thread by
     * onStartCommand and onDestroy while the worker thread may be using them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL in onStartCommand on the main thread; LOAD checks it after loading and
     * EXPAND before expanding.
     */
    private volatile boolean cancelRequested;

    public Audio628236_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio628236_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without the extra gets the 24-hour default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent result = new Intent(Audio628236_PlaylistManager.ACTION_LOAD, null, packageContext, Audio628236_PlaylistManager.class);
        result.putExtra(Audio628236_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio628236_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the loader was not cancelled, did not fail and the file
     * passes the age test, otherwise null. On success it sets FRESH and notifies AudioService; a
     * cancelled or failed load leaves the status as the caller set it, and a missing file or other
     * IOException sets NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
            try {
                /*
                 * If a max age has been specified then do not load a playlist
                 * that is older than the specified max age.
                 */
                long timeNow = System.currentTimeMillis();
                // The time is taken before loading, so age is measured against when the request
                // started, not when reading ended.
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // Example: with maxAge 86,400,000 (one day) and a file stamped 90,000,000
                        // ms before timeNow, the age exceeds the limit, so STALE is set and null
                        // returned; a stamp later than timeNow gives a negative age, also STALE; a
                        // maxAge of 0 or less skips both tests.
                        long playlistAge = timeNow - playlistLoader.timestamp;
                        if (maxAgeMilisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the caller broadcasts LOADED and
                            // replaces the current playlist.
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it is tested first; a
                // missing file sets NOT_FOUND without printing a stack trace.
                if (e instanceof FileNotFoundException)
                    setStatus(PlaylistStatus.NOT_FOUND);
                else {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        return result;

    }

    /**
     * Reads the persisted status rather than a service field, so it works from any component with
     * a ContextWrapper and reflects the last setStatus even after the service stops. Returns
     * UNKNOWN when nothing was stored; setStatus stores name(), which valueOf turns back into the
     * same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Keys.STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(Keys.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }
	
	/**
	 * Needs a non-null playlist and a non-empty filename, otherwise nothing is written and
	 * ERROR_SAVING is set and broadcast with whatever filename was given. A successful save sets
	 * SAVED and sends PLAYLIST_SAVED; an IOException sets ERROR_SAVING and sends ERROR.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist does the writing; keeping it in the field lets
			// onStartCommand and onDestroy reach it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
	}

    /**
     * Keeps the field and the preference in step; broadcasts read status afterwards to fill
     * EXTRA_STATUS, so this must run before them.
     */
    private void setStatus(final PlaylistStatus statusValue) {
        status = statusValue;
        saveStatusPref(Keys.STATUS, status);
    }

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * this returns; it is reached only from the handlers on the worker thread.
     */
    private void saveStatusPref(final String key, final PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * A null filename or playlist id is left out of the intent; EXTRA_STATUS tells receivers which
     * failure or cancellation happened, so setStatus must be called first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Does the manager currently expand the playlist?
     */

    static boolean isExpanding(ContextWrapper context) {
        boolean result = (readStatus(context) == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Does the manager currently load or expand the playlist?
     */

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
    }

    /**
     * Does the manager currently save or expand the playlist?
     */
    static boolean isBusy(ContextWrapper context) {
        // Like the other two queries, it reads the persisted value, so the last status written
        // still counts after the service has stopped.
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any handler, since every broadcast method uses this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is marked cancelled only when the
        // status is not SAVING, while the expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // LOAD queued before an EXPAND or SAVE has set the current playlist by the time they run.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86,400,000 ms (24 × 60 × 60 × 1000,
                // one day).
                long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
                    // Any cancellation, by flag, loader or expander, wins over the load result:
                    // the playlist is dropped, CANCELLED_LOADING is set and an ERROR broadcast is
                    // sent.
                    if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                //// broadcast the completion of this class
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null result covers stale, missing, failed and errored loads;
                            // EXTRA_STATUS, as set by loadPlaylist or still LOADING, tells them
                            // apart.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources resources = null;
                resources = getResources();

                // Expansion starts from the static current playlist; without one the final else
                // branch reports ERROR_EXPANDING with neither filename nor id.
                Playlist basePlaylist = getCurrentPlaylist();

                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    // Each id defaults to 0, and Resources.getStringArray(0) throws
                    // Resources.NotFoundException, so an EXPAND intent must carry all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename that is not empty.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL already received skips expansion entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null && resources != null) {
                        // The new playlist keeps the base playlist's id and name, and the next
                        // lines copy its description, author, category and artwork.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (playlistExpander != null) {
                            final String files[] = resources.getStringArray(filesResId);
                            final String titles[] = resources.getStringArray(titlesResId);
                            final String descriptions[] = resources.getStringArray(descriptionsResId);
                            final String trackTypes[] = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.category = basePlaylist.category;
                            playlistExpander.artwork = basePlaylist.artwork;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrived while expand ran is checked before the result is used,
                    // so a built playlist is discarded rather than made current.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (playlist != null) {
                            // Order here is status EXPANDED, AudioService notified, current
                            // playlist replaced, broadcast sent, then the optional save, whose own
                            // status (SAVED or ERROR_SAVING) replaces EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, which becomes current just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                //// broadcast the completion of this class
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else {
                            // A null result from expansion sets ERROR_EXPANDING.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then the final status; with no current
                // playlist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel the load, expand or save if saving then wait until save finishes
     * before cancelling.
     */

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            // Called on the main thread for every startService before the intent is queued, so a
            // CANCEL reaches the flag, loader and expander while the worker may still be busy with
            // an earlier intent.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() stops the service, and onDestroy then cancels whatever loader or
                // expander is still active.
                stopSelf();
            }
        }
        // The superclass queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Preference keys; STATUS holds a PlaylistStatus name written by saveStatusPref.
     */
    static class Keys {
        static final String STATUS = "STATUS";

    }

}
