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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio628231_PlaylistManager extends IntentService {
	/**
	 * Action for loading a playlist.
	 */
	private static final String ACTION_LOAD = "com.GalreNia.Audio628231.PlaylistManager.action.LOAD";

	/**
	 * Action for expanding a playlist.
	 */
	private static final String ACTION_EXPAND = "com.GalreNia.Audio628231.PlaylistManager.action.EXPAND";

	/**
	 * Action for saving a playlist.
	 */
	private static final String ACTION_SAVE = "com.GalreNia.Audio628231.PlaylistManager.action.SAVE";

	/**
	 * Action for canceling a running operation.
	 */
	private static final String ACTION_CANCEL = "com.GalreNia.Audio628231.PlaylistManager.action.CANCEL";


	// Local broadcast actions.

	/**
	 * Local broadcast action. Broadcast when a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Local broadcast action.
	 * Broadcast when a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";


	/**
	 * Local broadcast action.
	 * Broadcast when a playlist has been expanded with info from resource files.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Local broadcast action.
	 * Broadcast when a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			getPrefix() + "broadcast.PLAYLIST_SAVED";


	/**
	 * Local broadcast action.
	 * Broadcast when the playlist manager could not load, expand, or save a playlist,
	 * or if an operation was cancelled.
	 * @see #EXTRA_STATUS
	 */
	public static final String BROADCAST_ERROR =
			getPrefix() + "broadcast.ERROR";


	/**
	 * Broadcast extra. Name of the playlist manager's status
	 * (reported in <code>BROADCAST_ERROR</code> and <code>BROADCAST_PLAYLIST_NOT_LOADED</code> messages).
	 */
	public static final String EXTRA_STATUS =
			"com.GalreNia.PlaylistManager.extra.STATUS";

	/**
	 * The Id of the current playlist. Broadcast as a String.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The filename of the current playlist. Broadcast as a String.
	 */
	public static final String EXTRA_FILENAME =
			"com.GalreNia.PlaylistManager.extra.FILENAME";

	/**
	 * Extra for intents that load a playlist. String filename of playlist to load.
	 */
	public static final String EXTRA_FILENAME_LOAD =
			"com.GalreNia.PlaylistManager.extra.FILENAME";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. Used when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

	/**
	 * Extra for intents that load a playlist. Maximum age in milliseconds of a saved
	 * playlist for it to be loaded; older playlists are reported as stale.
	 * Use 0 to load the playlist regardless of its age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * Integer resource ID. List of track files.
	 * Order corresponds to titles, descriptions, and types.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.GalreNia.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Integer resource ID. List of track titles.
	 * Order corresponds to filenames, descriptions, and types.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Integer resource ID. List of track descriptions.
	 * Order corresponds to filenames, titles, and types.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";


	/**
	 * Integer resource ID of track type info in a resource file.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Boolean to indicate a playlist should be saved after expanding with
	 * info from a resource file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Retrieve the current playlist status from shared preferences.
	 * @return The current playlist status retrieved from preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// The status is kept in shared preferences so these static checks can read it without the
		// service instance. The file name must match the one in saveStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.GalreNia.Audio628231.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// The stored value is an enum name written by saveStatus; a string that is not a
			// PlaylistStatus name makes valueOf throw.
			status = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Uses only literals, so it returns the full prefix even while the static broadcast fields
	 * above are still being initialized, e.g. BROADCAST_ERROR becomes
	 * "...Audio628231.PlaylistManager.broadcast.ERROR".
	 */
	public static String getPrefix() {
		return "com.GalreNia.Audio628231." + "PlaylistManager.";
	}


	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives one service instance. It is set on a successful load or expand and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;
	
	private volatile boolean cancelled;
	
	public Audio628231_PlaylistManager() {
		super("Audio628231_PlaylistManager");
	}
	
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c); 
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Creates an intent that makes this service load the given playlist file
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(c, Audio628231_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME_LOAD, filename);
		// A max age of 0 turns off the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;
		
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load is cancelled or failed, the status is left as the caller set it
				// (LOADING) and null is returned.
				if (loader.isCancelled()
						|| loader.hasFailed()) {

                } else {
					// Example: saved 3,600,000 ms ago with the default max of 86,400,000 gives
					// FRESH. A timestamp in the future gives a negative age, which is STALE unless
					// maxAgeMilliSecs <= 0.
					long ageMilliSecs = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0
							|| (ageMilliSecs >= 0
							&& ageMilliSecs <= maxAgeMilliSecs)) {
						// no age limit, or the saved playlist is recent enough
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}

	/**
	 * Stops a running loader, unless a playlist is being saved, and a running expander.
	 */
	@Override
	public void onDestroy() {
		// A save also uses the loader field, so a running save is not marked cancelled here.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Save the playlist to a file.
	 * @param p The playlist to be saved.
	 * @param filename The save file's filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null
				|| filename == null
				|| "".equals(filename)) {
			// A null or empty filename is reported as ERROR_SAVING, and the broadcast may then
			// carry no filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Puts the saving loader in the same field that onDestroy checks together with the
			// SAVING status.
			loader = new Playlist.PlaylistLoader(p);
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
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.GalreNia.Audio628231.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so setStatus must run before every broadcastError call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoading is already true while the
				// intent is being handled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_LOAD);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS); // use 0 to load regardless of age
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// cancelled is only ever set to true, so once a cancel arrives, every later
					// load in this instance reports CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final String playlistId;
							if (playlist != null) {
								playlistId = playlist.id;
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// Each of the four resource IDs defaults to 0 when its extra is absent.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int typesId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving then depends only on the flag,
					// and savePlaylist reports ERROR_SAVING.
					final boolean saving = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								// The four arrays are matched by index: files, titles,
								// descriptions and types.
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(typesId);
								String[] songTypes = res.getStringArray(trackTypesId);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(files,
										titles, descriptions, songTypes).build();

							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Without the save flag, the status stays EXPANDED.
						if (!saving) {
							return;
						}

						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread so a running loader or expander is stopped at once,
			// instead of waiting behind it in the worker queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// mark cancelled
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then cancels any loader or expander that is still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
