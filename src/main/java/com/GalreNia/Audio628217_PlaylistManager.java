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
 * Runs each LOAD, EXPAND and SAVE intent one at a time on a worker thread. It keeps its status in
 * SharedPreferences so static callers can query it without a service instance.
 */
public class Audio628217_PlaylistManager extends IntentService
{
    private static final String PREFIX = "com.GalreNia.Audio628217.PlaylistManager.";
    private static final String PREFS_NAME = "com.GalreNia.Audio628217.PlaylistManager";
    /**
     * This is static so it survives between service instances. EXPAND and SAVE read it, and load,
     * expand and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Nothing resets this flag while this service instance lives.
     */
    private volatile boolean cancelled = false; // flag set when loading/expanding playlist is cancelled
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio628217_PlaylistManager() {
        super("Audio628217_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from the specified file into
     * memory and "prepping" it for playback.
     *
     * @param ctx The context that will create the intent.
     * @param playlistFile The name of the file to load.
     * @return An Intent that can be used to start a load/prep operation
     */
    static Intent createLoadIntent(Context ctx, String playlistFile)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio628217_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 disables the age check in loadPlaylist, so a saved file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Called when a managed load/prep operation is underway.
     *
     * @param playlistFile The name of the file to load.
     * @param maxAge The maximum age, in milliseconds, a saved playlist
     *  can be before it is considered "stale" and ignored.
     * @return The loaded and prepped playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge)
    {
        Playlist p = null;

        // create new loader instance
        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return null; }

        try
        {
            // load playlist file
            long now = System.currentTimeMillis();
            // now is taken before the read, so a file modified during the read gets a negative
            // age.
            loader.load(this, playlistFile);

            // A cancelled or failed read returns null without changing the status. The caller
            // checks the cancel flags afterwards.
            if (loader.isCancelled()) { return null; }
            if (loader.hasFailed()) { return null; }

            // Example: maxAge 86,400,000 (one day) and a file modified 25 hours ago gives fileAge
            // 90,000,000, so the file is STALE. A lastModified later than now is also STALE.
            long fileAge = now - loader.timestamp;

            if (maxAge > 0)
            {
                // check file age
                if ((fileAge < 0) || (fileAge > maxAge)) // old file; ignore it
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // prep playlist for playback
            p = loader.getPlaylist(this);

            // update status and send broadcast
            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist here, before the caller checks for cancellation or
            // broadcasts.
            AudioService.onPlaylistLoaded(p);
        }
        catch (FileNotFoundException x) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException x)
        {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null on every failure path; the persisted status tells which failure it was.
        return p;
    }

    /**
     * Determines whether or not a managed expand operation is in progress.
     *
     * @param ctx The context calling this method.
     * @return true if an expand operation has been started and is
     *  still running; false otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the current {@link PlaylistStatus} from private storage.
     *
     * @param ctx A {@link ContextWrapper} object that can be used to access private storage.
     * @return A {@link PlaylistStatus}. If a value has never been written to private
     *  storage, {@link PlaylistStatus#UNKNOWN} is returned.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // The stored value outlives the service instance. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String s = null;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((settings != null) && (settings.contains(KEY_STATUS)))
        {
            s = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    /**
     * Gets the action prefix used by this service.
     * @return The action prefix used by this service.
     */
    public static String getPrefix() { return PREFIX; }

    /**
     * Updates the static member variable Audio628217_PlaylistManager.currentPlaylist.
     * @param pl The playlist to set as the static member variable Audio628217_PlaylistManager.currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    /**
     * Saves a playlist to the specified file.
     *
     * @param outPlaylist The playlist to save.
     * @param playlistFile The name to use for the saved playlist.
     */
    private void savePlaylist(Playlist outPlaylist, String playlistFile)
    {
        // A null playlist or a null or empty name is a failure. It sets ERROR_SAVING and sends an
        // error broadcast, and nothing is written.
        boolean didError = false;

        if ((outPlaylist == null) || (playlistFile == null) || ("".equals(playlistFile)))
        {
            didError = true;
        }
        else
        {
            // SAVING is stored before the write, so onDestroy leaves loader alone while it writes.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(outPlaylist);
            if (loader == null) { return; }

            try
            {
                loader.save(this, playlistFile);
                // SAVED is stored before broadcastSaved, so receivers calling readStatus see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFile);
            }
            catch (IOException x)
            {
                didError = true;
                x.printStackTrace();
            }
        }

        if (didError)
        {
            // setStatus must come first because broadcastError copies the current status into the
            // intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        }
    }

    /**
     * Indicates whether a managed load/prep or managed expand operation is in progress.
     *
     * @param ctx The context calling this method.
     * @return true if a load/prep or an expand operation has been started and is
     *  still running; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates whether a managed save operation or a managed expand operation is in progress.
     *
     * @param ctx The context calling this method.
     * @return true if a save or an expand operation has been started and is
     *  still running; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, loader is the writer created in savePlaylist, so its state is left
        // untouched.
        if (status != PlaylistStatus.SAVING)
        {
            // set cancelled flag on loading task, if it exists and is busy

            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day: 1000 * 60 * 1440 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_DEFAULT_REQUIRED_AGE);

                // error if playlistFile is null or empty string
                if ((playlistFile == null) || ("".equals(playlistFile)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                Playlist pl = null;
                pl = loadPlaylist(playlistFile, maxAge);

                // Cancellation is checked after loading and overrides any result, even a playlist
                // already handed to AudioService.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                // send broadcast to activity if playlist has been loaded successfully,
                // otherwise a "not loaded" broadcast
                if (pl != null)
                {
                    broadcastLoaded(pl, playlistFile);
                }
                else
                {
                    broadcastLoadError(playlistFile);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The intent carries only resource IDs; the playlist to expand is whatever
                // currentPlaylist holds now.
                Playlist inPlaylist = currentPlaylist;
                if (inPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist outPlaylist = null;
                // Captured before expanding so that error broadcasts name the input playlist.
                final String basePlaylistId = inPlaylist.id;
                // Each res-id extra must name a string-array resource. A missing extra defaults to
                // 0, which getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test; savePlaylist then reports
                // ERROR_SAVING for it.
                final boolean saveAfterExpanding = (
                                    (!("".equals(playlistFile)))
                                    && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                                );

                // A cancel that arrives before expansion starts skips the expansion entirely.
                if (cancelled)
                {
                    outPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylist.id);
                    return;
                }
                else if (inPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                        if (expander != null)
                        {
                            // retrieve and expand the playlist
                            String[] expandedFiles = res.getStringArray(filesResId);
                            String[] expandedTitles = res.getStringArray(titlesResId);
                            String[] expandedDescriptions = res.getStringArray(descriptionsResId);
                            String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
                            // The expander keeps the current playlist's description, category, author and artwork before
                            // expand receives the four resource arrays.
                            expander.description = inPlaylist.description;
                            expander.category = inPlaylist.category;
                            expander.author = inPlaylist.author;
                            expander.artwork = inPlaylist.artwork;
                            outPlaylist = expander.expand(
                                    expandedFiles,
                                    expandedTitles,
                                    expandedDescriptions,
                                    expandedTrackTypes
                            ).build();
                        }
                    }
                }

                // A cancel during expansion overrides any result, and nothing is saved.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }

                // send broadcast to activity if playlist has been expanded successfully
                // or error broadcast. (If expander was null, outPlaylist is also null
                // and an error broadcast should be sent)
                if (outPlaylist != null)
                {
                    // EXPANDED is stored and broadcast before any save, so listeners hear of the
                    // expansion before the status moves to SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the output playlist, and the broadcast carries the
                    // output playlist's ID.
                    AudioService.onPlaylistExpanded(outPlaylist);
                    broadcastExpanded(outPlaylist);

                    if (saveAfterExpanding)
                    {
                        savePlaylist(outPlaylist, playlistFile);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds now; the intent supplies only the file
                // name.
                setStatus(PlaylistStatus.SAVING);

                final Playlist outPlaylist = currentPlaylist;
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(outPlaylist, playlistFile);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // This runs at once on the main thread, while queued intents wait for the worker
                // thread, so a cancel can reach a running task. The CANCEL intent is still queued
                // and does nothing in onHandleIntent.
                cancelled = true;

                // set cancelled flag on loading task, if it exists
                if ((loader != null)) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

                // cancel expand task, if it exists
                if (expander != null) { expander.cancel(); }

                // stop the service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a broadcast to any listening activities to indicate that a playlist has been loaded.
     *
     * @param pl The {@link Playlist} that was loaded.
     * @param pFileName Name of the file used to load the playlist.
     */
    private void broadcastLoaded(Playlist pl, String pFileName)
    {
        // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
        // gets pl.
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // set currentPlaylist to the loaded playlist
        currentPlaylist = pl;
        intent.putExtra(EXTRA_FILENAME, pFileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends a "playlist expanded" broadcast to any listening activities.
     *
     * @param playlist A {@link Playlist} that was expanded successfully.
     */
    private void broadcastExpanded(Playlist playlist)
    {
        // currentPlaylist is replaced before sending, so receivers see the expanded playlist.
        Intent intent = new Intent();
        intent.setAction(ACTION_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // set currentPlaylist to the expanded playlist
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an error broadcast carrying the current status.
     *
     * @param playlistFile The name of the file (if any) involved in the operation.
     *  Can be null.
     * @param basePlaylistId The playlist ID of the playlist involved in the operation.
     *  Can be null.
     */
    private void broadcastError(String playlistFile, String basePlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null)
        {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (basePlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used to notify activity that the specified playlist could not be loaded.
     * @param pFileName The name of the file that was not loaded.
     */
    private void broadcastLoadError(String pFileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, pFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the current status and persists it to disk.
     *
     * @param status The {@link PlaylistStatus} to persist to disk.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds broadcasts, and the stored copy feeds the static status queries.
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    /**
     * Sends a "playlist saved" broadcast to any listening activities.
     *
     * @param playlistFile The name of the file that playlist was saved to.
     */
    private void broadcastSaved(String playlistFile)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Persists a status value to disk.
     *
     * @param key {@link SharedPreferences} key to store the value under.
     * @param status The {@link PlaylistStatus} to persist to disk.
     */
    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static final String ACTION_PREFIX = PREFIX;
    /**
     * Extras use their own prefix, which lacks the Audio628217 segment that actions carry.
     */
    public static final String EXTRA_PREFIX  = "com.GalreNia.PlaylistManager.extra.";
    public static final String ACTION_BROADCAST_PREFIX = PREFIX + "broadcast.";

    public static final String EXTRA_FILENAME           = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS             = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String KEY_STATUS = "STATUS";
    /**
     * 1000 ms * 60 s * 1440 min = 86,400,000 ms.
     */
    public static final long MAX_DEFAULT_REQUIRED_AGE = 1000 * 60 * 1440; // 1 day
} // class Audio628217_PlaylistManager extends IntentService
