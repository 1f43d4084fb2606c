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

/** This IntentService contains the core of the logic
 *  to manage playlist loading, saving, and expanding.
 *  createLoadIntent() returns an Intent object that is
 *  passed to the Service to perform the load operation.
 * 
 */
public class Audio628254_PlaylistManager extends IntentService {

	/** Number of milliseconds in a day. */
	private static final long DAY_MILLIS = 1000 * 60 * 60 * 24;

	/** Default max age in millis of saved playlists before
	 *  they have to get reloaded.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = DAY_MILLIS;

	/** String prefix for actions handled by this service. */
	private static final String ACTION_PREFIX = "com.GalreNia.Audio628254.PlaylistManager.";

	/** Name of the shared preferences file that holds the status. */
	private static final String SHARED_PREFERENCES_NAME = "com.GalreNia.Audio628254.PlaylistManager";

	/** String prefix for the extra-data keys. */
	private static final String EXTRA_PREFIX = "com.GalreNia.PlaylistManager.extra.";

	/** String prefix for actions broadcast by this service. */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/** Intent action strings.
	 * 
	 */
	private static final String
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",

		/** Was the PlaylistManager able to load a Playlist file? */
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		/** If not, let's see if we can figure out why. */
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",

		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",

		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/** Intent action strings' extra-data keys. */
	private static final String
		// LOAD-action extras:
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",

		// EXPAND-action extras:
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",

		// BROADCAST extras:
		BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Status key into the shared preferences file that saves the
	 *  PlaylistManager's current status.
	 */
	private static final String SHARED_PREFERENCE_KEY_STATUS = "STATUS";

	/** Current (main) playlist that's been loaded. */
	private static Playlist currentPlaylist;

	/** Local broadcast manager.  No reason to expose this to clients. */
	private LocalBroadcastManager broadcastManager;

	/** Current status of the service. */
	private volatile PlaylistStatus status;

	/** Flag to indicate that the service has been cancelled. */
	private volatile boolean cancelled;

	/** Playlist file loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** Constructor. */
	public Audio628254_PlaylistManager() {
		// A new service instance starts as UNKNOWN in memory; the persisted status from an earlier
		// run stays in the preferences until setStatus overwrites it.
		super("Audio628254_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/** Create an Intent that loads a playlist file. */
	static Intent createLoadIntent(Context c, String filename) {
		// Max age 0 makes loadPlaylist accept the file however old it is, because any value <= 0
		// skips the freshness check.
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio628254_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever no playlist is usable: cancelled, failed, stale, not found or an I/O
	 * error. A cancelled or failed loader leaves the status as set by the caller (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// first load the file

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count towards its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: nothing to use
				}
				else {
					// check if the playlist is fresh enough to actually use it.
					long savedTime = loader.timestamp,
						elapsed = now - savedTime;

					// A negative elapsed time (saved timestamp later than now) leaves loadIt
					// false, so such a file is treated as STALE. Example: max age 86,400,000 and a
					// file saved 2 hours ago gives elapsed 7,200,000, which is fresh.
					boolean loadIt = (maxAgeMillis <= 0);
					if (!loadIt && elapsed >= 0L) loadIt = (elapsed <= maxAgeMillis);

					if (!loadIt) {
						// not fresh enough
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The status turns FRESH only after readPlaylist returns; if it throws
						// IOException, the catch below sets ERROR_LOADING instead.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException notFound) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Get the PlaylistManager's current status from the shared preferences.
	 *  @param c the current Context.
	 *  @return the service status.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		// These static queries read the persisted status rather than the field, so callers without
		// a service instance can see it.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// get the status value from the app's shared preferences
		SharedPreferences sp = c.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SHARED_PREFERENCE_KEY_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Store the current main playlist.
	 *  @param playlist the playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as ERROR_SAVING with a broadcast, and no file is
		// touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new file object replaces the loader field, so onStartCommand and onDestroy act on
		// the save in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field and the preferences are written together so getStatus() from other components
	 * matches the service's own view; commit() writes synchronously.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREFERENCE_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Save a status to the app's shared preferences.
	 *  @param key the shared-preference key under which to save the status.
	 *  @param toStatus the status to save.
	 */
	private void saveStatus(String key, PlaylistStatus toStatus) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, toStatus.name());
				edit.commit();
			}
		}
	}

	/** Broadcast info about an error.
	 *  @param filename the playlist filename, or null.
	 *  @param playlistId the playlist ID, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver finds out which failure happened from EXTRA_STATUS, so setStatus must run
		// before this broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/** Get the current playlist, if there is one.
	 *  @return current playlist (or null, if none is loaded).
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Is the playlist service expanding a playlist?
	 *  @param c current Context.
	 *  @return true if the PlaylistManager status is EXPANDING; else false.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	/** Is the playlist service loading or expanding?
	 *  @param c current Context.
	 *  @return true if the PlaylistManager is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Is the playlist service saving or expanding?
	 *  @param c current Context.
	 *  @return true if the PlaylistManager is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/** OVERRIDES
	 * 
	 */

	/** Create the broadcast manager. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so no intent may be handled before onCreate
		// has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** This is the main logic for the IntentService. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before validation, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel from onStartCommand can arrive on another thread while the load
					// runs; the volatile flags make it visible here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// deliver broadcast communicating the playlist has been loaded.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist outlives this service instance, which is
							// destroyed once its queue is empty.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}			
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set inside loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or
						// LOADING) tells receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					Playlist newPlaylist = null;

					/** Set up the expander with the necessary additional data
					 *  needed to perform the expansion.  First, extract the
					 *  embedded arrays of string files, titles, descriptions,
					 *  and track-type-result names.
					 */
					Resources resources = null;
					boolean okParams = true;
					// All four resource IDs must be supplied; the default 0 is not a valid array
					// ID and getStringArray would throw.
					int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the caller asks for it; an empty filename turns it
					// off, and a null one is left for savePlaylist to reject.
					boolean saveAfter = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						okParams = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						resources = getResources();
						if (resources == null) okParams = false;
					}

					if (okParams) {
						// Each expansion gets a fresh expander in the volatile field, so a cancel
						// request can reach it while expand() runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander == null) okParams = false;
						else {
							// expand the playlist...
							String[] files = resources.getStringArray(fileResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypeResults = resources.getStringArray(trackTypesResID);

							// copy the playlist's properties to the expander:
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;

							newPlaylist = expander.expand(files, titles,
								descriptions, trackTypeResults).build();
						}
					}

					// This catches a cancel that arrived during expand(), after the cancelled
					// check above had passed.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								// broadcast a successful playlist expansion
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast is sent, so receivers reading getCurrentPlaylist() get
								// the new one.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfter) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/** Override to intercept a cancel request. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel has to be seen here because onHandleIntent handles one intent at a time; a
		// queued cancel would run only after the work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// cancel the loader and expander, if needbe...
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // ...by setting its state
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels any loader or expander still
			// running.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
