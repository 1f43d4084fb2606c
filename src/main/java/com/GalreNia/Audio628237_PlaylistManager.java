/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader and can reject it as too old. An expand builds a fuller playlist from
 * four string-array resources plus the playlist loaded earlier, and may save the result. The last
 * loaded or expanded playlist is kept in a static field shared by all instances, and every status
 * change is also written to SharedPreferences so other components can read it with readStatus.
 * Cancel requests are handled in onStartCommand on the main thread, setting flags the worker
 * thread checks between steps.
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

public class Audio628237_PlaylistManager extends IntentService {

	/**
	 * The name passed to super names the worker thread that IntentService creates to run
	 * onHandleIntent.
	 */
	public Audio628237_PlaylistManager() {
		super("Audio628237_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcaster, so it must be set here, before any queued
		// intent reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Prefix used when forming {@code Intent} actions and broadcast actions.
	 */
	private static final String ACTION_PREFIX = "com.GalreNia.Audio628237.PlaylistManager.";

	/**
	 * Returns the prefix being used to form {@code Intent} actions and broadcast actions.
	 *
	 * @return The action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Extra keys use a separate prefix, so they do not start with getActionPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.GalreNia.PlaylistManager.extra.";

	/**
	 * Request actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, and CANCEL is handled
	 * in onStartCommand.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Result actions, sent only through LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. onHandleIntent uses
	 * 86400000 when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Expands the loaded {@link Playlist} with the titles, descriptions and track types
	 * taken from the resources.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Reads the playlist from, or writes it to, a file.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so it outlives the service instance. It is set by successful load and expand
	 * broadcasts and by setLoadedPlaylist, and EXPAND and SAVE read it.
	 */
	static private Playlist loadedPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile for visibility.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the last status written by setStatus. The error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when the key is absent. storeStatus always writes an enum name(), so valueOf
	 * receives a matching constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		SharedPreferences sp;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		sp = wrapper.getSharedPreferences("com.GalreNia.Audio628237.PlaylistManager", 0);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(Audio628237_PlaylistManager.ACTION_LOAD, null, context,
			Audio628237_PlaylistManager.class);
		intent.putExtra(Audio628237_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio628237_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, on failure, on a stale file or on an I/O error. The cancel and
	 * failure cases leave status unchanged, so it stays LOADING from the caller. currentTime is
	 * taken before load(), so the time spent reading does not count toward the age.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = currentTime - loader.timestamp;
				if (maxAgeMillis > 0) {
					// For example, with maxAgeMillis 86400000 and a timestamp two days old, age is
					// 172800000, so the file is STALE. A negative age means the timestamp is later
					// than now, and that is treated as stale too.
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
			} else {
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Intent broadcast;
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				Playlist playlist = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// The expander may be left over from an earlier EXPAND handled by this same
				// instance, so its cancelled state also aborts the load.
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status sent tells receivers why the load gave nothing: for example STALE,
				// NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled or failed load.
				if (playlist == null) {
					broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else {
					broadcastPlaylistLoaded(filename, playlist);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expanded = null;
				boolean save = false;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int audioTypesResId = 0;
				String filename = null;
				Resources resources;

				// EXPAND works only on a playlist that an earlier LOAD or setLoadedPlaylist put in
				// the static field. Without one it reports ERROR_EXPANDING.
				playlist = getLoadedPlaylist();
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				playlistId = playlist.id;
				// Each resource id defaults to 0 when absent, and all four are passed to
				// getStringArray, so callers must supply all of them.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				audioTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test and sets save. savePlaylist then rejects it
				// with ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expanded = null;
					return;
				} else if (playlist != null) {
					if ((resources = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] audioTypes = resources.getStringArray(audioTypesResId);
							// The expander is built from only the id and name, so the remaining
							// metadata is copied from the loaded playlist.
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;
							expanded = expander.expand(files, titles, descriptions, audioTypes).build();
						}
					}
				}
				// This check catches a cancel that onStartCommand delivered while expand() was
				// running.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					// This broadcast also puts the expanded playlist into loadedPlaylist, so a
					// later SAVE writes the expanded version.
					broadcastPlaylistExpanded(expanded);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// The save happens after the expanded broadcast, so receivers hear about the
				// expansion before the save finishes.
				if (save) {
					savePlaylist(expanded, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. A null playlist or an empty filename
				// produces ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		return;
	}

	/**
	 * Sets SAVED and broadcasts the filename on success. On an IOException it sets ERROR_SAVING
	 * and broadcasts an error.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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

	/**
	 * The current status name is always included. The filename and playlist id are added only when
	 * they are non-null, so receivers must allow either to be missing.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (Audio628237_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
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

	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Every status change goes both to the field and to SharedPreferences, and readStatus reads
	 * the persisted copy.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		// persist status to {@code SharedPreferences}

		storeStatus("STATUS", status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {

		SharedPreferences sp = getSharedPreferences("com.GalreNia.Audio628237.PlaylistManager", 0);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so once setStatus returns, readStatus in another
				// component sees the new value.
				editor.commit();
			}
		}
	}
}
