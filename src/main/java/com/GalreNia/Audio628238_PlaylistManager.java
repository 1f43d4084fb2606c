/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND and SAVE action intents, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, so static helpers
 * such as readStatus let other components check progress. The static currentPlaylist holds the
 * last loaded or expanded playlist and is the input to EXPAND and SAVE, so a LOAD or
 * setCurrentPlaylist has to come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, which marks the loader and expander cancelled so the worker sees it after loading or
 * expanding.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628238_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance; written by a successful LOAD or EXPAND and by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Replaced on each load and each save, so CANCEL and onDestroy reach whichever operation is
   * current.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status;

  public Audio628238_PlaylistManager()
  {
    super("Audio628238_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Max age 0 turns off the staleness check in loadPlaylist, so any readable file is accepted; an
   * intent without this extra gets one day instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.GalreNia.Audio628238.PlaylistManager.action.LOAD", null, context, Audio628238_PlaylistManager.class);
    intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the load succeeds and is fresh; otherwise null, with status set
   * to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was cancelled or
   * failed.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return playlist;
    try
    {
      // Taken before loading, so age is measured from when the load began.
      long startTime = System.currentTimeMillis();
      this.loader.load(this, filename);
      if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        return playlist;
      // A negative age (timestamp in the future) also counts as stale
      long age = startTime - this.loader.timestamp;
      // Example: maxAge is 86400000 and the saved timestamp is two days before startTime, so age
      // is 172800000, which exceeds maxAge, giving STALE and a null result.
      if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        setStatus(PlaylistStatus.STALE);
      else
      {
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so this catch has to come first to
      // record NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.GalreNia.Audio628238.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefsName()
  {
    return "com.GalreNia.Audio628238.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING; a successful
   * write ends in SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Field and preferences change together, so broadcasts built from the field match what
   * readStatus reports.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.GalreNia.Audio628238.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    editor.putString(key, status.name());
    // commit writes synchronously, so the new status is readable as soon as setStatus returns;
    // blocking is acceptable on the worker thread.
    editor.commit();
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Reads the status field, so each caller sets the error status before calling this.
    intent.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast sent from onHandleIntent depends on this being set first.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Skipped while status is SAVING, so a file write in progress is left to finish; any running
    // or pending expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.GalreNia.Audio628238.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
      // Defaults to one day when the extra is missing.
      long maxAge = intent.getLongExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loaded = loadPlaylist(filename, maxAge);
      // CANCEL can arrive on the main thread during the load, so cancellation is checked only once
      // loadPlaylist returns.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (loaded == null)
      {
        // The STATUS extra tells receivers why, for example STALE or NOT_FOUND.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      if (loaded != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // Published before the broadcast, so receivers calling getCurrentPlaylist get the new
        // playlist.
        currentPlaylist = loaded;
        loadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        loadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
        this.broadcaster.sendBroadcast(loadedIntent);
      }
      return;
    }
    if ("com.GalreNia.Audio628238.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      int saveAfterExpanding = 0;
      // All four extras need to name string-array resources; each defaults to 0 when absent.
      int filesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
      // Saving needs the flag set and a non-empty filename; a null filename passes here, but
      // savePlaylist then rejects it with ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = 1;
      Playlist expanded;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        expanded = null;
      }
      else if (source == null)
      {
        expanded = null;
      }
      else
      {
        Resources res = getResources();
        if (res == null)
        {
          expanded = null;
        }
        else
        {
          this.expander = new Playlist.PlaylistExpander(source.id, source.name);
          if (this.expander == null)
            expanded = null;
          else
          {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander expander = this.expander;
            // Only the tracks come from resources; id, name and the other metadata are copied from
            // the source playlist.
            expander.description = source.description;
            expander.artwork = source.artwork;
            expander.author = source.author;
            expander.category = source.category;
            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // The expander may have been cancelled from the main thread while expand ran.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        // Runs after the expanded broadcast, so status moves from EXPANDED to SAVING and then to
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding != 0)
          savePlaylist(expanded, filename);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if (("com.GalreNia.Audio628238.PlaylistManager.action.SAVE".equals(action)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds; when it is null savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.GalreNia.Audio628238.PlaylistManager.action.CANCEL".equals(action));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here because onHandleIntent takes queued intents one at a time, so a CANCEL sent
    // there would only run after the current job.
    if ((intent != null) && ("com.GalreNia.Audio628238.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on to the queue after the flags are set.
    return super.onStartCommand(intent, flags, startId);
  }
}
