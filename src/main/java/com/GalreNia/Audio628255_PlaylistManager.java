/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept both in the instance's
 * status field and in private SharedPreferences, so static helpers such as getStatus can answer
 * without a service instance. The current playlist lives in a static field: a load fills it, an
 * expand replaces it and a save reads it, so an expand or save needs an earlier load or a call to
 * setLoadedPlaylist. Cancel requests skip the queue in onStartCommand and flag the current loader
 * and expander, so the running job can notice them.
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

public class Audio628255_PlaylistManager extends IntentService
{
	/**
	 * Namespace for the keys, actions and extras below. Extras use EXTRA_PREFIX, which leaves out
	 * the Audio628255 segment that the action names carry.
	 */
	private final static String P = "com.GalreNia.";
	private final static String PREFS_KEY = P + "Audio628255.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";
	
	/**
	 * Playlist shared across the process: jobs use it, and callers reach it through
	 * setLoadedPlaylist and getLoadedPlaylist. A successful load or expand overwrites it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Yields "com.GalreNia.Audio628255.PlaylistManager.", the stem of the ACTION_ constants.
	 */
	public static String getPrefix() {return P + "Audio628255.PlaylistManager.";}
	
	public static final String ACTION_LOAD      = P + "Audio628255.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND    = P + "Audio628255.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE      = P + "Audio628255.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL    = P + "Audio628255.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_PREFIX                  = P + "PlaylistManager.extra.";
	private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_PLAYLIST_LOADED        = P + "Audio628255.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED    = P + "Audio628255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED      = P + "Audio628255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED         = P + "Audio628255.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR                  = P + "Audio628255.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Set in onCreate and used for every broadcast, so receivers must be registered with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio628255_PlaylistManager()
	{
		super("Audio628255_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so it works with no running
	 * service; with no stored entry it reports UNKNOWN. Stored strings come from saveStatus, which
	 * writes enum names, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, android.content.ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is marked CANCELLED only when it is loading or saving and status is not SAVING,
		// so a save in progress is left to finish.
		if (this.status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isLoading() || playlistFile.isSaving()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Only an expander that is pending or running is cancelled; a finished one is left alone.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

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
				// Status changes first, so getStatus callers see LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins over any result: even a loaded playlist is dropped, status
					// becomes CANCELLED_LOADING, and the error broadcast carries the filename.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The playlist goes into the static field before the broadcast, so
							// receivers can fetch it through getLoadedPlaylist.
							loadedPlaylist = playlist;
							
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, for example STALE for an old
						// file or NOT_FOUND for a missing one, so receivers can tell the cases
						// apart.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load. With none, status becomes
				// ERROR_EXPANDING and the error broadcast carries neither filename nor id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the flag and a filename other than "". A null
					// filename passes this test, because !"".equals(null) is true, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					// A cancel that arrived before this job started stops it before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else
					{
						expanded = expandPlaylist(filesResId, titlesResId,
							descriptionsResId, trackTypesResId, playlist);
					}
	
					// Checked after expandPlaylist returns, because a cancel on the main thread
					// can land while expansion runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						// AudioService is told of the expansion before the broadcast goes out. The
						// expanded playlist replaces the loaded one, so a later SAVE writes it.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							loadedPlaylist = expanded;
							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// The save runs on the same worker thread, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING before the next queued
						// intent starts.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now. If nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker's queue, so a CANCEL can
	 * reach a job that is still running. The CANCEL intent is still passed to super and queued,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The LOAD and EXPAND paths check this flag. The loader and expander are flagged
				// too, so their own isCancelled checks report the cancel.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds an explicit LOAD intent with max age 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio628255_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. A stale, cancelled, failed or
	 * missing file yields null with the matching status set; a cancel or failure without an
	 * exception leaves status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistFile = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		
		if (playlistFile != null)
		{
			PlaylistStatus errorStatus = null;
			try
			{
				// The current time is read before loading, so the time spent reading the file does
				// not count toward the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					;// cancelled or failed
				else
				{
					final long age = now - playlistFile.timestamp;
					// Example with the one-day default: a timestamp 90,000,000 ms before now gives
					// an age of 90,000,000, which is over 86,400,000, so the result is STALE. A
					// timestamp after now gives a negative age, also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only of fresh playlists.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported apart from other I/O errors. The status is set once,
				// after both catches.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
	
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		
		return result;
	}
	
	/**
	 * Used by SAVE and by EXPAND with saving. A null playlist or a null or empty filename sets
	 * ERROR_SAVING and broadcasts an error without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The wrapping loader is stored in playlistFile, so onStartCommand and onDestroy can
			// see the save.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the persisted copy together. broadcastError reads the field, so
	 * callers must set status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * their absence.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Builds a new playlist from four parallel string arrays in resources, carrying over the id,
	 * name, description, artwork, author and category of the given one. The expander is stored in
	 * its field before use, so a cancel can reach it; a null result means no Resources were
	 * available.
	 */
	private Playlist expandPlaylist(int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, Playlist playlist)
	{
		Playlist result = null;

		String[] files = null;
		String[] titles = null;
		String[] descriptions = null;
		String[] trackTypes = null;

		Resources res = getResources();
		if (res != null)
		{
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null)
			{
				files = res.getStringArray(filesResId);
				titles = res.getStringArray(titlesResId);
				descriptions = res.getStringArray(descriptionsResId);
				trackTypes = res.getStringArray(trackTypesResId);

				Playlist.PlaylistExpander current = expander;
				current.description = playlist.description;
				current.artwork = playlist.artwork;
				current.author = playlist.author;
				current.category = playlist.category;
				result = current.expand(files, titles, descriptions, trackTypes).build();
			}
		}

		return result;
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences.Editor editor = null;

		SharedPreferences prefs =
			getSharedPreferences(PREFS_KEY, android.content.ContextWrapper.MODE_PRIVATE);
		if (prefs != null)
			editor = prefs.edit();

		if (editor != null)
		{
			editor.putString(key, value.name());
			// commit writes synchronously, so the new status is stored before any later getStatus
			// call reads it.
			editor.commit();
		}
	}
}
