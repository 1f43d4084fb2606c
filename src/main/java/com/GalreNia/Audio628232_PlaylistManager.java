/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, while cancel requests are caught earlier in onStartCommand on the main thread and
 * passed on through volatile fields. Each job moves a PlaylistStatus through setStatus, which
 * keeps it both in the instance field and in private shared preferences, so the static
 * readStatus-based queries can report progress from any Context. A successful load or expand
 * stores its result in the static loadedPlaylist, which later expand and save jobs read, and hands
 * it to AudioService. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status name.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.GalreNia.Playlist.PlaylistExpander;
import com.GalreNia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628232_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.GalreNia.Audio628232.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.GalreNia.Audio628232.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.GalreNia.Audio628232.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.GalreNia.Audio628232.PlaylistManager.action.CANCEL";


    private static final String BROADCAST_PLAYLIST_LOADED = "com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.GalreNia.Audio628232.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so the string from
     * getPrefix starts only the latter.
     */
    private static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preference file and key under which setStatus stores the status name; readStatus reads the
     * same pair.
     */
    private static final String PREFS_NAME = "com.GalreNia.Audio628232.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance: it is set after a successful load or expand
     * and read by the expand and save jobs.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; it is only ever set to true, so once cancelled, every later job in this
     * instance sees it.
     */
    private volatile boolean mCancelled;
    /**
     * The loader and expander of the current job are kept in fields so onStartCommand and
     * onDestroy can mark them cancelled from another thread.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistBuilder;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio628232_PlaylistManager() {
        super("Audio628232_PlaylistManager");
    }

    /**
     * Builds a load intent with a max age of 0, which loadPlaylist treats as no age limit, unlike
     * the one-day default onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628232_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Returns null when the file is missing, stale, unreadable or the load was cancelled.
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Each call replaces the loader, so onStartCommand and onDestroy act on the one in use.
        playlistFile = new PlaylistLoader();
        PlaylistStatus newStatus;
        Playlist playlist = null;
        if (!(playlistFile == null)) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load leaves the status as the caller set it and returns
                // null.
                if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
                } else {
                    // Age runs from the loader's timestamp to the moment just before loading; with
                    // a positive limit, a future timestamp or one older than the limit is stale,
                    // e.g. limit 86,400,000 and age 90,000,000 gives STALE and a null result.
                    long age = now - playlistFile.timestamp;
                    if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService; onHandleIntent then
                        // publishes it as loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Returns here on success, staleness, cancellation or failure; only the exception
                // paths fall through to record NOT_FOUND or ERROR_LOADING.
                return playlist;
            } catch (FileNotFoundException f) {
                // FileNotFoundException is caught first because it extends IOException, so a
                // missing file is reported apart from other read errors.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the stored status so callers without the service instance can query progress; with no
     * stored key it returns UNKNOWN, and a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!(preferences == null) && preferences.contains(PREF_STATUS)) {
            String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Returns the common start of the action and broadcast strings, not of the extra keys.
     */
    public static String getPrefix() {
        return "com.GalreNia.Audio628232.PlaylistManager.";
    }

    /**
     * Lets other classes replace the playlist that later expand and save jobs work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING; otherwise the status goes to SAVING,
     * then to SAVED with a saved broadcast, or to ERROR_SAVING with an error broadcast when the
     * write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistFile so a cancel can reach it during the write,
            // while onDestroy leaves it alone as long as the status is SAVING.
            playlistFile = new PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal; commit
     * writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String prefName, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!(preferences == null)) {
            SharedPreferences.Editor editor = preferences.edit();
            if (!(editor == null)) {
                editor.putString(prefName, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status name as it stands, so callers set the failure status first; a null filename
     * or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (!(filename == null)) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (!(playlistId == null)) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both isLoading and isSaving also return true while a playlist is expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any job runs, since every outcome is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; otherwise a loader still loading or saving is marked
        // cancelled, and a pending or running expander is cancelled.
        if (!(status == PlaylistStatus.SAVING)) {
            if (!(playlistFile == null)
                    && ((playlistFile.isLoading())
                    || (playlistFile.isSaving()))) {
                playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (!(playlistBuilder == null)
                && ((playlistBuilder.isPending()
        ) || (playlistBuilder.isRunning()))) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets an in-progress status first, so the is* queries see it while the job
        // runs.
        if (!(intent == null)) {
            // UNKNOWN here means no error so far; any other value at the end selects the error
            // broadcast.
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default limit when the extra is absent is 1000 × 60 × 60 × 24 = 86,400,000
                // ms, one day.
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                Playlist playlist = null;
                if ((filename == null) || ("".equals(filename))) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after the load returns, since a cancel from onStartCommand can land
                    // while it runs; the expander check also sees one left from an earlier expand
                    // job.
                    if ((mCancelled)
                            || (!(playlistFile == null) && (playlistFile.isCancelled()))
                            || (!(playlistBuilder == null) && (playlistBuilder.isCancelled()))) {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                    }
                }
                if (newStatus != PlaylistStatus.UNKNOWN) {
                    setStatus(newStatus);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status
                            .name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager
                            .sendBroadcast(broadcastIntent);
                } else {
                    if (!(playlist == null)) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent, so receivers calling
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Expansion works on the last loaded playlist; with none, the job ends as
                    // ERROR_EXPANDING.
                    Playlist playlist = getLoadedPlaylist();
                    String playlistId = null;
                    final int filesResId;
                    final int titlesResId;
                    final int descriptionsResId;
                    final int trackTypesResId;
                    final boolean getAlternativeFile;
                    if (playlist == null) {
                        newStatus = PlaylistStatus.ERROR_EXPANDING;
                    } else {
                        playlistId = playlist.id;
                        // Missing resource id extras default to 0.
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // True for any value but the empty string, including a missing extra,
                        // which is null; saving with a null name then ends in ERROR_SAVING.
                        getAlternativeFile = !("".equals(fileName));
                        boolean postExpand = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist newPlaylist = null;
                        // A cancel seen before work starts sends the error broadcast here and
                        // returns, skipping the final status block.
                        if (mCancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else if (!(playlist == null)) {
                            Resources resources = getResources();
                            if (!(resources == null)) {
                                playlistBuilder = new PlaylistExpander(
                                        playlist.id,
                                        playlist.name);
                                if (!(playlistBuilder == null)) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    // Copies the source playlist's metadata, so the expanded
                                    // playlist keeps its category, description, author and artwork.
                                    playlistBuilder.category =
                                            playlist.category;
                                    playlistBuilder.description =
                                            playlist.description;
                                    playlistBuilder.author =
                                            playlist.author;
                                    playlistBuilder.artwork =
                                            playlist.artwork;
                                    newPlaylist = playlistBuilder.expand(files, titles,
                                            descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                        // A cancel during expansion takes precedence over any result the expander
                        // produced.
                        if ((!(playlistBuilder == null)) && (playlistBuilder.isCancelled())) {
                            newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        } else if (!(newPlaylist == null)) {
                            // After the expanded broadcast, an optional save moves the status on
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service gets the newly expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (!(newPlaylist == null)) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        newPlaylist.id);
                                broadcastManager
                                        .sendBroadcast(broadcastIntent);
                            }
                            // Saves only when a file name other than the empty string was given
                            // and EXTRA_SAVE_AFTER_EXPANDING is true.
                            if (getAlternativeFile && postExpand) {
                                savePlaylist(newPlaylist, fileName);
                            }
                        } else {
                            newStatus = PlaylistStatus.ERROR_EXPANDING;
                        }
                    }
                    if (newStatus != PlaylistStatus.UNKNOWN) {
                        setStatus(newStatus);
                        broadcastError(null, playlistId);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // Writes the static loaded playlist, which may come from an earlier load or
                    // expand, to the given file.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(getLoadedPlaylist(),
                            intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand.
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if (!(intent == null)) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (!(playlistFile == null)) {
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (!(playlistBuilder == null)) {
                    playlistBuilder.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy; the cancel intent
                // is still passed to super, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
