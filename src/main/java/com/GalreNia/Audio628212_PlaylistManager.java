/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, picking the work
 * from the LOAD, EXPAND and SAVE actions in onHandleIntent. Each step records progress through
 * setStatus, which keeps the status in a field and also writes it to private SharedPreferences
 * under "STATUS", so the static readStatus and is… helpers can check progress from any Context.
 * Results go out as local broadcasts, and a playlist that loads or expands becomes the static
 * currentPlaylist and is passed to AudioService. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags the loader and expander that the worker checks after it finishes.
 * EXPAND and SAVE act on currentPlaylist, so a LOAD or setCurrentPlaylist has to come first.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628212_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. Set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read as the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent in onStartCommand. The LOAD branch checks it after loading, and
     * the EXPAND branch checks it before expanding.
     */
    private volatile boolean cancelled;
    /** A broadcast sender used to send broadcast messages about service state changes */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio628212_PlaylistManager() {
        super("Audio628212_PlaylistManager");
        // UNKNOWN here lives in memory only. Nothing is stored in preferences until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 turns the staleness check in loadPlaylist
     * off, because that check runs only when maxLoadAge > 0. Without this extra, onHandleIntent
     * would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.GalreNia.Audio628212.PlaylistManager.action.LOAD", null, context,
                Audio628212_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes without being cancelled or failing and the
     * file is young enough. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader was cancelled or failed, the caller's LOADING status is left
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxLoadAge) {
        Playlist loaded = null;

        // Kept in the field so that onStartCommand and onDestroy can mark this loader cancelled
        // while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxLoadAge 86,400,000 (one day) with a file written two days before
                    // startTime gives fileAge 172,800,000, so the playlist is STALE and null is
                    // returned. A timestamp later than startTime gives a negative age, which is
                    // also treated as stale.
                    long fileAge = startTime - loader.timestamp;

                    if (maxLoadAge > 0 && (fileAge < 0 || fileAge > maxLoadAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Reads the stored status, so other components can query it without the service instance. It
     * returns UNKNOWN when nothing has been written yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.GalreNia.Audio628212.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.GalreNia.Audio628212.PlaylistManager.";
    }

    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE works on, without loading it from
     * a file.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
     * ERROR broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isSaved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field with a loader wrapping the playlist, so a CANCEL arriving during
            // the save reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    isSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!isSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit() in putStatus writes synchronously, so readStatus called from another thread sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);

        // broadcaster is assigned in onCreate, so every broadcast helper depends on onCreate
        // having run first.
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.GalreNia.Audio628212.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with the error so receivers can tell which step failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.GalreNia.Audio628212.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not the in-memory field, so any ContextWrapper in the
     * app can use them.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a broadcast sender to broadcast service state messages while the service runs
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while status is SAVING, so a save in progress is not marked
     * cancelled. Otherwise an active loader and any pending or running expander are cancelled
     * before the service is torn down.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time in the order they
     * arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.GalreNia.Audio628212.PlaylistManager.action.LOAD".equals(action)) {
                Playlist loaded = null;

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
                final long maxLoadAge = intent.getLongExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                loaded = loadPlaylist(filename, maxLoadAge);

                // Even a successful load is discarded here if cancellation happened in the
                // meantime. The cancelled flag, a cancelled loader or a cancelled expander each
                // lead to CANCELLED_LOADING and an ERROR broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (loaded!=null) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }else{
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed or was cancelled without
                    // throwing.
                    loadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", status.name());
                    loadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else if ("com.GalreNia.Audio628212.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expanded = null;
                boolean save = false;

                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist once into a local, so the rest of this branch uses one
                // consistent source.
                Playlist source = currentPlaylist;
                if (source != null) {
                    // Expand the current playlist
                    String playlistId = source.id;
                    // All four resource ids default to 0. Resources.getStringArray throws
                    // NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");

                    // A null filename also passes this test. In that case savePlaylist later
                    // rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    }
                    else {
                        if (source != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so a CANCEL can reach the expander. The
                                // source's metadata is copied across so the expanded playlist
                                // keeps it.
                                expander = new Playlist.PlaylistExpander(source.id, source.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(typesResId);

                                    expander.description = source.description;
                                    expander.artwork = source.artwork;
                                    expander.author = source.author;
                                    expander.category = source.category;

                                    // Expand the playlist
                                    expanded = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during expand() throws away the result and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Saves to the same filename extra. Status then moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no currentPlaylist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.GalreNia.Audio628212.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME"));
            } else if ("com.GalreNia.Audio628212.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy. The CANCEL intent is still passed to super, so it is also queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.GalreNia.Audio628212.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }


        return super.onStartCommand(intent, flags, startId);
    }
}
