/*
 * Runs playlist loading, expanding and saving as queued background work, reporting each outcome
 * through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE actions to
 * loadPlaylist, the PlaylistExpander and savePlaylist, while onStartCommand handles CANCEL right
 * away by flagging the running loader and expander. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as isLoading can query
 * progress from other components. The static loadedPlaylist holds the result of the last
 * successful LOAD or EXPAND, and EXPAND and SAVE act on it.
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

public class Audio628219_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, SAVE and
     * EXPAND read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the active load or save from
     * another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio628219_PlaylistManager() {
        super("Audio628219_PlaylistManager");
    }

    /**
     * Sends a max age of 0, and loadPlaylist only checks age when the max age is positive, so
     * loads started here accept a playlist of any age instead of the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.GalreNia.Audio628219.PlaylistManager.action.LOAD", null,
                context, Audio628219_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader ends cancelled
     * or failed. The status records which case applied, except for cancelled or failed, which leave the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist loaded = null;
        // Stored in the field before load starts, so a CANCEL arriving mid-load can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the time before loading began. For example, timestamp
                    // 1,000 and a start of 4,000 give 3,000 ms. A negative age means the stored
                    // time lies in the future.
                    long loadingAge = timeBeforeLoading - loader.timestamp;
                    // a positive max age rejects playlists that are too old or dated in the future
                    if (maxAgeInMillis > 0 && (loadingAge < 0 || loadingAge > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored. valueOf needs the stored string to match
     * a constant name exactly, which saveStatus keeps by writing newStatus.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.GalreNia.Audio628219.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getKeyPrefix() {
        return "com.GalreNia.Audio628219.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, so callers treat an expansion like an ongoing load.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast, just like an IOException during the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL targets this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field used by broadcasts and the stored copy used by readStatus, in
     * that order.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(
                "com.GalreNia.Audio628219.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEd = preferences.edit();
            if (prefEd != null) {
                prefEd.putString(key, newStatus.name());
                // commit writes synchronously, so the status is on disk before the next step runs
                // and readStatus in another component sees it.
                prefEd.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader alone while saving, so only a load in progress is marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, which handles one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.GalreNia.Audio628219.PlaylistManager.action.LOAD".equals(action)) {
                // Set before validating the filename, so readers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeInMillis = intent.getLongExtra(
                        "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or missing filename ends with ERROR_LOADING and an error broadcast
                // without touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast rather than
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader ended failed without
                        // throwing.
                        broadcast.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so a receiver that calls
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = loaded;
                            broadcast.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID",
                                    loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.GalreNia.Audio628219.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if the
                // static field changes.
                Playlist current = loadedPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = current.id;
                    Playlist expanded = null;
                    // Each resource id defaults to 0 when the extra is absent; the four ids name
                    // string arrays that are handed to the expander together.
                    int filesResId = intent.getIntExtra(
                            "com.GalreNia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // still passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before expansion began ends here with
                    // CANCELLED_EXPANDING, carrying the playlist id so receivers know which
                    // playlist it concerned.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // Copies the metadata not passed to the constructor, so the
                                // expanded playlist keeps the description, owner, artwork and
                                // category of the current one.
                                currentExpander.description = current.description;
                                currentExpander.ownerClassName = current.ownerClassName;
                                currentExpander.artwork = current.artwork;
                                currentExpander.category = current.category;
                                expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so an expansion cancelled partway reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the static playlist is replaced and
                            // the broadcast goes out.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expanded;
                                broadcast.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID",
                                        expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs after EXPANDED is broadcast, so status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.GalreNia.Audio628219.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
                // Saves whatever the last LOAD or EXPAND left in the static field; when none has
                // run it is null and the save reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.GalreNia.Audio628219.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.GalreNia.Audio628219.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Sets the flag first, so an EXPAND that has not yet created its expander still sees
            // the cancellation.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests the service stop; onDestroy then cancels any loader or expander still
            // running or pending.
            stopSelf();
        }
        // CANCEL is still passed on and queued, and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.GalreNia.Audio628219.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it stands when called, so each caller sets the error status
        // before calling this.
        broadcast.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
