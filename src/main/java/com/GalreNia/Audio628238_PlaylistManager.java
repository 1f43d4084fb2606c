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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Progress
 * is kept in the status field and copied to shared preferences so the static is...() checks can
 * read it from other components. Results go out as local broadcasts.
 */
public class Audio628238_PlaylistManager
  extends IntentService
{
  /**
   * Static so the playlist outlives this service instance, which stops itself once its intent
   * queue is empty.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * Set only in onStartCommand and never cleared in this class, so after a CANCEL every later
   * request this instance handles is treated as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status;

  public Audio628238_PlaylistManager()
  {
    super("Audio628238_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.GalreNia.Audio628238.PlaylistManager.action.LOAD", null, paramContext, Audio628238_PlaylistManager.class);
    localIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
    // onHandleIntent uses 24 hours.
    localIntent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns a playlist only when it is fresh, and only then tells AudioService. Returns null for a
   * stale header, a missing file or an IO error. A cancelled or failed header read also returns
   * null and leaves the status unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localObject = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return localObject;
    // The FileNotFoundException handler must stay ahead of the IOException one, its superclass, or
    // a missing file would report ERROR_LOADING.
    try
    {
      long l = System.currentTimeMillis();
      this.loader.load(this, paramString);
      if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        return localObject;
      // A negative age (timestamp in the future) also counts as stale
      long age = l - this.loader.timestamp;
      // Example: with a max age of 86400000 and a header written 90000000 ms ago, the result is
      // STALE. A max age of 0 or less skips the check.
      if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
        setStatus(PlaylistStatus.STALE);
      else
      {
        localObject = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localObject);
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return localObject;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localObject;
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.GalreNia.Audio628238.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      boolean bool = localSharedPreferences.contains("STATUS");
      // valueOf throws on a string that is not a PlaylistStatus name. putStatus stores only name()
      // values, so the round trip holds while the constants keep their names.
      if (bool)
        localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }

  public static String getPrefsName()
  {
    return "com.GalreNia.Audio628238.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null or empty filename is reported as ERROR_SAVING. When the filename is null, the error
    // broadcast carries no FILENAME extra.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  /**
   * Keeps the field and the stored copy in step. broadcastError reads the field, so set the status
   * before broadcasting.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }

  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.GalreNia.Audio628238.PlaylistManager", 0);
    if (localSharedPreferences == null)
      return;
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    if (localEditor == null)
      return;
    localEditor.putString(paramString, paramPlaylistStatus.name());
    // commit() writes synchronously, so the stored status is already updated when the next
    // broadcast is sent.
    localEditor.commit();
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to run. Any other read or write is marked cancelled so it stops
    // when the service goes away.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.GalreNia.Audio628238.PlaylistManager.action.LOAD".equals(str1))
    {
      // LOADING is stored before the filename is checked, so an empty name still passes through
      // LOADING to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String str3 = paramIntent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
      // Defaults to 24 hours (86400000 ms) when the sender gives no max age.
      long l = paramIntent.getLongExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str3 == null) || ("".equals(str3)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str3, null);
        return;
      }
      Playlist localPlaylist3 = loadPlaylist(str3, l);
      // Checked before the null result so a cancelled load reports CANCELLED_LOADING rather than
      // PLAYLIST_NOT_LOADED.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str3, null);
        return;
      }
      if (localPlaylist3 == null)
      {
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        // STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
        // failed header read.
        localIntent3.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", this.status.name());
        localIntent3.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", str3);
        this.broadcaster.sendBroadcast(localIntent3);
        return;
      }
      if (localPlaylist3 != null)
      {
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        // Stored before the broadcast so receivers calling getCurrentPlaylist get the new
        // playlist.
        currentPlaylist = localPlaylist3;
        localIntent2.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", str3);
        localIntent2.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
        this.broadcaster.sendBroadcast(localIntent2);
      }
      return;
    }
    if ("com.GalreNia.Audio628238.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist2 = currentPlaylist;
      if (localPlaylist2 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str4 = localPlaylist2.id;
      int i1 = 0;
      // Each of these ids must name a string-array resource. The default 0 names none, and
      // getStringArray throws for it.
      int i = paramIntent.getIntExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str5 = paramIntent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
      // A null FILENAME passes this test, and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(str5)) && (paramIntent.getBooleanExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        i1 = 1;
      Playlist localPlaylist1;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str4);
        localPlaylist1 = null;
      }
      else if (localPlaylist2 == null)
      {
        localPlaylist1 = null;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources == null)
        {
          localPlaylist1 = null;
        }
        else
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.name);
          if (this.expander == null)
            localPlaylist1 = null;
          else
          {
            String[] files = localResources.getStringArray(i);
            String[] titles = localResources.getStringArray(j);
            String[] descriptions = localResources.getStringArray(k);
            String[] trackTypes = localResources.getStringArray(m);
            Playlist.PlaylistExpander localExpander = this.expander;
            localExpander.description = localPlaylist2.description;
            localExpander.artwork = localPlaylist2.artwork;
            localExpander.author = localPlaylist2.author;
            localExpander.category = localPlaylist2.category;
            localPlaylist1 = localExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that arrives during expand() overrides the built result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str4);
        return;
      }
      if (localPlaylist1 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist1);
        if (localPlaylist1 != null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.GalreNia.Audio628238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          // Replaced before the broadcast, so receivers and any later SAVE see the expanded
          // playlist.
          currentPlaylist = localPlaylist1;
          localIntent1.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
          this.broadcaster.sendBroadcast(localIntent1);
        }
        // Saving runs after EXPANDED is broadcast, so the status then moves on to SAVING and then
        // to SAVED or ERROR_SAVING.
        if (i1 != 0)
          savePlaylist(localPlaylist1, str5);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, str4);
      return;
    }
    if (("com.GalreNia.Audio628238.PlaylistManager.action.SAVE".equals(str1)))
    {
      setStatus(PlaylistStatus.SAVING);
      // currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.GalreNia.Audio628238.PlaylistManager.action.CANCEL".equals(str1));
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread. onHandleIntent runs requests one at a time, so a
    // queued CANCEL would only be seen after the running job ended.
    if ((paramIntent != null) && ("com.GalreNia.Audio628238.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
