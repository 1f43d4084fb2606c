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
 * Intent-driven service that manages the playlists. <br />
 * Handles the following user intents:
 * <UL>
 * <LI>com.GalreNia.Audio628213.PlaylistManager.action.LOAD</LI>
 * <LI>com.GalreNia.Audio628213.PlaylistManager.action.SAVE</LI>
 * <LI>com.GalreNia.Audio628213.PlaylistManager.action.EXPAND</LI>
 * <LI>com.GalreNia.Audio628213.PlaylistManager.action.CANCEL</LI>
 * </UL>
 * Most of these actions take a filename and provide broadcast notification on
 * completion. Notables:
 * <UL>
 * <LI>ACTION_LOAD broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR</LI>
 * <LI>ACTION_SAVE broadcasts PLAYLIST_SAVED or ERROR</LI>
 * <LI>ACTION_EXPAND broadcasts PLAYLIST_EXPANDED, or ERROR, and can be instructed
 * to save the file afterwards (see extras, later)</LI>
 * <LI>ACTION_CANCEL requires no parameters; it cancels a pending LOAD, SAVE or
 * EXPAND operation, and stops the service.</LI>
 * </UL>
 *
 * Each PlaylistManager action takes some extra parameter(s):
 * <UL>
 * <LI>ACTION_LOAD <ul><li>FILENAME (String value): the name of the file to load the playlist from</li>
 * <li>MAX_AGE_MILLISECS (long value): maximum age above which a persisted playlist is considered to be stale</li>
 * </ul>
 * <LI>ACTION_SAVE <ul><li>FILENAME (String value): name of file to save loaded playlist to</li></ul></LI>
 * <LI>ACTION_EXPAND <ul><li>FILES_RES_ID (int value): resource id of a strings array resource</li>
 * <li>TITLES_RES_ID (int value): resource id of a strings array resource</li>
 * <li>DESCRIPTIONS_RES_ID (int value): resource id of a strings array resource</li>
 * <li>TRACK_TYPES_RES_ID (int value): resource id of a strings array resource</li>
 * <li>(optional) FILENAME (String value): name of file to save the expanded playlist to</li>
 * <li>(optional) SAVE_AFTER_EXPANDING (boolean value): whether to save the playlist after expanding</li>
 * </ul></LI>
 * <li>ACTION_CANCEL has no extras.</li>
 * </UL>
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 * @see AudioService
 */
public class Audio628213_PlaylistManager extends IntentService {

	/** Status of the playlist (advisory). */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
	 * that runs onHandleIntent, so they are volatile; a cancel must reach a running load or expand
	 * without waiting for it to finish.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/* Starts:
	 * Static members
	 */
	
	private static Playlist loadedPlaylist;
	
	/**
	 * Static accessor to the current playlist.
	 * @return the current playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Used to get the overall status of the playlist manager-relevant operations.
	 * @param caller a caller context. The function retrieves the shared preferences
	 * pertaining to this type of service.
	 * @return the status of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		// UNKNOWN when no status was ever written. A stored string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = caller.getSharedPreferences("com.GalreNia.Audio628213.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return result;
	}
	
	/**
	 * Checks whether the expander is running.
	 * @param caller a caller context. The function retrieves the shared preferences
	 * pertaining to this type of service.
	 * @return true if the playlist is expanding, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the loader is running.
	 * @param caller a caller context. The function retrieves the shared preferences
	 * pertaining to this type of service.
	 * @return true if the loader is active, otherwise false.
	 */
	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		// EXPANDING counts as loading too, because an expand replaces the loaded playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the saver is running.
	 * @param caller a caller context. The function retrieves the shared preferences
	 * pertaining to this type of service.
	 * @return true if the saver is active, otherwise false.
	 */
	static boolean isSaving(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		// EXPANDING counts as saving too, because an expand may end in a save
		// (SAVE_AFTER_EXPANDING).
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Prefix string for intent actions.
	 * @return prefix string for intent actions.
	 */
	public static String getPrefix() {
		return "com.GalreNia.Audio628213.PlaylistManager.";
	}
	
	/**
	 * Creates an intent to load a playlist.
	 * @param context used to access service.
	 * @param fileName filename to load from.
	 * @return a loading intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio628213_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// 0 means no age limit. Without this extra, onHandleIntent applies a one-day limit
		// (86400000 ms).
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Synchronously loads the playlist from a stored file.
	 * @param fileName the name of the file to load from.
	 * @param maxAgeMillisecs maximum age of a loadable file; 0 means unbounded;
	 * @return the loaded playlist, or null if not found or too old.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request, not from when a slow load ends.
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				// If the load was cancelled or failed without an exception, the result stays null
				// and the status is left as set by the caller (LOADING).
				if (storage.isCancelled() == false && storage.hasFailed() == false) {
					long age = now - storage.timestamp;
					// A negative age (file timestamp ahead of the clock) is rejected as stale
					// unless the limit is 0. Example: limit 86400000 and a file saved 2 days ago
					// gives STALE, null, and then PLAYLIST_NOT_LOADED.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = storage.getPlaylist(this);
						// Set status
						setStatus(PlaylistStatus.FRESH);
						
						// loadedPlaylist is not set here; broadcastLoaded sets it just before
						// notifying receivers.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						// Playlist is too stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Saves the specified playlist to a file with specified filename.
	 * @param playlist the playlist to save.
	 * @param name the name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String name) {
		// A missing playlist or empty name reports ERROR; a null name is simply left out of the
		// error broadcast.
		if (playlist == null || name == null || "".equals(name)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// storage now holds the saver, so a CANCEL arriving during the save marks this saver,
			// not an earlier loader.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, name);
					// Set status
					setStatus(PlaylistStatus.SAVED);
					// Broadcast
					broadcastSaved(name);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(name, null);
				}
			}
		}
	}
	
	/**
	 * Sets the status of the service and writes it to the shared prefs.
	 * @param newStatus the new status for the service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so getStatus in another component sees the new value once
		// this returns.
		status = newStatus;
		// Write to shared preferences for external inspection by other contexts
		putStatus("STATUS", status);
	}

	/**
	 * Broadcasts ACTION_PLAYLIST_LOADED for specified file and playlist.
	 * @param filename the name of the file the playlist is loaded from.
	 * @param playlist  the loaded playlist. 
	 */
	private void broadcastLoaded(final String filename, final Playlist playlist) {
		// A null playlist sends nothing. The static is set before sending, so receivers calling
		// getLoadedPlaylist get this playlist.
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcasts ACTION_PLAYLIST_EXPANDED for specified playlist.
	 * @param playlist the expanded playlist.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Replacing the loaded playlist here means a following SAVE, or the save-after-expand,
			// writes the expanded playlist.
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcasts ACTION_PLAYLIST_SAVED for specified file.
	 * @param filename the name of the file the playlist is saved to.
	 */
	private void broadcastSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts ACTION_ERROR for specified file and playlist. At most one of filename
	 * and playlistId is non-null, since this is an either-or.
	 * @param filename the name of the file the playlist is loaded from/saved to.
	 * @param playlistId the id of the loaded/saved playlist. 
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so setStatus must be called before every
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.GalreNia.Audio628213.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString(name, status.name());
				preferenceEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled on destroy; only pending or running loads are
		// marked CANCELLED.
		boolean loading = ( (status != PlaylistStatus.SAVING) && 
				(storage != null) ) &&
				(storage.isPending() || storage.isRunning());
		if (loading) {
			storage.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoading reports true for the whole request, including the
				// early-error path.
				setStatus(PlaylistStatus.LOADING);
		
				// ACTION_LOAD event handling
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is absent: one day (86400000 ms). createLoadIntent always
				// passes 0, meaning no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Check for user-driven cancellation
					if (cancelled || 
							((storage != null) && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null) {
						// Load failed
						broadcastFileLoadError(fileName);
					}
					else {
						// Load completed
						broadcastLoaded(fileName, playlist);
					}
				}
			}
			else
				
			if (ACTION_EXPAND.equals(action)) {
				// ACTION_EXPAND event handling
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static, so a concurrent replacement does not change which
				// playlist is expanded.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four ids are required. 0 is never a valid resource id, so getStringArray
					// throws Resources.NotFoundException for a missing extra.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; the save then fails in savePlaylist with
					// ERROR_SAVING, sent after PLAYLIST_EXPANDED.
					final boolean saveAfterExpand = !"".equals(fileName) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Check for user-driven cancellation
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									// Load array resources
									String files[] = r.getStringArray(filesResId);
									String titles[] = r.getStringArray(titlesResId);
									String descriptions[] = r.getStringArray(descriptionsResId);
									String trackTypes[] = r.getStringArray(trackTypesResId);
									
									// Set attributes into expander
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.artwork = playlist.artwork;
									
									// Do expansion
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// The expander can also be cancelled from onStartCommand or onDestroy while
					// expand() runs; that is reported as CANCELLED_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							broadcastExpanded(expandedPlaylist);
							
							if (saveAfterExpand) {
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no loaded playlist to expand, so the error carries neither a file
					// name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
				}
			}
			else
				
			if (ACTION_SAVE.equals(action)) {
				// ACTION_SAVE event handling
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when this intent is handled, which may be the
				// result of an earlier expand.
				final Playlist playlist = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else
				
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				
			}
		}
	}
	
	private void broadcastFileLoadError(final String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when
		// the loader failed without an exception.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes intents one at a
			// time; a CANCEL queued there would only run after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Stop loading
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Stop expanding
				if (expander != null) {
					expander.cancel();
				}
				
				// Service fully stops here
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); 
	}
	
	//------------------------------------------------------------------------

	/**
	 * Broadcast event notifying a loading task successfully completed.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
		getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast event notifying a loading task failed to complete.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast event notifying an expanding task successfully completed.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast event notifying a saving task successfully completed.
	 */
	public static final String ACTION_PLAYLIST_SAVED =
		getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast event notifying an error occurred.
	 */
	public static final String ACTION_ERROR =
		getPrefix() + "broadcast.ERROR";

	/**
	 * Request to load playlist.
	 */
	public static final String ACTION_LOAD =
		getPrefix() + "action.LOAD";

	/**
	 * Request to save playlist.
	 */
	public static final String ACTION_SAVE =
		getPrefix() + "action.SAVE";

	/**
	 * Request to expand playlist from array resources.
	 */
	public static final String ACTION_EXPAND =
		getPrefix() + "action.EXPAND";
	
	/**
	 * Request to cancel a pending operation and stop the service.
	 */
	public static final String ACTION_CANCEL = 
		getPrefix() + "action.CANCEL";
	
	/**
	 * Request extra specifying backing filename
	 */
	public static final String EXTRA_FILENAME = 
		"com.GalreNia.PlaylistManager.extra.FILENAME";
	
	/**
	 * Request extra specifying within how much time a saved playlist expires
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Request extra specifying playlist id
	 */
	public static final String EXTRA_PLAYLIST_ID = 
		"com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Request extra specifying status
	 */
	public static final String EXTRA_STATUS = 
		"com.GalreNia.PlaylistManager.extra.STATUS";
	
	/**
	 * Request extra specifying resource id of files pertaining to a playlist to be expanded
	 */
	public static final String EXTRA_FILES_RES_ID = 
		"com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Request extra specifying resource id of titles pertaining to a playlist to be expanded
	 */
	public static final String EXTRA_TITLES_RES_ID = 
		"com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Request extra specifying resource id of track descriptions pertaining to a playlist to be expanded
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Request extra specifying resource id of track types pertaining to a playlist to be expanded
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Request extra specifying whether to save the playlist after expanding
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	public Audio628213_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio628213_PlaylistManager");
	}
	
}
