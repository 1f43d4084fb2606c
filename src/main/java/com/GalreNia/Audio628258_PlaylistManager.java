/*
 * Runs playlist load, expand and save jobs in the background, one queued intent at a time, and
 * reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader, checks
 * how old it is, and stores the result in the static current playlist. An expand builds a larger
 * playlist from four string-array resources, copying the current playlist's details, and can then
 * save it. Each status change is also written to shared preferences, so the static helpers can
 * check progress from any context. A CANCEL intent is handled on arrival, outside the queue, by
 * flagging the running loader or expander.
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

public class Audio628258_PlaylistManager extends IntentService {

    /**
     * Static so that playlists loaded or expanded here stay readable through getCurrentPlaylist
     * after the service instance stops, and EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these objects on the main
     * thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistFile;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for every intent this instance
     * handles after the cancel.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, kept in step with the persisted value by setStatus; error
     * and not-loaded broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.GalreNia.Audio628258.PlaylistManager";

    public Audio628258_PlaylistManager()
    {
        super("Audio628258_PlaylistManager");
    }

    // A max age of zero disables the staleness check when loading.
    static Intent createLoadIntent(Context context, String filename)
    {
        // The filename extra carries no max age of its own, so the zero written next overrides the
        // one-day default that onHandleIntent would otherwise apply.
        Intent intent = new Intent("com.GalreNia.Audio628258.PlaylistManager.action.LOAD", null, context, Audio628258_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the load finishes, is not cancelled, has not failed and is
     * fresh enough; every other path returns null, and the caller tells the cases apart by the
     * status set here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistLoader();

        if (this.playlistFile != null) {
            try {
                // The current time is read before the load starts, so the time spent reading the
                // file does not count toward the file's age.
                long now = System.currentTimeMillis();

                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled())
                    if (!this.playlistFile.hasFailed()) {
                    // Example: with the one-day default of 86400000 ms, a file stamped 30 hours
                    // ago has an age of 108000000 ms and is STALE; a timestamp in the future makes
                    // the age negative, which is also STALE.
                    long age = now - this.playlistFile.timestamp;
                    // With a positive max age, files that are too old or dated in the future are stale.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent
                        // stores it as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // Not-found is caught before the general IOException, so a missing file gets its
                // own status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it also works from components that hold no
     * reference to this service, and it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // The stored name is turned back into an enum with valueOf, which throws
            // IllegalArgumentException if the string is not a constant of PlaylistStatus.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gives the preference file name plus a trailing dot, for example
     * "com.GalreNia.Audio628258.PlaylistManager.".
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or if the write throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            this.playlistFile = new Playlist.PlaylistLoader(playlist);

            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The early return skips the shared error path below, so a successful save sends
                // only PLAYLIST_SAVED.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted preference never
     * disagree after the call returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent bi = new Intent();
        bi.setAction("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bi.addCategory("android.intent.category.DEFAULT");
        bi.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(bi);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, newStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field at send time, so callers set the error status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bi = new Intent();
        bi.setAction("com.GalreNia.Audio628258.PlaylistManager.broadcast.ERROR");
        bi.addCategory("android.intent.category.DEFAULT");
        bi.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            bi.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bi.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(bi);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the instance field, so they reflect only the
     * latest state written by setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = readStatus(context);

        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
        {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = readStatus(context);

        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
        {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left alone, so a service shutdown does not
        // mark an ongoing write as cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null) {
                if ((this.playlistFile.isLoading()) || (this.playlistFile.isSaving())) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent, or one with an unknown action, falls through with no status change and no
        // broadcast.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.GalreNia.Audio628258.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
                // Without the extra the default max age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after the load returns, so a CANCEL that arrived during
                // the load wins over a playlist that was read anyway.
                if ((this.cancelled)
                        || ((this.playlistFile != null) && (this.playlistFile.isCancelled()))
                        || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent bi = new Intent();
                        bi.setAction("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_LOADED");

                        bi.addCategory("android.intent.category.DEFAULT");

                        // The loaded playlist becomes current only here, after the cancellation
                        // check, so a cancelled load never replaces the current playlist.
                        currentPlaylist = playlist;

                        bi.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
                        bi.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        this.broadcastManager.sendBroadcast(bi);
                    }
                } else {
                    // Covers NOT_FOUND, STALE, ERROR_LOADING and a loader that failed without an
                    // exception; the last case leaves the status at LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");

                    notLoadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);

                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.GalreNia.Audio628258.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current playlist, so a LOAD must have completed
                // earlier in this process for EXPAND to succeed.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four resource ids default to 0, so the caller must supply each one for
                // getStringArray to find its array.
                int filesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty; a missing filename still passes this check and then ends in ERROR_SAVING
                // inside savePlaylist.
                if (("".equals(filename)) || (!intent.getBooleanExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                } else {
                    save = true;
                }

                if (!this.cancelled)
                {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and name directly, and the remaining
                            // details of the source playlist are copied onto it before the build.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.artwork = playlist.artwork;
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.author = playlist.author;

                                // The four parallel arrays are handed to expand in this fixed
                                // order, and build produces the new playlist object.
                                newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // Expander cancellation is checked before the result, so a playlist built during a
                // cancel is dropped and current keeps the old playlist.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                    if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent bi = new Intent();
                        bi.setAction("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                        bi.addCategory("android.intent.category.DEFAULT");

                        // The expanded playlist replaces the current one before the broadcast goes
                        // out, so receivers that call getCurrentPlaylist see it.
                        currentPlaylist = newPlaylist;

                        bi.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                        this.broadcastManager.sendBroadcast(bi);
                    }

                    // When saving follows, the status goes from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING, and a separate save broadcast follows the expanded
                    // one.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                        return;
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if ("com.GalreNia.Audio628258.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");

                // Saves the current playlist; if no load or expand has set one, savePlaylist gets
                // null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.GalreNia.Audio628258.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // would handle the CANCEL only after the running job finished.
        if ((intent != null)
                && ("com.GalreNia.Audio628258.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;

            if (this.playlistFile != null) {
                // Setting the loader state directly lets load and the checks in onHandleIntent see
                // the cancel through isCancelled.
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // Asks the service to stop, and onDestroy then cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
