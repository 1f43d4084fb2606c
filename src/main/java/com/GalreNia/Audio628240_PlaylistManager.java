/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request updates a status that is kept
 * both in a volatile field and in private shared preferences, so the static helpers such as
 * isLoading can read it from any context without the service instance. Loading and expanding hand
 * the resulting playlist to AudioService and store it in the static current playlist, which expand
 * and save later take as their input. A cancel intent is caught in onStartCommand on the main
 * thread, flags the active loader or expander, and stops the service; onHandleIntent checks those
 * flags after the work returns.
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

public class Audio628240_PlaylistManager extends IntentService {

	/**
	 * Shared by the action and broadcast names; extra keys use a separate prefix, so they do not
	 * start with this string.
	 */
	static final String ACTION_PREFIX = "com.GalreNia.Audio628240.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";
	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Used by load intents that carry no max-age extra; createLoadIntent always sets 0, which
	 * turns the age check off.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //Milliseconds in 24 hours
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * File and key under which setStatus stores the status enum name; readStatus parses it back
	 * with valueOf, so only enum names may be written here.
	 */
	private static final String prefsName = "com.GalreNia.Audio628240.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Set by a cancel intent on the main thread and read on the worker thread, hence volatile;
	 * nothing here clears it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load and each save, so onStartCommand and onDestroy reach whichever loader
	 * is active.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// Playlist most recently loaded or expanded
	private static Playlist currentPlaylist;

	/**
	 * The name passed to the superclass is used for the worker thread.
	 */
	public Audio628240_PlaylistManager() {
		super("Audio628240_PlaylistManager");
	}

	/**
	 * With a max age of 0, loadPlaylist skips the age check, so any readable saved file is treated
	 * as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio628240_PlaylistManager.ACTION_LOAD, null, context, Audio628240_PlaylistManager.class);
		intent.putExtra(Audio628240_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio628240_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio628240_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any ContextWrapper, not
	 * just the service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
	 * sees an expansion in progress.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	// Reads the last status stored in the shared preferences.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing was stored yet; a stored string that is not an enum name
		// would make valueOf throw IllegalArgumentException.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			if (sharedPreferences.contains(STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it reaches only receivers registered
		// inside this app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress finishes even
		// when the service is destroyed; a load is cancelled.
		if ((status != PlaylistStatus.SAVING) && (null != loader)) {
			if ((loader.isLoading()) || (loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty or null name
				// briefly shows LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over the result: even a playlist that loaded is dropped.
					// Because && binds tighter than ||, the expander test forms its own clause.
					if (cancelled || ((null != loader) && loader.isCancelled()) || (null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != playlist) {
							if (null != playlist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before sending, so receivers calling
								// getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status was set by loadPlaylist; for example, a file 25 hours old
							// with the default 24-hour limit arrives here as STALE, and a missing
							// file as NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once into a local, so later setCurrentPlaylist calls cannot change the
				// source in mid-expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (null == sourcePlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = sourcePlaylist.id;
					// All four resource IDs must be supplied: an absent extra gives 0, which is
					// not a valid resource ID, and getStringArray throws
					// Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the save flag set, savePlaylist
					// later reports ERROR_SAVING.
					final boolean save = ("".equals(filename))
						? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (null != sourcePlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// Stored in the field before expand runs, so a cancel intent on the
							// main thread can reach it during the expansion.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (null != expander) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the source's name, artwork, description
								// and category; only the tracks come from the resource arrays.
								expander.name = sourcePlaylist.name;
								expander.artwork = sourcePlaylist.artwork;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypeStrings)
								      .build();
							}
						}
					}
					// Tested before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before the current playlist
						// switches to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							// Switch to the expanded playlist and notify listeners
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Switched before the broadcast, so receivers see the expanded
							// playlist as the current one.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// ERROR broadcast, moving the status on to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or a missing filename ends in an
				// ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any running load or expansion when the service receives ACTION_CANCEL;
		// onHandleIntent checks the cancelled flag afterwards.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while the worker may be inside load or expand, which is why
			// the fields touched here are volatile.
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// Passing the cancel intent on still queues it, so onHandleIntent receives it later and
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Loads the playlist file; a file older than maxAgeMillisecs (when positive) is reported as stale.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The clock is read before the load, so age is measured from the start of the
				// request. With the 86400000 ms default and a file saved two hours earlier, delta
				// is 7200000, which is within the limit, so the result is FRESH.
				long dateAndTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long delta = (dateAndTime - loader.timestamp);
					// A negative delta (timestamp later than now) counts as stale unless the limit
					// is 0 or less.
					if((maxAgeMillisecs <= 0L) || ((delta >= 0) && (delta <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; a stale file returns
						// null.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// This clause must come first: FileNotFoundException is a subclass of IOException,
				// so the later clause would otherwise catch it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Any path without a completed save, including a null playlist, a null or empty filename,
		// or an IOException, ends here with ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the broadcast extras, and the preference feeds readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatusPref(STATUS, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell which stage failed; the filename
		// and playlist ID are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatusPref(String prefName, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(prefName, value.name());
				// commit writes before returning, so a readStatus call made after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}
}
