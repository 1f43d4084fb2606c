package com.GalreNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for managing playlists (loading, expanding and saving).  Contains
 * static helper methods for creating intents for playlist related actions
 * and for reading the status of the last playlist operation.  Sends local
 * broadcasts regarding the status of the playlist tasks.
 */
public class Audio628225_PlaylistManager extends IntentService {
    //
    // Intent constants.
    //
    /** Base name used for all action and broadcast intent names */
    private static final String ACTION_PREFIX =
            "com.GalreNia.Audio628225.PlaylistManager.";
    /** Action name constant for loading a playlist */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** Action name constant for expanding the current playlist */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** Action name constant for saving the current playlist */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** Action name constant for cancelling the running playlist operation */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Base name for broadcast actions received by registered receivers */
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    /** Intent action name broadcast by the service when playlist is saved */
    private static final String PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Intent action name broadcast by the service when playlist is loaded
     * successfully.
     */
    private static final String PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Intent action name broadcast by the service when playlist was not
     * loaded successfully.
     */
    private static final String PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Intent action name broadcast by the service when playlist is expanded
     * successfully.
     */
    private static final String PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Intent action name broadcast by the service when a playlist operation
     * failed or was cancelled.
     */
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Intent extra constant for the filename of the playlist to load or
     * save.
     */
    private static final String EXTRA_FILENAME =
            "com.GalreNia.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra constant for the ID of the loaded or expanded
     * playlist.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra constant for array resource file ID contain a track
     * file list for expanding into a playlist.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra constant for array resource file ID contain a track
     * title list for expanding into a playlist.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra constant for array resource file ID contain a track
     * description list for expanding into a playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra constant for array resource file ID contain a track
     * type list for expanding into a playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra constant containing a <code>String</code>
     * representation of the status of playlist loading/expanding/saving
     * operation.  Only used for error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.GalreNia.PlaylistManager.extra.STATUS";

    /**
     * Intent extra constant used to specify a maximum age for a playlist to
     * be considered still valid when using the service to load.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra constant flag used to specify that a playlist should be
     * saved after being expanded by the service.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //
    //
    // Members.
    //
    /** Local Broadcast Manager for sending local helper broadcasts */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /** PlaylistLoader instance used to loading/saving playlists */
    private volatile Playlist.PlaylistLoader loader;
    /** PlaylistExpander instance used to playlist expansions */
    private volatile Playlist.PlaylistExpander expander;
    /** Cached playlist that was last loaded, expanded or set. */
    private static Playlist currentPlaylist;
    /** Current state of playlist loading/expanding/saving */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Flag set when playlist operations have been cancelled */
    private volatile boolean cancelled;
    //
    //
    // Constructor.
    //
    /** Constructor */
    public Audio628225_PlaylistManager() {
        // IntentService uses this name for its worker thread. Intents are handled one at a time,
        // in arrival order, in onHandleIntent.
        super("Audio628225_PlaylistManager");
    }

    //
    //
    // Static helper methods.
    //
    /**
     * Build an Intent for loading a playlist.
     * @param context Context for referencing classes.
     * @param trackUrl Name of the playlist to load.
     * @return The constructed Intent object.
     */
    static Intent createLoadIntent(Context context, String trackUrl) {
        // An explicit intent bound to this class, so the action string only has to be unique
        // within this service.
        Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        Audio628225_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, trackUrl);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to a 24 hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return(intent);
    }

    /**
     * Load a playlist from the given name.
     * @param trackUrl Name of the playlist to load.
     * @param maxAgeMillisecs Maximum age of the playlist, or zero or less
     *                        for no limit.
     * @return The loaded playlist, or <code>null</code> if it was not loaded.
     */
    private Playlist loadPlaylist(String trackUrl, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader replaces the field on every load, so onDestroy and onStartCommand always
        // cancel the most recent one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() runs, so age is measured from the start of the load. For
                // example, now = 10,000 and lastModified = 4,000 give an age of 6,000 ms, which is
                // stale when the limit is 5,000.
                long now = System.currentTimeMillis();
                loader.load(this, trackUrl);
                // Parsing happens only when the loader reports neither cancelled nor failed.
                // Otherwise playlist stays null and the status stays at whatever the caller set
                // (LOADING for the service).
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check the age of the playlist to determine if it's
                    // stale and needs to be reloaded.
                    long age = now - loader.timestamp;
                    // A negative age (lastModified later than now) counts as stale unless there is
                    // no limit. With a limit of 86,400,000 ms, an age of 90,000,000 ms is STALE.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        // Parse the loaded playlist data.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the parsed playlist here; currentPlaylist is only
                        // updated later by the caller.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Found a saved playlist, but it is older than the
                        // specified limit.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or NOT_FOUND would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file was not found, was stale, failed to read, or the loader reported
        // finished or failed.
        return(playlist);
    }

    /**
     * Read the current status for playlists from shared preferences.
     * @param wrapper A Context object for retrieving the current preferences.
     * @return The current status, defaulting to
     * <code>PlaylistStatus.UNKNOWN</code>.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Status lives in this preferences file rather than in an instance, so static callers can
        // read it without a running service, and it outlives the service.
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.GalreNia.Audio628225.PlaylistManager", Context.MODE_PRIVATE);
        // saveStatus always stores an enum name(). valueOf throws IllegalArgumentException for any
        // other text under this key.
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(result);
    }

    /**
     * Get the prefix used as a "namespace" for actions and broadcasts.
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return(ACTION_PREFIX);
    }

    /**
     * Set the currently loaded/expanded/etc Playlist.
     * @param playlist The playlist to cache.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static and shared by every instance. The worker thread reads it for EXPAND and SAVE.
        currentPlaylist = playlist;
    }

    /**
     * Save the given Playlist under the given filename.  Broadcasts
     * {@link #PLAYLIST_SAVED} on success and an error broadcast on failure.
     * @param playlist The playlist to save
     * @param filename The name under which it should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Check for an error.
        boolean failed = false;
        // A null playlist or a null or empty filename fails before SAVING is set, and ends in
        // ERROR_SAVING plus an error broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            failed = true;
        } else {
            // Create the loader to prepare the save.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loading loader. onDestroy leaves the loader alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    // Status is stored before the broadcast, so receivers that call getStatus see
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename is attached only if it is non-null. No playlist ID is sent for save
            // failures.
            broadcastError(filename, null);
        }
    }

    /**
     * Set the current status and save it to shared preferences.
     * @param newStatus The status to write.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before persisting, so broadcastError reports the same status that
        // getStatus will return.
        status = newStatus;
        // Always written under the key "STATUS", the only key getStatus reads.
        saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcast a notification that a playlist was saved so that any
     * listening components will be able to refresh their list of saved
     * playlists.
     * @param filename Name under which the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Save the given status for playlists to shared preferences.
     * @param key The key to save as.
     * @param newStatus The status to write.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "com.GalreNia.Audio628225.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows. This runs on the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message that includes the current playlist status
     * and, if given, the filename and playlist ID.
     * @param trackUrl NULL or filename of playlist for which error occurred.
     * @param playlistId NULL or ID of playlist for which error occurred.
     */
    private void broadcastError(String trackUrl, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before the call, e.g. CANCELLED_LOADING or
        // ERROR_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (trackUrl != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, trackUrl);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    //
    //
    // Loading/saving/expanding static helper methods.
    //
    /**
     * Get the cached current playlist.
     * @return The cached playlist, or <code>null</code> if none has been set.
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * Check if the status currently indicates that the current playlist is
     * being expanded.
     * @return TRUE if the current/last playlist status is
     * {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the persisted status, so it reflects the last operation of any instance, even
        // after the service has stopped.
        return(getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the current playlist is currently Loading or Expanding.
     * @return TRUE if the current playlist status is
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return((status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Check if the current playlist is currently Saving or Expanding.
     * @return TRUE if the current playlist status is
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return((status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING));
    }

    //
    //
    // Super-class overrides.
    //
    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate(){
        // IntentService starts its worker thread in super.onCreate(), so that call must come
        // first.
        super.onCreate();

        // Obtain a reference to the local broadcaster for sending local
        // broadcasts on playlist events.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and
     * is being removed.  This will stop the loader and expander if necessary
     * so that they don't continue in the background.
     */
    @Override
    public void onDestroy() {
        // Stop loading playlist unless it is being saved.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // Only an active or pending loader is marked CANCELLED. An idle loader keeps its
            // state.
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // Called last, after the cancel flags are set, because super.onDestroy() shuts down the
        // worker thread's queue.
        super.onDestroy();
    }

    /**
     * Called by the system when an Intent was started for this service.  This
     * will check the Intent action and load, expand or save the playlist.
     * @param intent The Intent describing the requested action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        // A null intent is ignored, and the status is left unchanged.
        if (intent != null) {
            // Try to determine the requested action.
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Signal that the playlist is now being loaded.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra default to 24 h, i.e. 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading. A cancelled loader counts as cancelled
                    // here. Once set, cancelled is never cleared in this class, so every later
                    // load or expand by this instance also reports cancellation.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Playlist was loaded successfully and
                            // parsed, so broadcast the playlist details to
                            // clients.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cached before broadcasting, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers NOT_FOUND, STALE, ERROR_LOADING, and a loader failure that left
                        // LOADING in place. EXTRA_STATUS tells receivers which one.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Signal that the playlist is now being expanded.
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static cache, so a concurrent setCurrentPlaylist does not
                // change the playlist being expanded.
                Playlist playlist = null, toPlaylist = currentPlaylist;
                if (toPlaylist != null) {
                    String playlistId = toPlaylist.id;
                    // Build the expanded playlist using the track files,
                    // titles, descriptions and types array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename can still request a save.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        // Expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toPlaylist.id);
                        return;
                    } else if (toPlaylist != null) {
                        // Get application resources.
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that cancel requests and onDestroy reach this
                            // expander.
                            this.expander = new Playlist.PlaylistExpander(toPlaylist.id, toPlaylist.name);
                            if (this.expander != null) {
                                // Retrieve string arrays for tracks, titles, descriptions and track types.
                                String[] files =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptionStrings =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypeStrings =
                                        res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the description, category, author and artwork of the playlist
                                // it was built from.
                                this.expander.description = toPlaylist.description;
                                this.expander.category = toPlaylist.category;
                                this.expander.author = toPlaylist.author;
                                this.expander.artwork = toPlaylist.artwork;
                                playlist = this.expander.expand(files, titles, descriptionStrings,
                                        trackTypeStrings).build();
                            }
                        }
                    }
                    // A cancellation during build() wins over a built playlist, so the result is
                    // dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        // Expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the expansion only after a successful
                        // expansion.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cached before the broadcast, so receivers see the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // If a save-after-expanding was requested, then save
                        // the expanded playlist.
                        if (saveAfterExpanding) {
                            // Any save result (PLAYLIST_SAVED or ERROR) is broadcast after
                            // PLAYLIST_EXPANDED has already gone out.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Signal that the playlist is now being saved.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached. An empty cache ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here since cancelling is handled directly
                // in onStartCommand().
            }
        }
    }

    /**
     * Called for service start requests.  Handles cancel requests
     * immediately, before any queued intents are processed.
     * @param intent The Intent supplied to startService, or null.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     *                start.
     * @return The value returned by the super-class.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent requests cancelling, immediately stop the loader
        // and expander and stop the service.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Set the cancelled flag to prevent any further playlist
            // operations from completing.
            cancelled = true;
            // Runs on the main thread while onHandleIntent may be busy. cancelled is volatile, so
            // the worker thread sees it.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, which leads to onDestroy cancelling the loader and expander again
            // if they are still running.
            stopSelf();
        }
        // super queues every intent, including CANCEL, for onHandleIntent, which does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
