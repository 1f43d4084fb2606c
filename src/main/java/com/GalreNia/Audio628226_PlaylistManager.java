/*
 * Runs playlist load, expand and save requests one at a time on a background service thread, and
 * keeps the current playlist in a static field shared by all requests. Each request moves a status
 * value through its stages. The status is held in a volatile field and also written to private
 * shared preferences, so other components can query it through the static isLoading, isSaving and
 * isExpanding helpers. Outcomes go out as local broadcasts (loaded, not loaded, expanded, saved,
 * or an error carrying the status name). Cancel intents are caught in onStartCommand, on the main
 * thread, so they can flag the running loader or expander while the worker is busy.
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

public class Audio628226_PlaylistManager extends IntentService
{
	/**
	 * Replaced on every load and save. Volatile because onStartCommand and onDestroy read it on
	 * the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand. Checked after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus. Error and not-loaded broadcasts report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Prefix shared by the actions and the broadcasts. Receivers can get it through
	 * getActionPrefix to build their filters.
	 */
	private static final String ACTION_PREFIX =
		"com.GalreNia.Audio628226.PlaylistManager.";

	private static final String EXTRA_PREFIX =
		"com.GalreNia.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every broadcast is sent through the local broadcast manager with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
		+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
		+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
		+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
		+ "SAVE_AFTER_EXPANDING";

	/** Preferences name */
	private static final String PREFS = "com.GalreNia.Audio628226.PlaylistManager";

	/** Preferences key of the status */
	private static final String STATUS = "STATUS";

	/** Default max age of a playlist (in milliseconds) */
	private static final long MAX_PLAYLIST_AGE = 24 /* hours */
		* 60 /* minutes */
		* 60 /* seconds */
		* 1000; /* milliseconds */

	/** The currently-loaded playlist */
	private static Playlist loadedPlaylist;

	/**
	 * Only set in onCreate, so broadcasts depend on the service having been created first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio628226_PlaylistManager()
	{
		super("Audio628226_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as "accept any age", so loads started this
	 * way never end as STALE. The 24-hour default (86,400,000 ms) applies only when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio628226_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough. Otherwise it returns null, and a failed or cancelled loader leaves the status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from the start of the
				// request. For example, a timestamp 1,000 ms earlier with a max of 86,400,000
				// gives FRESH. A timestamp in the future gives a negative age, which counts as
				// STALE unless the max is 0 or less.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					long age = now - loader.timestamp;

					if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}

					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}

			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads preferences rather than the field, so it answers for any context and reflects the last
	 * status written by any instance. It returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(STATUS)))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other components set the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
		return;
	}

	/**
	 * Reports SAVED and the saved broadcast only on success. A null playlist, a null or empty
	 * filename, or an IOException all end as ERROR_SAVING with an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, but onDestroy leaves a loader alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saved = true;

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}

				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		return;
	}

	/**
	 * The field is updated first, then preferences, so broadcasts and static queries agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS, status);

		return;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);

		return;
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, and this runs on the worker thread, so a getStatus
				// call made afterwards sees the new value.
				editor.commit();
			}
		}

		return;
	}

	/**
	 * The status name lets receivers tell which stage failed. The filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);

		return;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;
		isExpanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	/**
	 * EXPANDING also counts as loading, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean isLoading = false;
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			isLoading = true;
		}

		return isLoading;
	}

	static boolean isSaving(ContextWrapper context)
	{
		boolean isSaving = false;
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			isSaving = true;
		}

		return isSaving;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader whose status is SAVING is not marked cancelled here. Only a pending or running
	 * expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if ((status != PlaylistStatus.SAVING)
			&& (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}

		super.onDestroy();

		return;
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, so requests never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is missing. createLoadIntent always
				// supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_PLAYLIST_AGE);
				boolean canceled = false;

				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after the load, so a playlist that loaded
					// successfully is still dropped. The expander test sees whatever expander an
					// earlier EXPAND request left behind.
					if ((cancelled)
						|| ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled())))
					{
						canceled = true;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					}

					if (!canceled)
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before sending the broadcast, so
								// receivers that call getLoadedPlaylist get the new playlist.
								loadedPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}

						else
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when the loader failed without throwing.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}

					else
					{
						broadcastError(filename, null);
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
				// Expansion always works on the currently loaded playlist. Each resource id
				// defaults to 0 when its extra is absent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();

				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					Playlist expanded = null;

					// A null filename also passes this test, so a save can be requested with no
					// name, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					else if (playlist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
							{
								// Each id must name a string-array resource. With the default id
								// of 0, Resources.getStringArray throws NotFoundException.
								String[] fileArray = res.getStringArray(filesResId);
								String[] titleArray = res.getStringArray(titlesResId);
								String[] descriptionArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original's category, artwork,
								// description and author.
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expanded = expander.expand(fileArray, titleArray,
									descriptionArray, trackTypesArray).build();
							}
						}
					}

					// Cancellation is tested before the result, so a cancelled expander wins even
					// if a playlist was built.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a later SAVE writes the expanded version.
							loadedPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}

						if (saveAfterExpanding)
						{
							// Saving runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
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
				// savePlaylist sets SAVING again, but only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}

		return;
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work already
	 * in progress. The cancel intent is still passed on to the superclass, and when it later
	 * reaches onHandleIntent nothing happens.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
