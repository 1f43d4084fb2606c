/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts, and a status is written to shared preferences
 * so other components can poll it through readStatus. A load reads a file through a
 * PlaylistLoader, rejects it as stale past a max age, and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources and can save it afterwards; a save writes currentPlaylist to a file. Cancel intents
 * are caught in onStartCommand on the main thread and flag the loader or expander, which the
 * worker checks after each step.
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

// Handles background playlist loading / saving / expanding.  Only one at a time.
// ---------------------------------------------------------------------------------------------------
public class Audio628256_PlaylistManager extends IntentService
{
   /**
    * Both readStatus and putStatus drop the trailing dot from this prefix to get the preferences
    * file name, so they read and write the same file.
    */
   public static String getPrefix ()
   {
      return "com.GalreNia.Audio628256.PlaylistManager.";
   }

   private static final String BROADCAST_PREFIX = "com.GalreNia.Audio628256.PlaylistManager.broadcast.";
   public static final String ACTION_CANCEL = "com.GalreNia.Audio628256.PlaylistManager.action.CANCEL";
   private static final String ACTION_LOAD = "com.GalreNia.Audio628256.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.GalreNia.Audio628256.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.GalreNia.Audio628256.PlaylistManager.action.SAVE";

   public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   public static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";
   private static final String EXTRA_MAX_AGE_MILLISECS =
         "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * This is the preferences key under which the status name is stored. Broadcasts use
    * EXTRA_STATUS instead.
    */
   public static final String STATUS_INTENT_EXTRA = "STATUS";

   /**
    * 1000 * 60 * 60 = 3,600,000, and a day is 86,400,000, which still fits in an int.
    */
   public static final int HOUR_MILLISECS = 1000 * 60 * 60;
   private static final int DAY_MILLISECS = HOUR_MILLISECS * 24;
   /**
    * This is used only when a load intent carries no max-age extra.
    */
   public static final long DEFAULT_MAX_AGE_MILLISECS = DAY_MILLISECS;

   /**
    * Static, so it outlives a single intent and a single service instance. Load, expand and
    * setCurrentPlaylist write it; expand and save read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel intent; a new service instance starts with false.
    */
   private volatile boolean cancelled;
   /**
    * This holds the loader of the current load or save so a cancel or onDestroy can mark it
    * CANCELLED.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistExpander expander;

   private LocalBroadcastManager broadcastManager;

   public Audio628256_PlaylistManager ()
   {
      super ("Audio628256_PlaylistManager");
   }

   // A max age of 0 means the loaded playlist is never considered stale.
   static Intent createLoadIntent (Context context, String filename)
   {
      Intent intent = new Intent (ACTION_LOAD, null, context, Audio628256_PlaylistManager.class);
      intent.putExtra (EXTRA_FILENAME, filename);
      intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null when the load is cancelled, fails, is stale, is not found or hits an
    * IOException, and sets a matching status for the last three. When the loader reports cancelled
    * or failed, the status is left as the caller set it.
    */
   private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      playlistFile = new Playlist.PlaylistLoader ();
      if (playlistFile == null)
         return playlist;
      try
      {
         // The time is taken before reading, so time spent loading does not count toward the age.
         long now = System.currentTimeMillis ();
         playlistFile.load (this, filename);
         if (playlistFile.isCancelled () || playlistFile.hasFailed ())
            return playlist;
         long ageMillisecs = now - playlistFile.timestamp;
         // With a max of 86,400,000 and a file stamped 25 hours ago, the age is 90,000,000, so the
         // file is STALE. A negative age, meaning a future timestamp, is also STALE. A max of 0
         // skips the check.
         if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
         {
            setStatus (PlaylistStatus.STALE);
            return playlist;
         }
         playlist = playlistFile.getPlaylist (this);
         setStatus (PlaylistStatus.FRESH);
         AudioService.onPlaylistLoaded (playlist);
      }
      catch (FileNotFoundException e)
      {
         setStatus (PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
         e.printStackTrace ();
         setStatus (PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   }

   /**
    * Returns UNKNOWN when nothing is stored yet; a stored string that is not an enum name makes
    * valueOf throw.
    */
   static PlaylistStatus readStatus (ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences (getPrefix ().substring (0,
            getPrefix ().length () - 1), Context.MODE_PRIVATE);
      if (sharedPreferences != null)
         if (sharedPreferences.contains (STATUS_INTENT_EXTRA))
            status = PlaylistStatus.valueOf (sharedPreferences.getString (STATUS_INTENT_EXTRA,
                  PlaylistStatus.UNKNOWN.name ()));
      return status;
   }

   static void setCurrentPlaylist (Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist ()
   {
      return currentPlaylist;
   }

   /**
    * These helpers test the persisted status, not the live field, so any component with a context
    * can call them. They reflect the last setStatus even after the service has stopped.
    */
   static boolean isExpanding (ContextWrapper contextWrapper)
   {
      return readStatus (contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus (contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus (contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate ()
   {
      super.onCreate ();
      broadcastManager = LocalBroadcastManager.getInstance (this);
   }

   @Override
   public void onDestroy ()
   {
      // A loader that is saving is not touched here, so a write already under way is not
      // cancelled; loads and expansions are.
      if (status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.isPending () || playlistFile.isRunning ()))
         playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null && (expander.isPending () || expander.isRunning ()))
         expander.cancel ();
      super.onDestroy ();
   }

   @Override
   protected void onHandleIntent (Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction ();
         if (ACTION_LOAD.equals (action))
         {
            setStatus (PlaylistStatus.LOADING);
            String filename = intent.getStringExtra (EXTRA_FILENAME);
            // createLoadIntent passes 0, which turns off the staleness check; intents without the
            // extra get one day.
            long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals (filename))
            {
               setStatus (PlaylistStatus.ERROR_LOADING);
               broadcastError (filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
               // Cancellation is tested after loading returns, so a cancelled load sends an error
               // broadcast with CANCELLED_LOADING rather than NOT_LOADED, even if a playlist was
               // read. The expander test also covers an expand earlier in the same service
               // instance.
               if (cancelled || playlistFile != null && playlistFile.isCancelled () || expander != null &&
                     expander.isCancelled ())
               {
                  setStatus (PlaylistStatus.CANCELLED_LOADING);
                  broadcastError (filename, null);
                  return;
               }
               if (playlist != null)
               {
                  Intent loadedIntent = new Intent ();
                  loadedIntent.setAction (BROADCAST_LOADED);
                  loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                  // The playlist is stored before the broadcast, so receivers that call
                  // getCurrentPlaylist see the new one.
                  currentPlaylist = playlist;
                  loadedIntent.putExtra (EXTRA_FILENAME, filename);
                  loadedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast (loadedIntent);
               }
               else
               {
                  Intent notLoadedIntent = new Intent ();
                  notLoadedIntent.setAction (BROADCAST_NOT_LOADED);
                  notLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                  // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
                  // why nothing loaded.
                  notLoadedIntent.putExtra (EXTRA_STATUS, status.name ());
                  notLoadedIntent.putExtra (EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast (notLoadedIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals (action))
         {
            setStatus (PlaylistStatus.EXPANDING);
            // Expanding needs an earlier load or setCurrentPlaylist; otherwise it ends in
            // ERROR_EXPANDING.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null)
            {
               setStatus (PlaylistStatus.ERROR_EXPANDING);
               broadcastError (null, null);
               return;
            }
            Playlist expandedPlaylist = null;
            String basePlaylistId = basePlaylist.id;
            // A missing resource id defaults to 0, and getStringArray throws for that id, so all
            // four ids must be supplied.
            int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra (EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the flag set still reaches
            // savePlaylist, which rejects it with ERROR_SAVING.
            boolean saveAfter = ("".equals (filename)) ? false :
                  intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled)
            {
               setStatus (PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError (null, basePlaylist.id);
               return;
            }
            else
            {
               Resources resources = getResources ();
               if (resources != null)
               {
                  // The expanded playlist keeps the base id and name, and the other metadata is
                  // copied over below.
                  expander = new Playlist.PlaylistExpander (basePlaylist.id, basePlaylist.name);
                  if (expander != null)
                  {
                     String[] files = resources.getStringArray (filesResId);
                     String[] titles = resources.getStringArray (titlesResId);
                     String[] descriptions = resources.getStringArray (descriptionsResId);
                     String[] trackTypes = resources.getStringArray (trackTypesResId);
                     expander.description = basePlaylist.description;
                     expander.artwork = basePlaylist.artwork;
                     expander.author = basePlaylist.author;
                     expander.category = basePlaylist.category;
                     expandedPlaylist = expander.expand (files, titles, descriptions, trackTypes).build ();
                  }
               }
            }
            if (expander != null && expander.isCancelled ())
            {
               setStatus (PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError (null, basePlaylistId);
               return;
            }
            if (expandedPlaylist != null)
            {
               setStatus (PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded (expandedPlaylist);
               if (expandedPlaylist != null)
               {
                  Intent expandedIntent = new Intent ();
                  expandedIntent.setAction (BROADCAST_EXPANDED);
                  expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                  // Replacing currentPlaylist means a later save writes the expanded playlist.
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcastManager.sendBroadcast (expandedIntent);
               }
               // When a save follows, both the expanded and saved broadcasts go out, and the final
               // status becomes SAVED or ERROR_SAVING.
               if (saveAfter)
               {
                  savePlaylist (expandedPlaylist, filename);
                  return;
               }
            }
            else
            {
               setStatus (PlaylistStatus.ERROR_EXPANDING);
               broadcastError (null, basePlaylistId);
            }
         }
         else if (ACTION_SAVE.equals (action))
         {
            setStatus (PlaylistStatus.SAVING);
            String filename = intent.getStringExtra (EXTRA_FILENAME);
            // The playlist is read when this intent is handled, so a save queued after an expand
            // writes the expanded playlist.
            Playlist playlist = currentPlaylist;
            savePlaylist (playlist, filename);
         }
         else
            // Cancellation is handled in onStartCommand.
            if (ACTION_CANCEL.equals (action))
               ;
      }
   }

   /**
    * Rejects a null playlist and a null or empty filename with ERROR_SAVING and an error broadcast
    * before creating a loader.
    */
   private void savePlaylist (Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals (filename))
      {
         setStatus (PlaylistStatus.ERROR_SAVING);
         broadcastError (filename, null);
         return;
      }
      setStatus (PlaylistStatus.SAVING);
      // The loader is stored in playlistFile so a cancel can reach it, though onDestroy skips it
      // while the status is SAVING.
      playlistFile = new Playlist.PlaylistLoader (playlist);
      if (playlistFile == null)
         return;
      try
      {
         playlistFile.save (this, filename);
         setStatus (PlaylistStatus.SAVED);
         broadcastPlaylistSaved (filename);
      }
      catch (IOException e)
      {
         e.printStackTrace ();
         setStatus (PlaylistStatus.ERROR_SAVING);
         broadcastError (filename, null);
      }
   }

   /**
    * Runs on the main thread as each intent arrives, so a cancel reaches the job that is running
    * now instead of waiting behind it in the queue. The cancel intent is still passed to super and
    * queued, and onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand (Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction ();
         if (ACTION_CANCEL.equals (action))
         {
            cancelled = true;
            if (playlistFile != null)
               playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel ();
            // Asks the service to stop, which leads to onDestroy.
            stopSelf ();
         }
      }
      return super.onStartCommand (intent, flags, startId);
   }

   /**
    * The status is kept both in the field, which broadcasts read, and in preferences, which
    * readStatus reads.
    */
   private void setStatus (PlaylistStatus status)
   {
      this.status = status;
      putStatus (STATUS_INTENT_EXTRA, status);
   }

   /**
    * The status comes from the field, so every caller calls setStatus first.
    */
   private void broadcastError (String filename, String playlistId)
   {
      Intent intent = new Intent ();
      intent.setAction (BROADCAST_ERROR);
      intent.addCategory (Intent.CATEGORY_DEFAULT);
      intent.putExtra (EXTRA_STATUS, status.name ());
      if (filename != null)
         intent.putExtra (EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast (intent);
   }

   private void broadcastPlaylistSaved (String filename)
   {
      Intent intent = new Intent ();
      intent.setAction (BROADCAST_SAVED);
      intent.addCategory (Intent.CATEGORY_DEFAULT);
      intent.putExtra (EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast (intent);
   }

   private void putStatus (String key, PlaylistStatus value)
   {
      SharedPreferences sharedPreferences = getSharedPreferences (getPrefix ().substring (0,
            getPrefix ().length () - 1), Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit ();
         if (editor != null)
         {
            editor.putString (key, value.name ());
            // commit writes synchronously, so a readStatus call right after this sees the new
            // value.
            editor.commit ();
         }
      }
   }
}

// ---------------------------------------------------------------------------------------------------
