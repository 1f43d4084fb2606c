/*
 * Runs LOAD, EXPAND and SAVE playlist commands one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The playlist being worked on lives in a static
 * field. LOAD fills it from a file, EXPAND replaces it with a playlist built from four resource
 * string arrays, and SAVE writes it to a file. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll progress through the
 * static getStatus helpers. CANCEL is caught in onStartCommand on the main thread, which sets a
 * flag and cancels the active loader or expander while the worker is still busy.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.GalreNia.Playlist.PlaylistExpander;
import com.GalreNia.Playlist.PlaylistLoader;
import com.GalreNia.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

//Class:	Audio628222_PlaylistManager
//Purpose:   Manages a playlist based on commands (LOAD, SAVE, EXPAND, and CANCEL) sent to it.
public class Audio628222_PlaylistManager extends IntentService
{
/**
 * Command and broadcast actions share this prefix, but extras use EXTRA_PREFIX, which lacks the
 * Audio628222 segment, so senders and receivers must use these exact constants.
 */
private static final String	ACTION_PREFIX = "com.GalreNia.Audio628222.PlaylistManager.";

// Command Actions
private static final String	ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
private static final String	ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
private static final String	ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
private static final String	ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

//	Broadcast Actions
private static final String	BCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
private static final String	BCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
private static final String	BCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
private static final String	BCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
private static final String	BCAST_ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";

//	Command Extras
private static final String	EXTRA_PREFIX = "com.GalreNia.PlaylistManager.";
private static final String	EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
private static final String	EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
private static final String	EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
private static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
private static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
private static final String	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
private static final String	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

//	Broadcast Extras
private static final String	EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
private static final String	EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

//	Preferences
private static final String	PREFS_NAME = "com.GalreNia.Audio628222.PlaylistManager";
private static final String	PREF_KEY_STATUS = "STATUS";

/**
 * Static, so the playlist outlives a single service instance. EXPAND and SAVE read it, successful
 * LOAD and EXPAND replace it, and other classes reach it through setCurrentPlaylist and
 * getCurrentPlaylist.
 */
private static Playlist	currentPlaylist;

/**
 * Written on the worker thread and read by onDestroy on the main thread; setStatus also mirrors
 * every change to shared preferences.
 */
private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
/**
 * Volatile because onStartCommand and onDestroy cancel these objects from the main thread while
 * the worker thread is using them.
 */
private volatile PlaylistLoader			loader;
private volatile PlaylistExpander		expander;
/**
 * Set only by a CANCEL intent. It is checked after a load and before an expansion.
 */
private volatile boolean				cancelled;

private LocalBroadcastManager		broadcastManager;

public Audio628222_PlaylistManager()
{
	super("Audio628222_PlaylistManager");
}
@Override
public void onCreate()
{
	super.onCreate();
	this.broadcastManager = LocalBroadcastManager.getInstance(this);
}
@Override
protected void onHandleIntent(Intent intent)
{
	if (intent != null)
	{
		final String	action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored first, so every exit below overwrites it, including the
			// empty-filename error.
			this.setStatus(PlaylistStatus.LOADING);

			final String	filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saved playlists older than this are treated as stale.
			final long		maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null
				|| "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendErrorBroadcast(filename, null);

				return;
			}

			Playlist	playlist;

			playlist = this.loadPlaylist(filename,
										 maxAgeMillisecs);

			// Cancellation is checked only after loadPlaylist returns. A loaded playlist is then
			// discarded and currentPlaylist keeps its old value.
			if (this.cancelled
				|| ((this.loader != null)
					&& this.loader.isCancelled())
				|| ((this.expander != null)
					&& this.expander.isCancelled()))
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.sendErrorBroadcast(filename, null);

				return;
			}

			// A null playlist here means stale, not found or failed. The NOT_LOADED broadcast
			// carries the status name so receivers can tell these apart; a loader that fails
			// without throwing leaves the status at LOADING.
			if (playlist != null)
			{
				if (playlist != null)
				{
					final Intent	bcastIntent = new Intent();

					bcastIntent.setAction(BCAST_ACTION_PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is replaced only on a fresh load. The broadcast carries just
					// the id, and receivers fetch the object through getCurrentPlaylist.
					Audio628222_PlaylistManager.currentPlaylist = playlist;
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					this.broadcastManager.sendBroadcast(bcastIntent);
				}
			}
			else
			{
				final Intent	bcastIntent = new Intent();

				bcastIntent.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, filename);

				this.broadcastManager.sendBroadcast(bcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			Playlist	playlist;
			Playlist	expandedPlaylist = null;

			this.setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whatever is current, whether it came from LOAD or from
			// setCurrentPlaylist.
			playlist = Audio628222_PlaylistManager.currentPlaylist;

			if (playlist != null)
			{
				final String	playlistId = playlist.id;
				// All four ids default to 0, which is never a valid resource id, so getStringArray
				// would throw Resources.NotFoundException if any id is left out.
				final int	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String	filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save. A null filename lets the extra through, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean	saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				String[]		filePaths;
				String[]		trackTitles;
				String[]		trackDescriptions;
				String[]		trackTypeNames;

				// A cancel already received skips expansion and returns at once.
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, playlist.id);

					return;
				}
				else if (playlist != null)
				{
					final Resources	resources = this.getResources();

					if (resources != null)
					{
						// Kept in a field so a CANCEL or onDestroy can cancel it mid-run. The
						// source playlist's metadata is copied onto it before expanding.
						this.expander = new PlaylistExpander(playlist.id, playlist.name);

						if (this.expander != null)
						{
							filePaths = resources.getStringArray(filesResId);
							trackTitles = resources.getStringArray(titlesResId);
							trackDescriptions = resources.getStringArray(descriptionsResId);
							trackTypeNames = resources.getStringArray(trackTypesResId);

							this.expander.description = playlist.description;
							this.expander.category = playlist.category;
							this.expander.author = playlist.author;
							this.expander.artwork = playlist.artwork;

							expandedPlaylist = expander.expand(filePaths, trackTitles, trackDescriptions, trackTypeNames).build();
						}
					}
				}

				// A cancel that arrives during expand() discards the result and leaves
				// currentPlaylist unchanged.
				if ((this.expander != null)
					&& this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, playlistId);

					return;
				}

				if (expandedPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before currentPlaylist is
					// replaced and the EXPANDED broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendErrorBroadcast(null, playlistId);

					return;
				}

				if (expandedPlaylist != null)
				{
					final Intent	bcastIntent = new Intent();

					bcastIntent.setAction(BCAST_ACTION_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the current playlist means a later SAVE writes the expanded
					// version.
					Audio628222_PlaylistManager.currentPlaylist = expandedPlaylist;
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					this.broadcastManager.sendBroadcast(bcastIntent);
				}

				// Saving runs after the EXPANDED broadcast and moves the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{
					this.savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				// With no current playlist, the error broadcast carries neither a filename nor an
				// id.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			final String	filename = intent.getStringExtra(EXTRA_FILENAME);

			this.setStatus(PlaylistStatus.SAVING);

			// A null current playlist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			this.savePlaylist(Audio628222_PlaylistManager.currentPlaylist,
							  filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}
}
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	// This runs on the main thread before super queues the intent, so a CANCEL takes effect while
	// an earlier intent is still running on the worker. The CANCEL intent is still queued and
	// reaches the empty branch in onHandleIntent.
	if (   (intent != null)
		&& ACTION_CANCEL.equals(intent.getAction()))
	{
		this.cancelled = true;

		if (this.loader != null)
		{
			// The loader is cancelled by writing its state directly; the expander has a cancel()
			// method.
			this.loader.state = LoaderState.CANCELLED;
		}
		if (this.expander != null)
		{
			this.expander.cancel();
		}

		// stopSelf leads to onDestroy, which repeats the cancellation for anything still loading,
		// saving or expanding.
		this.stopSelf();
	}

	return super.onStartCommand(intent, flags, startId);
}
@Override
public void onDestroy()
{
	// A save started while the status reads SAVING is left to finish; any other load or save still
	// in progress is cancelled.
	if (   (this.status != PlaylistStatus.SAVING)
		&& (this.loader != null)
		&& (this.loader.isLoading()
			|| this.loader.isSaving()))
	{
		this.loader.state = LoaderState.CANCELLED;
	}
	if ((this.expander != null)
		&& (this.expander.isPending()
			|| this.expander.isRunning()))
	{
		this.expander.cancel();
	}

	super.onDestroy();
}
/**
 * Builds a new loader for each call and stores it in the field so cancellation can reach it. Only
 * a fresh playlist is returned; otherwise the result is null with status STALE, NOT_FOUND or
 * ERROR_LOADING.
 */
private Playlist loadPlaylist(String filename,
									long maxageMilliSecs)
		{
		Playlist	playlist = null;

		this.loader = new PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				final long	now = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (!this.loader.isCancelled()
					&& !this.loader.hasFailed())
				{
					// Example: with the default of 86,400,000 ms (one day), a file stamped
					// 90,000,000 ms before now is STALE. A max age of 0 or less, as
					// createLoadIntent sends, accepts any age. A timestamp in the future gives a
					// negative age, which counts as stale when the max age is positive.
					final long	age = (now-this.loader.timestamp);

					if ((maxageMilliSecs <= 0L)
						|| ((age >= 0L)
							&& (age <= maxageMilliSecs)))
					{
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfE)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioE)
			{
				ioE.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
		}
/**
 * Replaces the loader field with one that wraps the playlist, so onDestroy can cancel it. Success
 * means only that save() returned without an IOException; a null playlist or an empty filename
 * also ends in ERROR_SAVING plus an error broadcast.
 */
private void savePlaylist(Playlist playlist,
						  String filename)
		{
		boolean	success = false;

		if ((playlist != null)
			&& (filename != null)
			&& !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);

					success = true;
					this.setStatus(PlaylistStatus.SAVED);
					this.sendSavedBroadcast(filename);
				}
				catch (IOException ioE)
				{
					ioE.printStackTrace();
				}
			}
		}
		if (!success)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
		}
		}
private void sendSavedBroadcast(String filename)
		{
		Intent	bcastIntent = new Intent();

		bcastIntent.setAction(BCAST_ACTION_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(bcastIntent);
		}
/**
 * The status name is read from the field, so callers must call setStatus first. Null arguments are
 * left out of the intent.
 */
private void sendErrorBroadcast(String filename, String playlistId)
		{
		final Intent	bcastIntent = new Intent();

		bcastIntent.setAction(BCAST_ACTION_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(bcastIntent);
		}
static void setCurrentPlaylist(Playlist playlist)
		{
		Audio628222_PlaylistManager.currentPlaylist = playlist;
		}
static Playlist getCurrentPlaylist()
		{
		return Audio628222_PlaylistManager.currentPlaylist;
		}
/**
 * commit() writes synchronously, so getStatus in another component sees the new value as soon as
 * this returns.
 */
private void setStatus(PlaylistStatus status)
		{
		this.status = status;

		this.putStatus(PREF_KEY_STATUS, status);
		}
private void putStatus(String key,
							  PlaylistStatus status)
		{
		final SharedPreferences	prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor	editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
		}
/**
 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
 * stored string is not a PlaylistStatus name.
 */
static PlaylistStatus getStatus(ContextWrapper ctx)
		{
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		final SharedPreferences	prefs = ctx.getSharedPreferences(PREFS_NAME,
																 Context.MODE_PRIVATE);

		if ((prefs != null)
			&& prefs.contains(PREF_KEY_STATUS))
		{
			final String	str = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(str);
		}

		return status;
		}
static boolean isExpanding(ContextWrapper ctx)
		{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
		}
static boolean isSavingOrExpanding(ContextWrapper ctx)
		{
		final PlaylistStatus	status = getStatus(ctx);

		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
		}
static boolean isLoadingOrExpanding(ContextWrapper ctx)
		{
		final PlaylistStatus	status = getStatus(ctx);

		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
		}
/**
 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file loads as FRESH.
 */
static Intent createLoadIntent(Context ctx,
										  String filename)
		{
		final Intent	intent = new Intent(ACTION_LOAD, null, ctx, Audio628222_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0L);
		return intent;
		}

public static String getActionPrefix() {
    return com.GalreNia.Audio628222_PlaylistManager.ACTION_PREFIX;
}
}
