/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, saving each
 * step's PlaylistStatus to shared preferences and reporting outcomes through local broadcasts.
 * onHandleIntent picks a path by action: LOAD reads a file through Playlist.PlaylistLoader and
 * keeps the result in the static lastPlaylist; EXPAND builds a new playlist from lastPlaylist and
 * four string-array resources through Playlist.PlaylistExpander, and may then save it; SAVE writes
 * lastPlaylist to a file. Static helpers let other components read the saved status without
 * binding to the service. EXPAND and SAVE depend on an earlier LOAD or setLastPlaylist having
 * filled lastPlaylist.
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

// == PlaylistManager service ==
// This service loads, expands and saves playlists on a worker thread.
// Handle when the playlist has been loaded, expanded or saved by listening for the
// broadcast messages sent by this service.

public class Audio628228_PlaylistManager extends IntentService {

  /**
   * Volatile because these are assigned on the worker thread but read on the main thread by
   * onStartCommand and onDestroy to cancel work in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Holds the value last written by setStatus; broadcasts copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL intent and never cleared here, so once set, every later LOAD or EXPAND handled
   * by this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  // ------ STATIC VARIABLES ------

  private static final String ACTION_PREFIX =
    "com.GalreNia.Audio628228.PlaylistManager.";
  private static final String EXTRA_PREFIX =
    "com.GalreNia.PlaylistManager.";
  private static final String PREFERENCES_NAME =
    "com.GalreNia.Audio628228.PlaylistManager";

  /**
   * Each action is the shared prefix plus a suffix, which getActionPrefix exposes to callers.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
   * as well as the action to match.
   */
  private static final String BROADCAST_ERROR =
    ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Carries a PlaylistStatus constant name, which PlaylistStatus.valueOf turns back into the enum.
   */
  static final String EXTRA_STATUS =
    EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_FILENAME =
    EXTRA_PREFIX + "extra.FILENAME";
  /**
   * Limit on the loaded file's age; the LOAD branch falls back to MAX_AGE when this extra is
   * absent.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * Resource ids of the string arrays that EXPAND reads for locations, titles, descriptions and
   * track types.
   */
  private static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Preference key under which storeStatus saves the status name.
   */
  private static final String STATUS = "STATUS";
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms.
   */
  private static final long MAX_AGE = 24L * 60L * 60L * 1000L; // in milliseconds - 24 hours = 1 day

  /**
   * Static, so a playlist loaded by one service instance is still available to the next EXPAND or
   * SAVE, and to callers through getLastPlaylist.
   */
  private static Playlist lastPlaylist = null;

  // ------ PUBLIC STATIC METHODS ------

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  // ------ STATIC METHODS ------

  static Intent createLoadIntent(final Context context,
    final String filename) {

    // A max age of 0 disables the age check in loadPlaylist, so any successful read counts as
    // fresh.
    final Intent intent = new Intent(ACTION_LOAD, null, context,
      Audio628228_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the saved status rather than the instance field, so it works with no service running;
   * storeStatus writes the key with value.name(), which valueOf turns back into the constant, and
   * a missing key gives UNKNOWN.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
      PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
      final String value = sharedPreferences.getString(STATUS,
        PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(value);
    }
    return status;
  }

  static void setLastPlaylist(final Playlist p) {
    lastPlaylist = p;
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  /**
   * The status stays saved until setStatus next writes it, so this reflects the last recorded
   * step, not a live check of the worker.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status ==
      PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  // ------ INSTANCE METHODS ------

  public Audio628228_PlaylistManager() {
    // The name passed to super names the worker thread that runs onHandleIntent.
    super(Audio628228_PlaylistManager.class.getSimpleName());
  }

  /**
   * Returns null for a stale, missing or unreadable file and sets the matching status; a non-null
   * result also sets FRESH and notifies AudioService.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the read, so time spent loading never adds to the computed age.
        final long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // A playlist older than maxAge is reported as stale and not returned
          final long timeStamp = loader.timestamp;
          final long age = currentTime - timeStamp;
          // With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000 and the
          // playlist is STALE; a timestamp in the future gives a negative age and is also stale;
          // maxAge 0 skips the check.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (final FileNotFoundException exception) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException exception) {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING; broadcastError
   * leaves out a null filename extra.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces loader with one wrapping the playlist to write; onDestroy checks for SAVING so
      // this write is not cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);

  }

  /**
   * Cancels a pending or running loader unless a save is under way, and cancels a pending or
   * running expander.
   */
  @Override
  public void onDestroy() {
    //release resources
    // If the loader is still working and not saving, then cancel it
    if (status != PlaylistStatus.SAVING && loader != null
      && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander
      .isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {


        // Set before the filename is checked so observers see LOADING at once, even when the
        // request then fails.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          MAX_AGE);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // The loading may have been cancelled by the user stopping the Service
          // while loading the playlist.  In that case, an error is broadcast.
          if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {

            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else {
            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            if (playlist == null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            } else {
              if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast so a receiver calling getLastPlaylist gets this
                // playlist.
                lastPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;

        // Expansion always starts from lastPlaylist; with none, the branch ends in ERROR_EXPANDING
        // with no id.
        Playlist newPlaylist = getLastPlaylist();
        if (newPlaylist != null) {
          final String id = newPlaylist.id;
          // Recover the extra data
          final int locationsId = intent.getIntExtra(
            EXTRA_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(
            EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
          boolean storePlaylist = false;
          // A null filename passes this test, so storePlaylist can be true with a null filename,
          // and savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            storePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
              false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, newPlaylist.id);
            return;
          } else if (newPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(
                newPlaylist.id, newPlaylist.name);
              if (expander != null) {
                final String[] locations = resources
                  .getStringArray(locationsId);
                final String[] titles =
                  resources.getStringArray(titlesId);
                final String[] descriptions = resources
                  .getStringArray(descriptionsId);
                final String[] trackTypes = resources
                  .getStringArray(trackTypesId);
                // Copy the properties of the current playlist
                expander.author = newPlaylist.author;
                expander.category = newPlaylist.category;
                expander.description = newPlaylist.description;
                expander.artwork = newPlaylist.artwork;
                // Add the items to the playlist
                playlist = expander.expand(locations,
                  titles, descriptions, trackTypes).build();
              }
            }
          }
          // The expander reports cancellation when a CANCEL intent reaches it during expand.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(
                BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // A later SAVE therefore writes the expanded playlist, not the one first loaded.
              lastPlaylist = playlist;

              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and then
            // SAVED or ERROR.
            if (storePlaylist) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, id);

          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {

        // Writes whatever lastPlaylist holds, from the last LOAD, EXPAND or setLastPlaylist.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getLastPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Updates both the field used in broadcasts and the saved value the static getters read.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    storeStatus(STATUS, status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * commit writes synchronously, so getStatus called right after setStatus returns already sees
   * the new value.
   */
  private void storeStatus(final String name, final PlaylistStatus value) {
    final SharedPreferences sharedPreferences =
      getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences
        .edit();

      if (editor != null) {
        editor.putString(name, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers must call setStatus before calling this.
   */
  private void broadcastError(final String filename,
    final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra(Audio628228_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(Audio628228_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(Audio628228_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Runs on the main thread even while onHandleIntent is busy, which is how a CANCEL reaches work
   * already in progress; the intent is still passed to super and queued, and onHandleIntent
   * ignores it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
    final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // If the loader is not null, then cancel it
        if (loader != null) {

          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }
        if (expander != null) {

          expander.cancel();

        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
