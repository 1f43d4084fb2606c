/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * keeps it in memory and also writes it to shared preferences, so the static readStatus,
 * isLoading, isExpanding and isSaving calls can check progress from any component. The last loaded
 * or expanded playlist lives in a static field, so expand and save only work after a successful
 * load, and expand replaces it with the expanded result. A CANCEL intent is handled on the main
 * thread in onStartCommand. It flags the loader and expander fields, which the worker thread
 * checks after each step.
 */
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
 * Operations to manage playlists: load, save, expand (add tracks from resource arrays to the playlist that was just loaded).
 * Each request is handled on the IntentService worker thread, and results are sent as local broadcasts.
 */
public class Audio628216_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names only; the extra keys below use their own
	 * "com.GalreNia.PlaylistManager.extra." prefix.
	 */
	public static String getActionPrefix() { return "com.GalreNia.Audio628216.PlaylistManager."; }
	/** Broadcast sent after a playlist is successfully loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = Audio628216_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent after a successful expand, with EXTRA_PLAYLIST_ID set to the id of the expanded
	 * playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio628216_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = Audio628216_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS with the current status name, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID
	 * only when they are non-null.
	 */
	public static final String BROADCAST_ERROR = Audio628216_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	/**
	 * Sent when a load finishes without a playlist and without being cancelled, with EXTRA_STATUS
	 * and EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio628216_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_LOAD = Audio628216_PlaylistManager.getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = Audio628216_PlaylistManager.getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = Audio628216_PlaylistManager.getActionPrefix() + "action.SAVE";
	/**
	 * Never queued as work: onStartCommand acts on it at once, and onHandleIntent ignores it.
	 */
	public static final String ACTION_CANCEL = Audio628216_PlaylistManager.getActionPrefix() + "action.CANCEL";
	/**
	 * Four integer extras naming string-array resources; onHandleIntent reads them with a default
	 * of 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * newLoadIntent sets this to 0L, which turns the age check off; when the extra is absent,
	 * onHandleIntent uses 24 hours instead.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Has no effect when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";

	/** Name for the SharedPreferences file that stores current playlist-related status */
	public static final String STATUS_PREFS_NAME = "com.GalreNia.Audio628216.PlaylistManager";
	/** Key for a string representation of PlaylistStatus */
	public static final String STATUS_KEY = "STATUS";

	/** Playlist last successfully loaded or expanded by this service. */
	private static Playlist loadedPlaylist;
	/** The PlaylistFile currently being loaded or saved, if any */
	private volatile Playlist.PlaylistLoader loader;
	/** The PlaylistExpander currently expanding the playlist, if any */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; it is read on the main thread in onDestroy while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Set when a CANCEL intent arrives while this service is working */
	private volatile boolean cancelled;
	/** Local broadcast manager used to post results */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * The name given to super names the worker thread.
	 */
	public Audio628216_PlaylistManager() {
		super("Audio628216_PlaylistManager");
	}
	
	/** Construct an intent to load a playlist in the background, with no time limit */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio628216_PlaylistManager.ACTION_LOAD, null, context, Audio628216_PlaylistManager.class);
		intent.putExtra(Audio628216_PlaylistManager.EXTRA_FILENAME, filename);
		// Sets 0L explicitly because leaving the extra out would apply the 24-hour limit in
		// onHandleIntent.
		intent.putExtra(Audio628216_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from an openable source
	 * @param filename Name (client-defined) of the playlist file to read
	 * @param maxAgeMillisecs Maximum age beyond which the file is considered too old to be used,
	 * in milliseconds. Pass 0L to ignore date.
	 * @return The loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can mark this loader cancelled from
		// the main thread while load runs.
		this.loader = new Playlist.PlaylistLoader();
		
		PlaylistStatus loadError = null;
		if(this.loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the measured age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled or failed load leaves playlist null and loadError null, so the
				// status stays at whatever the caller set, e.g. LOADING.
				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// A negative age means the file's timestamp is in the future; e.g. with
					// maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before now, age
					// exceeds the limit and the result is STALE.
					if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						loadError = PlaylistStatus.STALE;
					} else {
						playlist = this.loader.getPlaylist(this);
						// FRESH is recorded before AudioService is told about the new playlist.
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so this catch must come before the
				// IOException catch to get its own NOT_FOUND status.
				loadError = PlaylistStatus.NOT_FOUND;
			} catch(IOException ex) {
				ex.printStackTrace();
				loadError = PlaylistStatus.ERROR_LOADING;
			}
			// The status is only written here on error; success already set FRESH above.
			if(loadError != null) {
				this.setStatus(loadError);
			}
		}
		return playlist;
	}
	
	/**
	 * Return the PlaylistManager's current status as stored in the shared preferences
	 * @return PlaylistStatus value, using UNKNOWN as a default
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		PlaylistStatus result = defaultValue;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException for a stored string that is not a
				// constant name; saveStatus always stores name(), so the values it writes match.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * @return Playlist last loaded or expanded by this service
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	/** Is the PlaylistManager currently expanding a playlist? */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so a service destroyed mid-expand still reports EXPANDING,
		// because onDestroy does not change the status.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Is the PlaylistManager currently loading or expanding a playlist? */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus workingStatus = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return workingStatus == PlaylistStatus.LOADING || workingStatus == PlaylistStatus.EXPANDING;
	}
	
	/** Is the PlaylistManager currently saving or expanding a playlist? */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus workingStatus = readStatus(context);
		return workingStatus == PlaylistStatus.SAVING || workingStatus == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// No playlist or filename to save to: report an error.
		if(playlistToSave == null || filename == null || "".equals(filename)) {
			// A null or empty filename, or no loaded playlist, fails before any loader is created.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL that arrives now reaches the saving loader.
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if(this.loader != null) {
				try {
					this.loader.save(this, filename);
					// SAVED and its broadcast follow only a save call that returned without
					// throwing.
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast helper can rely on
		// broadcastManager being set.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left alone when status is SAVING; other loader work is marked
		// cancelled by setting its state directly.
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Runs on the main thread before the intent is queued, so cancellation takes effect while
		// earlier work is still running instead of waiting behind it.
		if(intent != null && Audio628216_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// Stays true for the rest of this service instance; later LOAD and EXPAND requests
			// then report cancellation.
			this.cancelled = true;
			if(this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The service can receive a null intent, and then no branch does any work.
		final String actionName = intent != null ? intent.getAction() : null;
		Playlist playlist = null;

		if(intent == null) {
		} else if(Audio628216_PlaylistManager.ACTION_LOAD.equals(actionName)) {
			// LOADING is recorded first so isLoading reports true for the whole load.
			this.setStatus(PlaylistStatus.LOADING);
			String fileToLoad = intent.getStringExtra(Audio628216_PlaylistManager.EXTRA_FILENAME);
			// Max age: by default, any playlist files older than 24 hours is considered too old to load
			final long maxAgeMillisecs = intent.getLongExtra(Audio628216_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
			// An empty or missing filename fails at once with ERROR_LOADING.
			if(fileToLoad == null || "".equals(fileToLoad)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileToLoad, null);
			} else {
				playlist = this.loadPlaylist(fileToLoad, maxAgeMillisecs);
				// Loading was cancelled
				if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileToLoad, null);
				} else if(playlist != null) {
					if(playlist != null) {
						// Playlist loaded successfully
						Intent broadcast = new Intent();
						broadcast.setAction(Audio628216_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigns the static field through an instance reference; all instances
						// share it.
						this.loadedPlaylist = playlist;
						broadcast.putExtra(Audio628216_PlaylistManager.EXTRA_FILENAME, fileToLoad);
						broadcast.putExtra(Audio628216_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Failed to load playlist
					Intent broadcast = new Intent();
					broadcast.setAction(Audio628216_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells the client why the load failed, e.g. STALE or
					// NOT_FOUND as set by loadPlaylist.
					broadcast.putExtra(Audio628216_PlaylistManager.EXTRA_STATUS, this.status.name());
					broadcast.putExtra(Audio628216_PlaylistManager.EXTRA_FILENAME, fileToLoad);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if(Audio628216_PlaylistManager.ACTION_EXPAND.equals(actionName)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// A local copy of the static field, so this expand works on one playlist even if the
			// field changes later.
			Playlist loadedPlaylist = this.loadedPlaylist;
			// Nothing loaded that could be expanded
			if(loadedPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String expandedPlaylistId = loadedPlaylist != null ? loadedPlaylist.id : null;
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] types = null;

			final int defaultID = 0;
			// Each of the four IDs must name a string-array resource; with the default 0,
			// getStringArray throws Resources.NotFoundException.
			final int filesResID = intent.getIntExtra(Audio628216_PlaylistManager.EXTRA_FILES_RES_ID, defaultID);
			final int titlesResID = intent.getIntExtra(Audio628216_PlaylistManager.EXTRA_TITLES_RES_ID, defaultID);
			final int descriptionsResID = intent.getIntExtra(Audio628216_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, defaultID);
			final int typesResID = intent.getIntExtra(Audio628216_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, defaultID);
			String filename = intent.getStringExtra(Audio628216_PlaylistManager.EXTRA_FILENAME);
			// A null filename passes the empty-string test, so saving is attempted, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio628216_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			// Catches a CANCEL that arrived before expansion started.
			if(this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, loadedPlaylist != null ? loadedPlaylist.id : null);
				return;
			} else {
				Resources resources = null;
				if(loadedPlaylist != null && (resources = this.getResources()) != null) {
					// Stored in the field so that CANCEL can reach it; the metadata copied below
					// carries name, artwork, description and category into the result.
					this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
					if(this.expander != null) {
						files = resources.getStringArray(filesResID);
						titles = resources.getStringArray(titlesResID);
						descriptions = resources.getStringArray(descriptionsResID);
						types = resources.getStringArray(typesResID);
						this.expander.name = loadedPlaylist.name;
						this.expander.artwork = loadedPlaylist.artwork;
						this.expander.description = loadedPlaylist.description;
						this.expander.category = loadedPlaylist.category;
						// The arrays are passed in resource order; build turns the expanded result
						// into a new Playlist.
						playlist = this.expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// Detects a cancel that arrived during expand, after the earlier check of the
			// cancelled flag.
			boolean wasCancelled = this.expander != null && this.expander.isCancelled();
			if(wasCancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, expandedPlaylistId);
			} else if(playlist != null) {
				// Playlist expanded successfully
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the client broadcast goes out.
				AudioService.onPlaylistExpanded(playlist);
				// Response to client
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Audio628216_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE writes the
					// expanded version.
					this.loadedPlaylist = playlist;
					broadcast.putExtra(Audio628216_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
				// broadcast.
				if(saveAfterExpanding) {
					this.savePlaylist(playlist, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, expandedPlaylistId);
			}
		} else if(Audio628216_PlaylistManager.ACTION_SAVE.equals(actionName)) {
			// SAVE always writes the static loaded playlist, so a prior successful load or expand
			// is needed.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(this.loadedPlaylist, intent.getStringExtra(Audio628216_PlaylistManager.EXTRA_FILENAME));
		} else if(Audio628216_PlaylistManager.ACTION_CANCEL.equals(actionName)) {
			// Handled in onStartCommand
		}
	}
	
	/**
	 * Callers must set the status before broadcastError, which reads this.status for EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.saveStatus(STATUS_KEY, newStatus);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(Audio628216_PlaylistManager.STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new value is in the preferences file by the
				// time setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio628216_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status last set by setStatus, so each caller sets the error status before
		// calling this.
		broadcastIntent.putExtra(Audio628216_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null) {
			broadcastIntent.putExtra(Audio628216_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			broadcastIntent.putExtra(Audio628216_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio628216_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio628216_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
