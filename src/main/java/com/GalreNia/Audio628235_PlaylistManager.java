/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each status is also stored by name in SharedPreferences, so other
 * components can poll it through the static readStatus helpers. onHandleIntent picks a branch by
 * action: load goes through loadPlaylist and a max-age check on the file timestamp; expand
 * rebuilds the current playlist from four string-array resources and can then save it; save writes
 * the current playlist. Cancel is caught in onStartCommand on the main thread, which sets flags
 * that the worker checks between steps. The loaded or expanded playlist is kept in a static field
 * shared across service instances.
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

public class Audio628235_PlaylistManager extends IntentService {

	// Intent Action codes.
	private static final String ACTION_LOAD = "com.GalreNia.Audio628235.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.GalreNia.Audio628235.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.GalreNia.Audio628235.PlaylistManager.action.SAVE";
	/**
	 * CANCEL is handled in onStartCommand; the intent is still queued afterwards, but no branch in
	 * onHandleIntent matches it, so the worker ignores it.
	 */
	private static final String ACTION_CANCEL = "com.GalreNia.Audio628235.PlaylistManager.action.CANCEL";
	//
	// Intent Extras.
	private static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";

	/**
	 * These four extras hold resource IDs of string arrays that only the expand action reads; a
	 * missing extra defaults to 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	//
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	//
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast Action codes.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * ERROR carries the current status name, plus the filename and playlist id when they are
	 * known; it reports both failures and cancellations.
	 */
	private static final String BROADCAST_ERROR = "com.GalreNia.Audio628235.PlaylistManager.broadcast.ERROR";
	//
	// Intent Extras.
	private static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";
	//
	private static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";

	// Status values kept in SharedPreferences.
	private static final String SP_NAME = "com.GalreNia.Audio628235.PlaylistManager";
	/**
	 * getPrefsPrefix exposes this prefix, while the status itself is stored under SP_STATUS inside
	 * the SP_NAME preferences file.
	 */
	private static final String SP_PREFIX = SP_NAME + ".";
	//
	private static final String SP_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so a playlist loaded by one service instance is still there when a later instance
	 * handles expand or save, after IntentService has stopped between queues.
	 */
	private static Playlist currentPlaylist;


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper sends through this manager, so it must be set before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {

		// Stopping the loader while the playlist is saving would break the file, so saving is
		// left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					// Sets the loader's state field directly, the same way onStartCommand cancels
					// it.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// Also handled by cancel in onStartCommand; this covers destruction without an
				// explicit cancel.
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}


	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Status of the long-running tasks within the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio628235_PlaylistManager() {
		// Names the single worker thread on which onHandleIntent runs the queued intents one at a
		// time.
		super("Audio628235_PlaylistManager");
	}


	/**
	 * Creates an intent for this service that loads the playlist in the given file, whatever its
	 * age.
	 *
	 * @param context
	 *            The context of the service.
	 * @param filename
	 *            The name of the file to load the playlist from.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628235_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes the first test in loadPlaylist's age check true, so a file of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns the playlist only if the loader finished without cancel or failure and the age check
	 * passes; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING when the loader was cancelled or failed without an exception.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before load, so age is measured from the start of loading. Example: a
				// max age of 86400000 and a timestamp two hours old give 7200000, which is
				// accepted; 25 hours is stale; a future timestamp gives a negative age and is
				// rejected.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if ((maxAgeMilliSecs <= 0L) || ((age > -1L) && (age <= maxAgeMilliSecs))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it and
						// stores it in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * A missing key yields UNKNOWN; a stored name is turned back by valueOf, which throws
	 * IllegalArgumentException for a name the enum lacks.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SP_STATUS)) {
				String ps = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(ps);
			}
		}
		return status;
	}


	public static String getPrefsPrefix() {
		return SP_PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist, or a null or empty filename, skips saving and falls through to
	 * ERROR_SAVING; an IOException does the same after printing. Success returns early with SAVED
	 * and a SAVED broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					playlistLoader = new Playlist.PlaylistLoader(p);
					if (playlistLoader == null) {
						return;
					}
					try {
						playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Writes the field and the preference together, so the static readers see the same value the
	 * worker uses.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(SP_STATUS, status);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				String ps = status.name();
				e.putString(key, ps);
				// commit writes synchronously on the worker thread, so the preference is updated
				// before any broadcast that follows.
				e.commit();
			}
		}
	}


	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status was set just before each call, so receivers can tell a cancellation from an error
		// by this value.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename extra is only there if a filename is known.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Counts EXPANDING as loading too; like the other static checks, it reads the preference
	 * rather than the field, so it needs no service instance.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}


	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For loading, the default max age is one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null) {
					if (!"".equals(filename)) {
						Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
						// The load counts as cancelled if the service flag is set, the loader was
						// cancelled, or an expander left over from an earlier expand was
						// cancelled.
						if (!cancelled
								&& (playlistLoader == null || !playlistLoader.isCancelled())
								&& (playlistExpander == null || !playlistExpander.isCancelled())) {
							if (playlist != null) {
								// Playlist loaded.
								if (playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(Audio628235_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							} else {
								// Playlist not loaded.
								Intent broadcastIntent = new Intent();
								// status here is whatever loadPlaylist left: STALE, NOT_FOUND,
								// ERROR_LOADING, or still LOADING.
								broadcastIntent.setAction(Audio628235_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Cancelled
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							// CANCELLED_LOADING replaces whatever status loadPlaylist set, FRESH
							// included.
							broadcastError(filename, null);
						}
					} else {
						// Filename parameter empty.
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Filename parameter missing from the intent.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand.
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from currentPlaylist; with none loaded it ends in
				// ERROR_EXPANDING with no id.
				Playlist old_p = currentPlaylist;
				Playlist expanded_p = null;
				String oldId = null;

				// Expand.
				if (old_p != null) {
					oldId = old_p.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null filename with the flag set
					// still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpand = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_p.id);
						return;
					} else if (old_p != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the old playlist's id and name, and its
							// description, author, category and artwork are copied over before the
							// tracks are built from the four arrays.
							playlistExpander = new Playlist.PlaylistExpander(old_p.id, old_p.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
								playlistExpander.description = old_p.description;
								playlistExpander.author = old_p.author;
								playlistExpander.category = old_p.category;
								playlistExpander.artwork = old_p.artwork;
								expanded_p = playlistExpander.expand(files, titles, descs, types).build();
							}
						}
					}
					// Checked after expansion, so a cancel that arrives during expand discards the
					// result even when expanded_p was built.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (expanded_p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist; currentPlaylist is replaced only below.
							AudioService.onPlaylistExpanded(expanded_p);
							if (expanded_p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio628235_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after AudioService has received
								// the expanded playlist.
								currentPlaylist = expanded_p;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_p.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving follows the EXPANDED broadcast, so status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpand) {
								savePlaylist(expanded_p, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save.
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again for valid arguments, and reports ERROR_SAVING
				// when currentPlaylist is null.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy, so
				// cancelling can only set flags that the worker checks.
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancelling the expander.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which repeats the loader and expander cancellation,
				// except that it leaves the loader alone while saving.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
