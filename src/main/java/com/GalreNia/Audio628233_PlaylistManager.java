/*
 * Runs as an IntentService that handles load, expand, save and cancel requests for a single
 * playlist held in a static field, and reports each outcome through local broadcasts. Loading
 * reads a file through Playlist.PlaylistLoader and rejects it when it is older than a maximum age.
 * Expanding combines the current playlist with four string-array resources through
 * Playlist.PlaylistExpander and can save the result. Saving writes the current playlist through a
 * loader built around it. Every status change goes both to a volatile field and to
 * SharedPreferences, so other components can follow progress through the static readStatus
 * helpers. Cancel intents are seen in onStartCommand on the main thread, ahead of the worker
 * queue, and flag whichever loader or expander is running.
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

/**
 ** This class handles playlist intents and manages the loading, expanding and saving of Playlists, which are in turn delegated to helper classes.
 **/
public class Audio628233_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.GalreNia.Audio628233.PlaylistManager.";

	private static final String ACTION_LOAD = "com.GalreNia.Audio628233.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.GalreNia.Audio628233.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.GalreNia.Audio628233.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.GalreNia.Audio628233.PlaylistManager.action.CANCEL";

	/**
	 * Receivers tell outcomes apart by these actions; the error and not-loaded broadcasts also
	 * carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.GalreNia.Audio628233.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private SharedPreferences file that holds the last status under SP_KEY_STATUS;
	 * readStatus opens the same file from any ContextWrapper.
	 */
	private static final String SP_FILENAME = "com.GalreNia.Audio628233.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";

	/**
	 * 86,400,000 ms is 24 hours, the age limit used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; once set it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so a cancel or onDestroy can flag whichever one
	 * is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so the playlist outlives this service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist; expand and save act on it, and a successful load or expand replaces
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	


	public Audio628233_PlaylistManager() {

		super("Audio628233_PlaylistManager");

	}



	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}


	@Override
	public void onDestroy() {
		
		// savePlaylist also stores its saver in loader, so while status is SAVING the write is
		// left to finish instead of being flagged as cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}


	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs before super queues the intent, so a cancel reaches a load or expand already
		// running on the worker thread instead of waiting behind it.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {

				cancelled = true;
	
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	
				if (expander != null)
					expander.cancel();

				stopSelf();
			}

		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;
		

		final String action = intent.getAction();

		
		//////////////////////////////////////////////////////////////////////////////////
		///////////////////////////// LOAD PLAYLIST EVENT ////////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////

		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// An empty or missing filename fails at once with ERROR_LOADING, without creating a
			// loader.
			if (filename == null || "".equals(filename)) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else {

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked before the result, so a playlist that finished loading
				// just as a cancel arrived is dropped rather than published.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist == null) {

					// A null result without a cancel means loadPlaylist set STALE, NOT_FOUND or
					// ERROR_LOADING, or left LOADING when the loader failed; receivers tell these
					// apart by the status name.
					final Intent broadcast = 
						new Intent().setAction(BROADCAST_PLAYLIST_NOT_LOADED)
									.addCategory(Intent.CATEGORY_DEFAULT)
									.putExtra(EXTRA_STATUS, status.name())
									.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);

				} else
					if (playlist != null) {

						final Intent broadcast = new Intent().setAction(BROADCAST_PLAYLIST_LOADED)
						                                     .addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename)
								 .putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
			}
		
		
		//////////////////////////////////////////////////////////////////////////////////
		///////////////////////////// EXPAND PLAYLIST EVENT //////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the playlist held from the last load, expand or
			// setCurrentPlaylist; with none held the result is ERROR_EXPANDING.
			Playlist inPlaylist = currentPlaylist; 

			Playlist outPlaylist = null;
			
			if (inPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = inPlaylist.id;

			// All four resource ids must be supplied: the default 0 names no resource, and
			// getStringArray throws Resources.NotFoundException for it.
			final int artResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING; an empty one skips saving altogether.
			boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inPlaylist.id);
				return;

			} else if (inPlaylist != null) {

				final Resources resources = this.getResources();

				if (resources != null) {

					expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);

					if (expander != null) {

						// Array order must stay files, titles, descriptions, types to match the
						// expand parameters.
						String[] fileRefs = resources.getStringArray(artResId);
						String[] titleRefs = resources.getStringArray(titlesResId);
						String[] subTitleRefs = resources.getStringArray(descriptionsResId);
						String[] artRefs = resources.getStringArray(typesResId);
						
						// Metadata the expander does not take in its constructor is copied across,
						// so the built playlist keeps it.
						expander.description = inPlaylist.description;
						expander.category = inPlaylist.category;
						expander.artwork = inPlaylist.artwork;
						expander.author = inPlaylist.author;
						outPlaylist = expander.expand(fileRefs, titleRefs, subTitleRefs, artRefs).build();
					}
				}
			}

			
			// Cancellation during expand or build wins over a built playlist.
			if (expander != null && expander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

			} else {

				if (outPlaylist != null) {

					// Order matters here: AudioService gets the playlist first, then
					// currentPlaylist is replaced and the broadcast sent, and the optional save
					// writes that same playlist.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(outPlaylist);

					if (outPlaylist != null) {

						final Intent broadcast =
							new Intent().setAction(BROADCAST_PLAYLIST_EXPANDED)
							            .addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = outPlaylist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Saving runs inline on this worker thread, so SAVED or ERROR_SAVING replaces
					// EXPANDED before the next intent is handled.
					if (saveAfterExpanding)
						savePlaylist(outPlaylist, filename);

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			
		//////////////////////////////////////////////////////////////////////////////////
		////////////////////////////// SAVE PLAYLIST EVENT ///////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds at this moment; with none, or with no filename,
			// the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			
		//////////////////////////////////////////////////////////////////////////////////
		////////////////////////////// OTHER PLAYLIST EVENT //////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////

		} else if (ACTION_CANCEL.equals(action)) {

			//cancel requests are handled in onStartCommand
		}
	}


	
	/**
	 * Writes through a new PlaylistLoader wrapped around the playlist and reports SAVED or
	 * ERROR_SAVING. Because this saver replaces the loader field, a cancel arriving now sets the
	 * CANCELLED state on the saver rather than on an earlier load.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			try {

				if (loader != null) {

					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}




	/**
	 * Returns null when the loader is cancelled or fails, or when the file is stale, missing or
	 * unreadable. Each of these cases except a cancelled or failed loader sets its own status.
	 * Only a fresh playlist is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		this.loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {

			try {

				// The time is taken before load, so the time spent reading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {

					return playlist;
				}

				// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, under
				// the 86,400,000 default, so the playlist is FRESH. A timestamp later than now
				// gives a negative age, which counts as STALE.
				final long millisSinceRefresh = (now - loader.timestamp);

				// a maximum age of 0 or less disables the age check
				if (maxAgeMilliSecs > 0 && (millisSinceRefresh < 0 || millisSinceRefresh > maxAgeMilliSecs)) {

					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;

			} catch (FileNotFoundException e) {

				// A missing file gets its own NOT_FOUND status and, unlike other IOExceptions, no
				// stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}



	/**
	 * Updates the field that this instance reads and the SharedPreferences copy that the static
	 * readers see; call it before broadcastError, which sends the status name.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		writeStatus(SP_KEY_STATUS, status);
	}




	private void broadcastPlaylistSaved(String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}



	private void writeStatus(String key, PlaylistStatus status) {

		final SharedPreferences prefs = getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// after setStatus.
				editor.commit();
			}
		}
	}



	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}


	// builds a load request without an age limit
	static Intent createLoadIntent(Context context, String filename) {

		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio628233_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 fails the maxAgeMilliSecs > 0 test in loadPlaylist, so a file of any age,
		// even one stamped in the future, loads as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Every ACTION_ and BROADCAST_ string begins with this prefix, so it matches any of this
	 * service's actions by prefix.
	 */
	public static String getActionPrefix() {
		
		return ACTION_PREFIX;
	}


	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}



	static void setCurrentPlaylist(Playlist playlist) {

		Audio628233_PlaylistManager.currentPlaylist = playlist;
	}



	/**
	 * Reads the stored status without needing a running service, and gives UNKNOWN when nothing is
	 * stored. The stored string must be a PlaylistStatus name, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(SP_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}


	static boolean isLoading(ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}
}
