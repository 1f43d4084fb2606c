/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * step both as a status persisted in private shared preferences and as local broadcasts.
 * onHandleIntent dispatches on the intent action: LOAD reads a file through a PlaylistLoader and
 * checks its age, EXPAND builds a fuller playlist from the loaded one plus four string-array
 * resources, and SAVE writes a playlist back through a loader. The static loadedPlaylist links
 * these steps, because EXPAND and SAVE only work on what a LOAD, an EXPAND or setLoadedPlaylist
 * left there. CANCEL is handled in onStartCommand on the main thread, which flags the in-flight
 * loader or expander. The static readers query status without binding to the service.
 */
package com.GalreNia;

import static com.GalreNia.PlaylistStatus.*;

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
 * As an IntentService, queued intents run one at a time in arrival order on a single worker
 * thread, so LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audio628218_PlaylistManager extends IntentService {

    // Broadcast actions
    public static String getActionPrefix()
        { return "com.GalreNia.Audio628218.PlaylistManager."; }

    private static final String EXTRA_PREFIX =
        "com.GalreNia.PlaylistManager.extra";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_MANAGER_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extra keys
    public static final String EXTRA_KEY_PLAYLIST_ID      = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String EXTRA_KEY_FILENAME         = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_KEY_FILES_RES_ID =
        EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_KEY_TITLES_RES_ID =
        EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_KEY_STATUS           = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    // Status Keys
    private static final String STATUS_PREFIX =
        "com.GalreNia.Audio628218.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // Intent actions handled by this service
    public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * A LOAD intent built without this factory gets the one-day default age limit in
     * onHandleIntent, so putting 0 here turns the freshness check off.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628218_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        // Do not enforce freshness check of the file if the value passed is 0.
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * The loader and expander in current use, kept in fields so that onStartCommand and onDestroy
     * on the main thread can mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this flag once set, so later intents handled by the same instance also report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio628218_PlaylistManager()
        { super("Audio628218_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel must act here because a CANCEL intent queued for onHandleIntent would only run
        // after the current work had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        // The CANCEL intent is still queued, where onHandleIntent's CANCEL branch does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless the status is
        // SAVING, so a loader used for saving is left alone.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS,
                    86400000L);

                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading, so a cancel during the load reports CANCELLED_LOADING
                // even when a playlist came back, and AudioService.onPlaylistLoaded may already
                // have been called.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The not-loaded broadcast carries the status set in loadPlaylist: STALE,
                // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed without
                // throwing.
                if (playlist != null)
                    broadcastPlaylistLoaded(playlist, filename);
                else
                    broadcastPlaylistNotLoaded(filename);

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(EXPANDING);

                String playlistId = null;

                // EXPAND needs a playlist already present from a LOAD, an earlier EXPAND or
                // setLoadedPlaylist.
                Playlist unexpanded = loadedPlaylist;
                if (unexpanded == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = unexpanded.id;
                }

                // Missing extras default to resource id 0, and Resources.getStringArray throws
                // Resources.NotFoundException for id 0, so callers must supply all four ids.
                int filesResId  = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                int descsResId  = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                int types       = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);

                // Only an empty filename turns saving off here; a null filename still passes, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expansion starts so a CANCEL arriving
                        // meanwhile can reach it.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                        if (expander != null) {
                            String[] files  = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs  = res.getStringArray(descsResId);
                            String[] kinds  = res.getStringArray(types);

                            expander.author = unexpanded.author;
                            expander.artwork = unexpanded.artwork;
                            expander.description = unexpanded.description;
                            expander.category = unexpanded.category;
                            // The four arrays go to expand in a fixed order: files, titles,
                            // descriptions, track types.
                            expanded = expander.expand(files, titles, descs, kinds).build();
                        }
                    }
                }

                // Catches a cancel that reached the expander while expand was running.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(EXPANDED);
                    // AudioService is given the expanded playlist. This happens before the
                    // broadcast.
                    AudioService.onPlaylistExpanded(expanded);
                }

                // broadcastPlaylistExpanded also replaces loadedPlaylist with the expanded
                // playlist, so the save that follows and any later SAVE write the expanded
                // version.
                if (expanded != null)
                    broadcastPlaylistExpanded(expanded, filename);
                if (saveAfter)
                    savePlaylist(expanded, filename);
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(SAVING);

                // Saves whatever loadedPlaylist holds at this moment, which may be the loaded or
                // the expanded playlist.
                savePlaylist(loadedPlaylist,
                    intent.getStringExtra(EXTRA_KEY_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelled must have been set when intent was received
                // this is here for completeness of the structure
            }
        }

    }

    /**
     * Wraps the playlist in a fresh PlaylistLoader and saves through it; an IOException ends as
     * ERROR_SAVING plus an error broadcast instead of being propagated.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; in every other case it returns null, with the status saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try {
            // The time is taken before loading, so the time the load takes is not counted in the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                long ageMillis = now - loader.timestamp;

                // With maxAge 86,400,000, a file timestamped 90,000,000 ms ago is stale and null
                // is returned. A timestamp in the future gives a negative age and is also stale. A
                // maxAge of 0 skips this check.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(FRESH);
                // AudioService receives the playlist here, before onHandleIntent broadcasts the
                // load.
                AudioService.onPlaylistLoaded(playlist);
            }

        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Keeps the field, which the broadcasts read, and the persisted copy, which the static readers
     * read, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences statusStore = this.getSharedPreferences(STATUS_PREFIX, Context.MODE_PRIVATE);
        if (statusStore == null) return;

        SharedPreferences.Editor editor = statusStore.edit();
        if (editor == null) return;

        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call elsewhere sees the new value once this
        // returns.
        editor.commit();

    }

    /**
     * Gives UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;

        SharedPreferences statusStore = contextWrapper.getSharedPreferences(STATUS_PREFIX, Context.MODE_PRIVATE);
        if (statusStore != null && statusStore.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(statusStore.getString(KEY_STATUS, UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
        { return readStatus(contextWrapper) == EXPANDING; }

    /**
     * Reads the persisted status once and compares that single value against LOADING and
     * EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Reads the persisted status once and compares that single value against SAVING and EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Lets other components provide the playlist that a later EXPAND or SAVE will use without
     * running LOAD first.
     */
    static void setLoadedPlaylist(Playlist playlist)
        { loadedPlaylist = playlist; }

    static Playlist getLoadedPlaylist()
        { return loadedPlaylist; }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers that call getLoadedPlaylist see the new playlist.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        intent.putExtra(EXTRA_KEY_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status field, which is why every caller sets the status
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_KEY_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }
}
