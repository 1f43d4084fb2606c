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

/**
 * An {@link IntentService} subclass for loading and managing playlists (bundles
 * of audio tracks) in a background thread and reporting on the status of the
 * loading, expansion (resolution) and saving of playlists. The status is
 * reported by broadcasting a number of different intents that can be intercepted by
 * using a {@link android.content.BroadcastReceiver}.
 */
public class Audio628223_PlaylistManager extends IntentService {

  /*
   * Action strings used to identify broadcast intents reporting on the status of the current playlist.
   */
  public static final String PLAYLIST_LOADED = "com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_SAVED = "com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String PLAYLIST_EXPANDED = "com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_NOT_LOADED = "com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ERROR = "com.GalreNia.Audio628223.PlaylistManager.broadcast.ERROR";

  private static final String ACTION_PREFIX = "com.GalreNia.Audio628223.PlaylistManager.";

  /*
   * Action strings used to start the playlist manager.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /*
   * Extra data keys used for ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE intents.
   */
  public static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /** Name of the SharedPreferences file holding the persisted status. */
  private static final String PREFS_NAME = "com.GalreNia.Audio628223.PlaylistManager";

  /** These are keys used to retrieve persisted data from SharedPreferences. */
  private static final String STATUS = "STATUS";

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so the playlist outlives this service instance, which is destroyed once its queue
   * empties; it is kept only for the life of the process.
   */
  private static Playlist currentPlaylist;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * Creates an empty Audio628223_PlaylistManager. All work is done in the onHandleIntent method.
   */
  public Audio628223_PlaylistManager() {
    super("Audio628223_PlaylistManager");
  }

  /**
   * Creates and returns an explicit intent for starting the Playlist Manager service
   * in order to load a given local playlist.
   * 
   * @param context
   *          A context for creating the intent.
   * @param fileName
   *          The name of the playlist file to load.
   * @return An explicit intent for loading the given playlist file. 
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio628223_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // 0 turns the age check in loadPlaylist off, because that check only applies when the limit is
    // above 0.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      // A null intent is ignored, and the stored status is left unchanged.
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // With no max-age extra, files older than 86400000 ms (24 × 60 × 60 × 1000, one day) are
      // treated as stale. createLoadIntent always passes 0, which means no age limit.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      } else {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation is tested only after loading returns, so a cancelled load reports
        // CANCELLED_LOADING even if a playlist was read.
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        } else if (playlist == null) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(PLAYLIST_NOT_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedIntent.putExtra(EXTRA_STATUS, status.name());
          loadedIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(loadedIntent);
        } else if (playlist != null) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only on a successful load; failed or cancelled loads leave
          // the previous one in place.
          currentPlaylist = playlist;
          loadedIntent.putExtra(EXTRA_FILENAME, fileName);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist playlist = currentPlaylist;
      Playlist expandedPlaylist = null;
      String playlistId = null;
      Resources resources = null;
      if (playlist != null) {
        playlistId = playlist.id;
        // All four array resource IDs must be supplied, because 0 is not a valid resource ID for
        // getStringArray.
        final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing file name passes this test, so the save is still attempted and then ends in
        // ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(fileName)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // This check covers cancellation before expansion starts; the expander's own flag is
        // checked again after it returns.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (playlist != null && (resources = getResources()) != null) {
          expander = new PlaylistExpander(playlist.id, playlist.name);
          if (expander != null) {
            String files[] = resources.getStringArray(resFilesId);
            String titles[] = resources.getStringArray(resTitlesId);
            String descrs[] = resources.getStringArray(resDescriptionsId);
            String trackTypes[] = resources.getStringArray(resTrackTypesId);
            expander.description = playlist.description;
            expander.category = playlist.category;
            expander.author = playlist.author;
            expander.artwork = playlist.artwork;
            expandedPlaylist = expander.expand(files, titles, descrs, trackTypes).build();
          }
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist is stored before the broadcast, so receivers calling
            // getCurrentPlaylist get the expanded version.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving comes after the EXPANDED broadcast, so the status moves on to SAVING and then
          // to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // With no current playlist, or no file name, this ends in ERROR_SAVING and an ERROR
      // broadcast.
      savePlaylist(currentPlaylist, fileName);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  /**
   * In order for the Playlist loading to be cancelled, when the service is
   * destroyed, this method has been overridden.
   */
  @Override
  public void onDestroy() {
    // A loader that is saving is left alone, so destroying the service does not mark an
    // in-progress save as cancelled.
    if ((status != PlaylistStatus.SAVING) && loader != null) {
      if (loader.isLoading() || loader.isSaving()) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * In order to receive ACTION_CANCEL intents, this method has been overridden.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancellation is caught here rather than in onHandleIntent because IntentService queues
      // intents and handles them one at a time; an ACTION_CANCEL reaching onHandleIntent would
      // only run after the load or expansion it was meant to stop.
      if (ACTION_CANCEL.equals(action)) {
        // The flag lasts as long as this service instance, so later loads and expansions queued on
        // it also report cancellation.
        cancelled = true;
        if (loader != null) {
          // Mark the loader as cancelled.
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Make sure the service is stopped.
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Gets the Playlist manager prefix for actions being handled by this application.
   * 
   * @return The Playlist manager prefix for actions being handled by this application.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * For checking whether the playlist manager is expanding a playlist.
   * 
   * @param context
   *          a reference to a context for retrieving playlist manager status.
   * @return true if the playlist manager is expanding a playlist.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * For checking whether the playlist manager is either loading or expanding a playlist.
   * 
   * @param context
   *          a reference to a context for retrieving playlist manager status.
   * @return true if the playlist manager is loading or expanding a playlist.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * For checking whether the playlist manager is busy.
   * 
   * @param context
   *          a reference to a context for retrieving playlist manager status.
   * @return true if the playlist manager is saving or expanding a playlist.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * For reading out the status of the playlist manager. Note that the status is
   * stored in a persistent manner since the playlist manager is an
   * {@link IntentService} which can be stopped and then later be started again.
   * 
   * @param context
   *          a context used for retrieving the status.
   * @return the current status of the playlist manager.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // This reads the persisted value, so it reflects the last status even after the service has
    // stopped. A process that never ran the service gets UNKNOWN.
    SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null && pref.contains(STATUS)) {
      // Only names written by storeStatus are expected here; valueOf throws on any other string.
      result = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Gets the current playlist being loaded, saved or expanded.
   * 
   * @return the current playlist being loaded, saved or expanded.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * For loading a playlist from the file system and updating the status.  
   * 
   * @param filename
   *          the name/path of the file to load the playlist from.
   * @param maxAgeMSecs
   *          the maximum age of the file in milliseconds; 0 or less for no limit.
   * @return the loaded playlist or null if the playlist could not be loaded.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMSecs) {
    Playlist result = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before opening, so the file's age is measured from when the load
        // started.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.hasFailed())) {
          // has a max age been specified; and has the file loaded been modified
          // longer ago than that (or in the future)?
          if (maxAgeMSecs > 0 && (now - loader.timestamp < 0 || now - loader.timestamp > maxAgeMSecs)) {
            // A stale file is never read; the caller sees null and broadcasts PLAYLIST_NOT_LOADED
            // with status STALE.
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * For saving a playlist to the file system.
   * 
   * @param playlist
   *          The playlist to be written to the file system.
   * @param filename
   *          The name of the file to write to.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Stores the status information for the playlist manager in a persistent manner (as SharedPreferences).
   * This is done since the Playlist Manager is an {@link IntentService} which can be stopped and then later be started again.
   * In that way, the status information can be retrieved at a later point in time.
   * 
   * @param status a key to identify the specific status wanted to be stored.
   * @param value the status to be stored.
   */
  private void storeStatus(final String status, final PlaylistStatus value) {
    SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor ed = pref.edit();
      if (ed != null) {
        ed.putString(status, value.name());
        // commit writes synchronously, so the status is persisted before any broadcast that
        // follows, and receivers calling readStatus see it.
        ed.commit();
      }
    }
  }

  /**
   * Sets the playlist manager status field to a new status and persists the new status value.
   * 
   * @param status the new status of the playlistManager.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first because broadcastError reads it for EXTRA_STATUS. Callers therefore
    // set the status before broadcasting an error.
    this.status = status;
    storeStatus(STATUS, status);
  }

  /**
   * Broadcasts an intent to any interested party that a playlist has been saved successfully.
   * 
   * @param fileName
   *          The name of the file where the playlist has been saved.
   */
  private void broadcastPlaylistSaved(String fileName) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts an intent to any interested party that an operation on the current playlist has failed.
   * 
   * @param fileName
   *          The name of a file which was involved in the operation that failed.
   * @param playlistId
   *          The ID of the playlist involved in the operation that failed.
   */
  private void broadcastError(String fileName, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast uses this manager, so it must exist before onHandleIntent runs; local
    // broadcasts reach only receivers in this process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
}
