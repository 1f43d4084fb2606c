/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of music controls, and drives
 * playback by binding to AudioService and sending it action intents through startService. It also
 * binds AudioCacheService to download, cache and purge tracks, and runs CacheSyncTask in the
 * background to match cache entries against files on disk and against the player's state. When the
 * resource arrays need expanding, Audio628236_PlaylistManager loads, expands or saves the playlist
 * and reports back through local broadcasts handled by PlaylistManagerReceiver; otherwise the
 * playlist is built directly from the arrays in onCreate. onStart makes the bindings and registers
 * the receivers, and onStop undoes them in the same pairs. Shuffle and repeat modes persist in
 * shared preferences and are pushed to both the local playlist and the service's playlist.
 */
package com.GalreNia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio628236 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * True when the track resource arrays describe a playlist that the playlist manager service
	 * must expand; it is saved across rotation and decides whether onStop saves the playlist and
	 * whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no autoPlayTrack is waiting, the next service connection or adapter setup
	 * starts track 0; onCreate sets it false and each consumer clears it after use.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
	 * restored, and compared with the no_track string to decide whether a new now-playing text may
	 * replace it.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed, so that
	 * onCreateOptionsMenu can show it then; it is saved across rotation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
	 * across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is meant to be on screen; both its OK button and its
	 * cancel clear it, and onCreate reads it back to avoid loading the saved playlist during a
	 * rotation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Only ever cleared, when the cache service disconnects.
	 */
	private CacheBinding cacheServiceRef;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Holds the return value of bindService, so it stays false when the cache bind fails, and it
	 * is cleared in onStop after unbinding.
	 */
	private boolean cacheBound;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Scroll offset of the description inside the track info dialog; onSaveInstanceState captures
	 * it while the dialog is shown and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text shown by dialog 2; showTrackInfoDialog fills them and
	 * they survive rotation through the saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; a non-null value in the
	 * saved state means a fetch was running when the activity was torn down.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml: a live stream whose uri equals this value skips the HTML fetch and
	 * shows an empty result at once.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameId and it is passed to
	 * AppInfo.getAppName to build the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * The pending permission pair holds the sound type (1 ringtone, 2 notification, 3 alarm) and
	 * the playlist index while the permission dialogs and the Settings round trip run; -1 in
	 * either means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	/**
	 * One Toast reused by showToast, so rapid mode toggles replace the text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls, replaced by applyThemeColors; secondaryColor tints inactive
	 * shuffle and repeat indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound is set by the connection callback, bindRequested as soon as a bind is issued;
	 * together they keep onStart from binding twice while a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean toggleBlink = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Screen rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; it is played once both the
	 * service and the playlist are ready, then reset to -1 so it fires only once.
	 */
	private int autoPlayTrack = -1;
	
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static ActivityHelper sParentChecker = new ActivityHelper();
	
	/**
	 * Receives the bound AudioService, then reconciles this screen's playlist with the one the
	 * service already holds and consumes any pending autoplay request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries the service through serviceRef, whose get() may return null,
			// which is why the steps below check audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist sync so that the seek bar and buttons reflect the service
			// state straight away; when the service is on another playlist it resets them to the
			// idle look.
			refreshPlaybackUi();

			if (audioService != null)
			{
				// A track paused on this playlist blinks its current time until playback resumes.
				if ((isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					// Audio is paused, so blink the current time
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist actualPlaylist = audioService.getPlaylist();

				// Three outcomes: the service holds a non-empty playlist matching ours, so we
				// adopt its copy and share its current index and state; it holds an empty or no
				// playlist, so ours is pushed to it; or it holds a different non-empty playlist,
				// which is left untouched.
				if ((actualPlaylist != null) && (actualPlaylist.size() != 0))
				{
					if (playlist.matches(actualPlaylist))
					{
						// Use the service's copy of our playlist
						playlist = actualPlaylist;
						// Adopting the service copy resets the start position and turns autoplay
						// off, so the connection itself never starts sound.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(actualPlaylist);
					}
				}
				else
				{
					// The actual playlist was empty or doesn't exist, so just set whatever we have now
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Autoplay only starts when the service is stopped, or paused on another playlist,
				// so a track already playing or paused on this playlist is not restarted; the
				// request is consumed either way.
				if (autoPlayTrack >= 0)
				{
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.matches(audioService.getPlaylist()))))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Both indicators are redrawn here because the mode getters fall back to the service
			// when no preference is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service is bound, it selects the shared cache file, merges in the entries
	 * under this screen's own file name, and then starts the sync task, which reads
	 * audioCacheService from this activity.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio628236_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The activity reference must be set before execute, because doInBackground reads the
			// playlist and both services through it.
			cacheSyncTask.activity = Audio628236.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheServiceRef = null;
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible; startBlink and
	 * resetBlink start and stop it, and resetBlink leaves the label visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(toggleBlink ? View.VISIBLE : View.INVISIBLE);
				toggleBlink = !toggleBlink;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
	 * stopping ends the chain after one more tick.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				// Despite its name this holds the current playback position; -1 means the service
				// has none, and the label then reads 0:00.
				int duration = audioService.getCurrentPosition();
				if (duration != -1)
				{
					seekBar.setProgress(duration);
					setCurrentTimeText(TimeFormatter.format(duration));
				}
				else
				{
					seekBar.setProgress(duration);
					setCurrentTimeText("0:00");
				}
	
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Request code 50 comes from ensureWriteSettingsPermission. The result code from the system
	 * Settings screen is ignored and canWrite is checked again; when it is granted and a pending
	 * pair is still set, the flow continues to the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:  // Manage write settings
				if (canWriteSettings())
				{
					// Permission granted, so set ringtone
					if ((pendingPermissionType != -1) && (pendingPermissionItem != -1))
						ensureStoragePermission(pendingPermissionType, pendingPermissionItem);
				}
				else
				{
					// Permission denied, so do nothing
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}

				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar; the buttons are resolved by view id, and play, pause and stop do
	 * nothing until the service is bound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// This client originated the current playlist
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Play the service
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.GalreNia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause the service
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				// Stop the service
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays our playlist, previous and next are forwarded to it;
			// otherwise only the local current index moves and the list redraws, with no sound.
			if (isPlayingCurrentPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle shuffle mode
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the playlist index, as set up by
	 * onCreateItemContextMenu or by the cache service's addMenuEntries; ids of -1 and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		if (id == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			// Each sound type first needs system write-settings access and then storage access;
			// with write access already granted the storage step runs directly, otherwise the
			// Settings round trip comes first and onActivityResult resumes it.
			case 1:  // Set ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						ensureStoragePermission(1, id);
					else
						ensureWriteSettingsPermission(1, id);
				}
				break;

			case 2:  // Set notification
				if (notificationEnabled)
				{
					if (canWriteSettings())
						ensureStoragePermission(2, id);
					else
						ensureWriteSettingsPermission(2, id);
				}
				break;

			case 3:  // Set alarm
				if (alarmEnabled)
				{
					if (canWriteSettings())
						ensureStoragePermission(3, id);
					else
						ensureWriteSettingsPermission(3, id);
				}
				break;

			case 4:  // Share
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						// A null item means the index no longer maps to a track, which the toast
						// reports.
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							// An empty share text falls back to a message built from the app name.
							String shareText = buildNowPlayingText(item);
							if (shareText.length() == 0)
								shareText = getString(com.GalreNia.R.string.listening_to, AppInfo.getAppName(this, themeColor));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, com.GalreNia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			// Only shows progress dialog 3; its onPrepareDialog reads pendingTrackInfoItem and
			// starts the fetch.
			case 6:  // Track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(id);
					if (item != null)
					{
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;

			// Builds a PLAY intent for AudioService and wraps it in a PendingIntent, which the
			// cache service fires once the download finishes. A second PendingIntent, for loading
			// the saved playlist file, travels inside it. Live streams and local tracks are
			// skipped.
			case 11:  // Play and cache
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(id);
					if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream()))
					{
						// Create a playback intent, which will be executed when the cache service reports back that the cache was created.
						final int cacheServiceIntentId = IdGenerator.next();

						String trackTitle = item.title;
						Intent cacheServiceIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
						cacheServiceIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", id);
						cacheServiceIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							cacheServiceIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", playlist.id);
						cacheServiceIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628236_PlaylistManager.getPrefsName());
						if (!((trackTitle == null) || (trackTitle.isEmpty())))
							cacheServiceIntent.putExtra("com.GalreNia.extra.TITLE", trackTitle);
						
						// Create intent to load the playlist if the activity is ever killed
						Intent loadPlaylistIntent = Audio628236_PlaylistManager.createLoadIntent(this, "Audio628236_playlist.json");
						cacheServiceIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						
						PendingIntent cacheServicePendingIntent = PendingIntent.getService(this, cacheServiceIntentId, cacheServiceIntent, 0);
						if (cacheServicePendingIntent != null)
						{
							// Queue the track, with the intent to run when the download is completed
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(item.uri, false, true, cacheServicePendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
								intent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
								intent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", cacheServicePendingIntent);
								startService(intent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, com.GalreNia.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same checks as play and cache, but downloads without a playback intent and with
			// autoplay false.
			case 12:  // Cache
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(id);
					if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
							intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:  // Cancel download
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem item = playlist.getItem(id);
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				break;

			// Both ids start playback of the index directly.
			case 14:  // Play
			case 15:  // Play and cache
				playTrack(id);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds our playlist and the chosen index is
			// its current track, so the menu cannot pause a different track.
			case 16:  // Pause
			{
				if ((audioService != null) && (playlist != null))
				{
					// Only do this if the service is using our current playlist and the track matches
					boolean ours = playlist.matches(audioService.getPlaylist());
					if ((ours) && (playlist.isCurrentIndex(id)))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17:  // Stop
			{
				if ((audioService != null) && (playlist != null))
				{
					// Only do this if the service is using our current playlist and the track matches
					boolean ours = playlist.matches(audioService.getPlaylist());
					if ((ours) && (playlist.isCurrentIndex(id)))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// When the item is the service's current track, playback seeks to 0 and the stored
			// progress is reset; for any other item only the cache's stored progress is reset. The
			// list redraws only when something changed.
			case 18:  // Reset position
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					boolean ours = playlist.matches(audioService.getPlaylist());
					if ((ours) && (playlist.isCurrentIndex(id)))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(id), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(id), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Deletes the cached copy through the bound service, or by starting it with a DELETE
			// intent when unbound.
			case 19:  // Purge local file
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(id);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Builds the controls, the list and the playlist, then restores rotation state; the service
	 * bindings and receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a local broadcast manager for our events
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628236_activity_title);

		// Inflate the music controls before binding the button listeners.

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);

			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Music controls

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// Prepare the RecyclerView

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);

		// Set the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled on first use, so a value set before onCreate is kept.
		if (themeColor == -1)
			themeColor = AppInfo.getAppNameId(this);

		// Restore the track info state
		boolean doingScan = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch in flight at save time sets doingScan, so the saved playlist is not loaded
			// with its usual age limit below.
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				doingScan = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Restore title and progress
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent extraIntent = getIntent();
		if (extraIntent != null)
		{
			autoPlayTrack = extraIntent.getIntExtra("AutoPlayTrack", -1);

			extraIntent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the playlist manager is not mid-load, an expandable playlist is requested from it,
		// and any other playlist is built directly from the resource arrays.
		if (!Audio628236_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628236_track_types, R.array.Audio628236_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 86,400,000 ms is 24 x 60 x 60 x 1000, one day; while the track info dialog is
				// being restored after rotation, 0 is passed instead.
				loadPlaylist(
					(showingTrackInfo) || (doingScan) // Don't load saved playlist if showing track info dialog from a rotation
					? 0L
					: 86400000L  // Don't load saved playlist if older than 1 day
				);
			}
			else
			{
				// The direct build uses the same playlist id as expandPlaylist, with the modes
				// read from preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio628236/playlist_18";
				Playlist.PlaylistExpander assetExpander = expander.fromResources(this, R.array.Audio628236_track_files, R.array.Audio628236_track_titles, R.array.Audio628236_track_descriptions, R.array.Audio628236_track_types);
				assetExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				assetExpander.shuffleMode = getShuffleMode();
				assetExpander.repeatMode = getRepeatMode();
				assetExpander.ownerClassName = getClass().getName();
				playlist = assetExpander.build();

				// Update the recycler adapter
				setupRecyclerAdapter();
			}
		}
		else
		{
			// A load is already running, so the flags are recomputed only on a fresh start; the
			// result arrives through PlaylistManagerReceiver once onStart registers it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio628236_track_types, R.array.Audio628236_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio628236_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// This activity handles music streams

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(com.GalreNia.R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply theme colors
		applyThemeColors(-1);
	}

	/**
	 * The platform calls this once per dialog id and then reuses the dialog, so onPrepareDialog
	 * fills in the content on each show; trackInfoView is kept so that later calls can find its
	 * child views.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater inflater;

		switch (id)
		{
			case 2:  // Track info
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				break;

			case 3:  // Getting track info
				// Initialize a progress dialog to use while getting the info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.GalreNia.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and drops the dialog with
				// removeDialog(3), so the next showDialog(3) builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is always shown as an action when enabled; the refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(com.GalreNia.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Set up the refresh action now if we still need it.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(com.GalreNia.R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The fetch task is cancelled so it cannot post results to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that leave handled false also go to the superclass; the shuffle items always do, and
	 * the repeat items do when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;

		switch (id)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop the service
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// Share text priority: the service's now-playing text plus the stream uri for remote
			// items, then the playlist's current item, then the app-name fallback.
			case R.id.share:
			{
				String shareText = "";
	
				if ((audioService != null) && (audioService.hasTrack()))
				{
					// Include current track
					String trackTitle = audioService.getNowPlayingText();
					// An empty now-playing text, or one equal to no_track, adds no title, but a
					// remote uri is still appended.
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
						shareText = getString(com.GalreNia.R.string.listening_to, trackTitle);

					// Append URL for shoutcast stations
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote()))
					{
						if (shareText.length() > 0)
							shareText += " ";

						shareText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Create a message that says what track is selected to be played next
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}

				if (shareText.length() == 0)
					shareText = getString(com.GalreNia.R.string.listening_to, AppInfo.getAppName(this, themeColor));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);

				handled = true;
				break;
			}

			// The list position is saved first because expansion may reorder or empty the list.
			case R.id.refresh:

				// Save the list position first, or it may jump if items are reordered or the list becomes empty.
				saveListScroll();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		// Call the superclass if we didn't handle the item ourself

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Scroll position and player state are saved on every pause, so onStop and later restores
		// see current values.
		saveListScroll();

		retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown: id 2 from the trackInfo fields, and id 3
	 * by starting the matching fetch task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View dialogView;
		TextView textView;

		switch (id)
		{
			case 2:  // Show info

				// Each of artist, album, year, shoutcast and description shows its heading,
				// divider and text when non-empty, and hides all three otherwise.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					// Set up the title
					dialogView = trackInfoView;					
					textView = (TextView)dialogView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							? trackInfoTitle
							: getString(com.GalreNia.R.string.track_has_no_title)
						);

					// Set up the artist

					final View artistHeading = dialogView.findViewById(R.id.artist_heading);
					final View artistLine = dialogView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)dialogView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					// Set up the album

					final View albumHeading = dialogView.findViewById(R.id.album_heading);
					final View albumLine = dialogView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)dialogView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					// Set up the year

					final View yearHeading = dialogView.findViewById(R.id.year_heading);
					final View yearLine = dialogView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)dialogView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					// Set up the shoutcast

					final View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)dialogView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					// Set up the description

					final View descriptionHeading = dialogView.findViewById(R.id.description_heading);
					final View descriptionLine = dialogView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)dialogView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the description's
							// height is known.
							final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:  // Getting info
				// With no pending item there is nothing to fetch, so an error runnable is posted
				// on the UI handler instead.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem == null)
				{
					if (handler != null)
						handler.post(new Audio628236TrackInfoErrorRunnable(this));
					
					break;
				}

				// The dialog is showing, so start the appropriate task to get the track info
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						HtmlTrackInfoTask.TrackLoadListener listener = new Audio628236TrackLoadListener(this, audioItem);
						
						HtmlTrackInfoTask metadataFetchTask = new HtmlTrackInfoTask(listener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfoDialog(audioItem, LoadResult.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback infoCallback = new Audio628236TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
						trackInfoTask = assetTask;

						// Load the file descriptor
						try
						{
							// An asset inside a playlist folder is opened by its path: folder
							// "music" with uri "a.mp3" gives "music/a.mp3".
							String fileName = audioItem.uri;
							String subFolder = playlist.folder;
							if ((subFolder != null) && (!"".equals(subFolder)))
								fileName = subFolder + "/" + fileName;

							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException ex)
						{
							// When the asset cannot be opened, the pending state is cleared and a
							// blank info runnable is posted, so the progress dialog still gets
							// resolved.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
								handler.post(new Audio628236BlankTrackInfoRunnable(this, audioItem));
						}
					}
					else
					{
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(infoCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					}
				}
		}
	}

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes, read through the
	 * same getters as the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Find the selected shuffle mode and check it

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu!= null)
		{
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;

				MenuItem shuffleItem = shuffleSubMenu.findItem(id);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		// Find the selected repeat mode and check it

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				
				MenuItem repeatItem = repeatSubMenu.findItem(id);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type passed to requestPermissions; types 1, 2 and 3 map to
	 * ringtone codes 1, 2 and 4, and the pending pair is reset whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Handle request results

		switch (requestCode)
		{
			case 1:  // Set ringtone
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtone(pendingPermissionItem, 1);
				break;

			case 2:  // Set notification
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtone(pendingPermissionItem, 2);
				break;

			case 3:  // Set alarm
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtone(pendingPermissionItem, 4);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the permission request type

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as a click on a row with no adapter position, are ignored.
		if (position < 0) return;
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track menu with group ids that onContextItemSelected dispatches on, using the
	 * playlist index as item id; an invalid index shows no menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id)
	{
		if ((playlist == null) || (!playlist.isValidIndex(id)))
			return;

		AudioItem item = playlist.getItem(id);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (item != null)
			menu.add(6, id, 0, R.string.audio_context_menu_track_info);

		if (ringtoneEnabled)
		{
			// The ringtone entry is offered only on devices with a phone radio.
			if (hasTelephony())
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
			menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, id, 0, R.string.audio_context_menu_share);
		// The cache entries are offered for a track the cache service can download.
		if ((item != null) && (item.isDownloadable()) && (audioCacheService != null))
		{
			audioCacheService.addMenuEntries(menu, id, item.uri);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
		// and a SAVED status reloads a file up to one day old.
		if (!playlistExpandable)
			return;

		AdLoader.resume();

		PlaylistStatus playlistStatus = Audio628236_PlaylistManager.readStatus(this);

		if (playlistStatus == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (playlistStatus == PlaylistStatus.SAVED)
		{
			loadPlaylist(86400000L);  // Don't load saved playlist if older than 1 day
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and refresh state so that onCreate can restore the dialogs and spinner
	 * after rotation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		// Track information
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is saved.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Store the progress state directly because it may not yet be showing
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the local receivers; each step is skipped when already
	 * done, and onStop undoes them in matching pairs.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service only if we haven't requested it already
		if ((!serviceBound) && (!bindRequested))
		{
			// The flag is set before bindService returns, so a second onStart before
			// onServiceConnected does not bind again.
			bindRequested = true;

			final Intent startIntent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receivers

		IntentFilter intentFilter;

		// Receivers go on LocalBroadcastManager, so only broadcasts sent within this app reach
		// them.
		if (audioServiceReceiver == null)
		{
			intentFilter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.GalreNia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			intentFilter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			intentFilter = new IntentFilter("com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.GalreNia.Audio628236.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Update user interface

		refreshPlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is busy, cancels the sync task, and unbinds and
	 * unregisters everything onStart set up.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if ((playlistExpandable) && (!Audio628236_PlaylistManager.isBusy(this)))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in flight is unbound too. Both flags are cleared so the next onStart binds
		// again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// Receivers

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so that the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is collapsed and progressRunning cleared, so a stale spinner does not come
		// back after restart.
		hideRefreshSpinner();
	}

	/**
	 * A toolbar color of -1 leaves the control background as it was; the theme color tints the
	 * controls through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
	{
		// Use the toolbarColor for the music controls background
		// Use themeColor for the controls themselves

		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio628236_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * With tintColor -1 the primary color becomes the contrast of the toolbar theme color, or
	 * keeps its previous value when the theme attribute does not resolve; the secondary color
	 * blends the theme color with the primary one.
	 */
	private void applyThemeColors(int tintColor)
	{
		// If no tint color was specified, derive it from the toolbar theme
		if (tintColor == -1)
		{
			int dropdownTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (dropdownTheme != 0)
			{
				tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, dropdownTheme));
				primaryColor = tintColor;
			}
		}
		else
		{
			primaryColor = tintColor;
		}

		secondaryColor = primaryColor;
		int dropdownTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (dropdownTheme != 0)
		{
			int unselectedTintColor = ThemeUtils.getThemeColor(this, dropdownTheme);
			secondaryColor = ThemeUtils.blendColors(unselectedTintColor, primaryColor);
		}
		
		ImageView musicControlsPlay = (ImageView)findViewById(R.id.play);
		if (musicControlsPlay != null)
			musicControlsPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView musicControlsPause = (ImageView)findViewById(R.id.pause);
		if (musicControlsPause != null)
			musicControlsPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);

		TextView currentTime = (TextView)findViewById(com.GalreNia.R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);

		ImageView musicControlsPrev = (ImageView)findViewById(R.id.prev);
		if (musicControlsPrev != null)
			musicControlsPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView musicControlsNext = (ImageView)findViewById(R.id.next);
		if (musicControlsNext != null)
			musicControlsNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleIndicator = (ImageView)findViewById(com.GalreNia.R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatIndicator = (ImageView)findViewById(com.GalreNia.R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(primaryColor);		
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, adds the uri for remote
	 * items, and wraps the result in the listening_to string. For example, title "Song" with
	 * artist "A", no album and year "1999" gives "Song (A, 1999)". With no title, the uri alone is
	 * used.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String shareText = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					// Do we have at least one of the artist, album, or year?
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += (", " + album);
						if (hasYear)
							title += (", " + year);
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
								title += (", " + year);
						}
						else if (hasYear)
						{
							title += year;
						}
					}
					title += ")";
				}

				if (audioItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}

				shareText = title;
			}
			else
			{
				String filenameOnly = audioItem.uri;
				if ((filenameOnly != null) && (filenameOnly.length() > 0))
					shareText = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Lowercasing "Audio" gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE keys written by setRepeatMode and setShuffleMode.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
		return sharedPreferences;
	}

	/**
	 * Takes the ringtone codes 1, 2 and 4, not the menu types 1 to 3; any other value throws.
	 */
	private String getSoundTypeName(int soundType)
	{
		String typeName;
		switch (soundType)
		{
			case 1:
				typeName = getString(com.GalreNia.R.string.ringtone);
				break;

			case 2:
				typeName = getString(com.GalreNia.R.string.notification_sound);
				break;

			case 4:
				typeName = getString(com.GalreNia.R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return typeName;
	}

	/**
	 * Preferences win; the saved-mode loader returns OFF when the key is absent, so the playlist
	 * and service fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// First try to determine the repeat mode from shared preferences

		Playlist.RepeatMode repeatMode = loadSavedRepeatModeFromPrefs();
		if (repeatMode == null)
		{
			// If that doesn't work, get it from the playlist or the service

			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// First try to determine the shuffle mode from shared preferences

		Playlist.ShuffleMode shuffleMode = loadSavedShuffleModeFromPrefs();
		if (shuffleMode == null)
		{
			// If that doesn't work, get it from the playlist or the service

			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)Audio628236.this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				// Wifi-only device
				return false;
			}
		}
		return true;
	}

	private Playlist.RepeatMode loadSavedRepeatModeFromPrefs()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleModeFromPrefs()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		
		return shuffleMode;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * False whenever the service or the playlist is missing; otherwise it defers to
	 * Playlist.matches against the service's playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if ((audioService == null) || (playlist == null))
			return false;
		
		return playlist.matches(audioService.getPlaylist());
	}

	private boolean isNewHtml(String newHtml)
	{
		return (newHtml != null) && (!newHtml.equals(lastBadHtml));
	}

	/**
	 * True only when a bound cache maps the stored file name to a path that exists on disk; null
	 * or empty names give false.
	 */
	private boolean isCachedFileAvailable(AudioCacheService cache, String localPath)
	{
		return (cache != null) && (localPath != null) && (localPath.length() > 0) && (new File(cache.getPath(localPath)).exists());
	}

	/**
	 * Asynchronous: the manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		final Intent loadIntent = new Intent("com.GalreNia.Audio628236.PlaylistManager.action.LOAD", null, this, Audio628236_PlaylistManager.class);
		loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628236_playlist.json");
		loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager with a playlist carrying only id, modes and owner, then sends the resource
	 * ids to expand; the manager saves the result and replies with PLAYLIST_EXPANDED or an ERROR
	 * status, either of which hides the spinner shown here.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("com.GalreNia.Audio628236.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628236_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio628236/playlist_18";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio628236_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628236_track_files);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628236_track_titles);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628236_track_descriptions);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628236_track_types);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628236_playlist.json");
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshSpinner();
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track. At both call sites the
	 * playlist field already holds newPlaylist, so the isEqualTo check compares the service's
	 * playlist with the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist actualPlaylist = audioService.getPlaylist();
		if (actualPlaylist != null)
		{
			Playlist.checkState();

			if (!actualPlaylist.isEqualTo(playlist))
			{
				// A service playlist that does not match the new one makes this return without
				// assigning it.
				if (!actualPlaylist.matches(newPlaylist))
					return;

				// Find the service's current track in the new playlist
				int index = actualPlaylist.getCurrentIndex();
				// The service's index is kept when the same item sits there in the new list;
				// otherwise the item is searched by identity and then by uri. Example: current
				// index 4, but a track was inserted at the top, so new[4] differs and indexOf
				// finds it at 5.
				if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// Copies the player state so that the list shows the right playing or paused marker.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * With the service on another playlist, the seek bar, times, title and buttons are reset;
	 * otherwise they are loaded from the service, the per-second updater starts while playing, and
	 * a seek listener is attached.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if ((audioService == null) || (!isPlayingCurrentPlaylist()))
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(com.GalreNia.R.string.no_track));

			resetBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when none is shown or it reads no_track, so an error
			// message or stream text already shown is kept.
			if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(com.GalreNia.R.string.no_track))))
				setTrackTitle(audioService.getNowPlayingText());
			
			int duration = audioService.getCurrentPosition();
			String currentTimeText;
			if (duration != -1)
			{
				seekBar.setProgress(duration);
				currentTimeText = TimeFormatter.format(duration);
			}
			else
			{
				seekBar.setProgress(0);
				currentTimeText = "0:00";
			}
			setCurrentTimeText(currentTimeText);
			
			duration = audioService.getDuration();
			String totalTimeText = "0:00";
			if (duration != -1)
				totalTimeText = TimeFormatter.format(duration);
			setTotalTimeText(totalTimeText);

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);  // Update every second
		}
		else
		{
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only on our playlist; the label follows the drag
					// either way.
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			}
		);

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot before the
	 * SAVE intent starts.
	 */
	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.GalreNia.Audio628236.PlaylistManager.action.SAVE", null, this, Audio628236_PlaylistManager.class);
		saveIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628236_playlist.json");
		Audio628236_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter once, with this activity as click and context-menu listener, and
	 * afterwards only swaps its playlist; then restores the scroll and plays any pending autoplay
	 * or refresh track.
	 */
	private void setupRecyclerAdapter()
	{
		// Update the recycler adapter

		if (recyclerView == null)
			return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, com.GalreNia.R.layout.audio_list_row_audio628236);
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				// Only play if the service is stopped, or paused on another playlist
				boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
				// Same rule as on service connection: start only when stopped, or when paused on
				// another playlist.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThis)))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (refreshPending)
			{
				// Only play if the service is stopped, or paused on another playlist
				boolean isPlayingThis = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThis)))
					playTrack(0);
			}
			else
			{
				// With nothing pending, refreshPending is left as it is.
				return;
			}

			refreshPending = false;
		}
	}
	
	/**
	 * Needs the time view to exist; it stops the blinker and leaves the label visible.
	 */
	private void resetBlink()
	{
		if (blinkTimer == null)
			return;

		if (currentTimeView == null)
			return;
		
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads this activity's private preferences; with no saved value it scrolls to the top.
	 */
	private void restoreListScroll()
	{
		SharedPreferences ps = getPreferences(MODE_PRIVATE);
		if (ps == null)
			return;
		
		int listIndex = ps.getInt("listIndex", 0);

		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);		
	}

	private void saveListScroll()
	{
		if (layoutManager == null)
			return;

		// The first fully visible row is stored; -1, meaning no row is fully visible, is stored as
		// 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;

		SharedPreferences ps = getPreferences(MODE_PRIVATE);
		if (ps == null)
			return;

		SharedPreferences.Editor editor = ps.edit();
		if (editor != null)
		{
			editor.putInt("listIndex", listIndex);
			if (playlist != null)
			{
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * Write-settings access is granted on a system Settings screen rather than through a runtime
	 * prompt, so a confirm dialog leads there with request code 50; declining or cancelling clears
	 * the pending pair.
	 */
	private void ensureWriteSettingsPermission(final int type, final int itemId)
	{
		// "Settings" permissions require a call to the Settings activity.

		pendingPermissionType = type;

		pendingPermissionItem = itemId;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Open Settings activity
							Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							requestIntent.setData(Uri.parse("package:com.GalreNia"));
							startActivityForResult(requestIntent, 50);
							break;

						default:
							// Reset the permission request type
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancel the ringtone set attempt
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			}
		);
	}

	/**
	 * Request code equals the sound type so that onRequestPermissionsResult can tell the types
	 * apart; with access already granted the ringtone service starts at once, with menu type 3
	 * mapped to ringtone code 4.
	 */
	private void ensureStoragePermission(final int type, final int itemId)
	{
		pendingPermissionType = type;

		pendingPermissionItem = itemId;

		// When the platform asks for a rationale, a confirm dialog comes first, and its OK button
		// issues the same request using the stored pending type.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show "You need to allow access to storage" message
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							switch (id)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio628236.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType
									);
									break;

								default:
									// Reset the permission request type
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancel the ringtone set attempt
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					}
				);
			}
			else
			{
				// Ask the user for permission, then handle the result in the onRequestPermissionsResult() override
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type
				);
			}
		}
		else
		{
			switch (type)
			{
				case 1:  // Set ringtone
					startSetRingtone(itemId, 1);
					break;

				case 2:  // Set notification
					startSetRingtone(itemId, 2);
					break;

				case 3:  // Set alarm
					startSetRingtone(itemId, 4);
					break;
			}

			// Reset the permission request type
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Before Android M write access is always granted; from M on it depends on
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this))
				return true;
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Shuffling rearranges the local playlist, and the service's playlist too unless it already
	 * has the same order as the local one; the mode is then committed to preferences
	 * synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage)
	{
		// Set our loaded playlist to use the current shuffle mode
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Set the playing playlist to use the current shuffle mode
		Playlist actualPlaylist = null;
		if (audioService != null)
			actualPlaylist = audioService.getPlaylist();
		if (actualPlaylist != null)
		{
			actualPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || (!actualPlaylist.hasSameOrder(playlist)))
					actualPlaylist.shuffle();
			}
		}

		// Update the shuffle indicator
		updateShuffleIndicator(shuffleMode);

		// Save our current shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// If we were supplied a message, then show a toast
		if ((successMessage != null) && (successMessage.length() > 0))
			showToast(successMessage);
	}

	/**
	 * The service takes the mode through its setter, while the local playlist's field is set
	 * directly, and the mode is committed to preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage)
	{
		// Save the repeat mode in the audio service
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Set our loaded playlist to use the current repeat mode
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the repeat indicator
		updateRepeatIndicator(repeatMode);

		// Save our current repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// If we were supplied a message, then show a toast
		if ((successMessage != null) && (successMessage.length() > 0))
			showToast(successMessage);
	}

	/**
	 * One listener serves both buttons, which callers tell apart by the button constant passed in.
	 */
	private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(confirmText)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Without a menu item yet, progressRunning remembers the request and onCreateOptionsMenu shows
	 * the spinner later.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			progressRunning = true;
		}
	}
	
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressRunning = false;
	}

	/**
	 * Empty messages are dropped before the shared toast is created.
	 */
	private void showToast(String message)
	{
		if ((message == null) || (message.length() == 0))
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Clears the fetch state at once and then, on the UI thread, swaps progress dialog 3 for the
	 * info dialog. A non-empty result adds the stream's song title after two line breaks and fills
	 * a block of status, listener counts and bitrate; artist, album and year are always blanked,
	 * which hides their rows.
	 */
	private void showTrackInfoDialog(final AudioItem item, final LoadResult metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
			
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						
						String newLineChars = System.getProperty("line.separator");
			
						// Initialize our info
						if ((metadata != null) && (metadata != LoadResult.empty()))
						{
							trackInfoTitle = (metadata.getSongTitle().length() > 0)
								? item.title + newLineChars + newLineChars + metadata.getSongTitle()
								: item.title;

							// Shoutcast information
							trackInfoShoutcast = getString(metadata.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline
								) + newLineChars
								+ getString(com.GalreNia.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLineChars
								+ getString(com.GalreNia.R.string.metadata_peak_listeners, metadata.peakListeners) + newLineChars
								+ getString(com.GalreNia.R.string.metadata_max_listeners, metadata.maxListeners) + newLineChars
								+ getString(com.GalreNia.R.string.metadata_bitrate, metadata.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
			
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						showDialog(2);

						isNewHtml(item.uri);
					}
				}
			);
		}
	}

	// The track-info helpers Audio628236TrackLoadListener, Audio628236TrackInfoCallback and
	// Audio628236BlankTrackInfoRunnable reach this screen's members through these.
	static void showLoadedTrackInfo(Audio628236 activity, AudioItem item, LoadResult result) { activity.showTrackInfoDialog(item, result); }
	static void clearTrackInfoTask(Audio628236 activity) { activity.trackInfoTask = null; }
	static void clearTrackInfoItem(Audio628236 activity) { activity.pendingTrackInfoItem = null; }
	static void resetTrackInfoScroll(Audio628236 activity) { activity.trackInfoScrollY = 0; }

	/**
	 * Refuses when external storage is not mounted, there is no playlist or the index is invalid,
	 * the track is a live stream, or a ringtone is asked for on a device without telephony;
	 * otherwise it starts SetRingtoneService with the item, the playlist folder and the ringtone
	 * code.
	 */
	private void startSetRingtone(int itemId, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;

				// Determine which item is currently selected
				if (playlist.isValidIndex(itemId))
					item = playlist.getItem(itemId);
				else
					item = null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(com.GalreNia.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony())
						{
							if (type == 1)
							{
								// wifi-only devices cannot set ringtones
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}

						// Launch service to set the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, com.GalreNia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, com.GalreNia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(com.GalreNia.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String label)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(com.GalreNia.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(label);
	}

	private void setTotalTimeText(String label)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(label);
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives until one does.
	 */
	private void setTrackTitle(final String newTitle)
	{
		statusText = newTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}

	/**
	 * The playlist index is set before the lookup, and the item comes from the adapter, so with no
	 * adapter nothing plays. The playlist is pushed to the service, and when it is not yet bound
	 * the bind reuses the play intent, leaving the UI refresh to onServiceConnected.
	 */
	private void playTrack(int index)
	{
		// Save the playlist position
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Find the item in the playlist that was selected, and start our service with that item
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item == null)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so that the next refresh looks the title view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				// The service connected handler will update the playback UI.
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Pause shows only when playback is true and the service holds our playlist; play shows in
	 * every other case.
	 */
	private void updatePlayPauseButtons(boolean playback)
	{
		boolean currentPlaylistIsLoaded = ((playback) && (isPlayingCurrentPlaylist()));
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (currentPlaylistIsLoaded)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
				
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (currentPlaylistIsLoaded)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable tinted with the primary color; SEQUENTIAL, and any other
	 * mode, shows the plain shuffle icon with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null)
			return;
		
		int shuffleColor;
		
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleColor = secondaryColor;
				break;

			case SHUFFLE:
				shuffleColor = primaryColor;
				break;
				
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending with the
	 * primary tint, since the last setColorFilter replaces the earlier one; OFF shows the repeat
	 * icon with the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
			return;
		
		int repeatColor;
		
		switch (repeatMode)
		{
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatColor = primaryColor;
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatColor = primaryColor;
				break;
				
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatColor = secondaryColor;
				break;
		}
		repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Every broadcast is ignored unless the service currently plays our playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action))
			{
				// Player state changed
				String stateName = intent.getStringExtra("com.GalreNia.extra.STATE");
				intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, since valueOf throws for
				// anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the new title and the pause button at once and zeroes the
					// time before any position update arrives.
					case Preparing:
					{
						// Update track title
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						
						// Set current time to zero
						resetBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						
						// A stop blanks the title unless it already reads no_track, and the list
						// redraws after every state change.
						if (statusText != null)
							if (!statusText.equals(getString(com.GalreNia.R.string.no_track)))
								setTrackTitle("");
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seek bar
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a non-empty one is blanked while the service is
				// stopped, unless the title already reads no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// Clear the title if we're stopped
					if (audioService != null)
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
							if (statusText != null)
								if (!statusText.equals(getString(com.GalreNia.R.string.no_track)))
									nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.GalreNia.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.GalreNia.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces ours with the modes
	 * from preferences, a failed load falls back to expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistLoaded = "com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean assignToService = true;

			if (playlistLoaded)
			{
				// Decided before the playlist is replaced, so it compares the service's playlist
				// with our previous one; a missing service, or a service holding a different
				// playlist, keeps the new playlist from being assigned.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))))
					assignToService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio628236_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateModeIndicators();
					// A loaded playlist is saved straight back; expansion results skip this
					// because the manager saves them itself.
					savePlaylist();
					if (assignToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
						startBlink();
				}
				return;
			}

			if ("com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))))
					assignToService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio628236_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateModeIndicators();
					if (assignToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
				return;
			}

			// Only ERROR broadcasts pass this test; PLAYLIST_SAVED and unknown actions are
			// ignored.
			if ((!"com.GalreNia.Audio628236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				&& ("com.GalreNia.Audio628236.PlaylistManager.broadcast.ERROR".equals(action)))
			{
				String status = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Runs off the main thread, reading the playlist and both services through activity; it
	 * returns true when any cache entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio628236 activity;
		
		@Override
		protected final Object doInBackground(Object[] object)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService player = activity.audioService;
			boolean doRefresh = false;

			if ((currentPlaylist != null) && (cache != null))
			{
				// When local checks are disallowed, every entry is treated as having no file, so
				// available entries are marked unavailable and downloaded ones reset to NONE.
				final boolean checkLocalFiles = NetworkPolicy.isCacheAllowed();
				final boolean downloadQueued = NetworkPolicy.isDownloadAllowed();
				AudioCacheService audioCache = cache;

				if (player != null)
				{
					final boolean isCurrentPlaylist = activity.playlist.matches(player.getPlaylist());
					// When the player is on another playlist, an empty item stands for the current
					// one, so no track is treated as current.
					AudioItem currentAudioItem = (isCurrentPlaylist) ? player.getCurrentItem() : AudioItem.empty();
					final int tracksCount = activity.playlist.size();

					for (int i = 0; (i < tracksCount) && (!isCancelled()); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						final String mediaUri = audioItem.uri;
						final boolean audioItemIsCurrent = AudioItem.areSame(audioItem, currentAudioItem);

						if (audioCache.hasItem(mediaUri))
						{
							CacheItem cacheItem = audioCache.getItem(mediaUri);

							// Available entries without a file on disk become unavailable, and
							// DOWNLOADED entries that are not marked available become available
							// when the file exists, or reset to NONE when it does not.
							if (cacheItem.available)
							{
								if (!((checkLocalFiles) && (activity.isCachedFileAvailable(audioCache, cacheItem.fileName))))
								{
									audioCache.setAvailable(mediaUri, false);
									doRefresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if ((checkLocalFiles) && (activity.isCachedFileAvailable(audioCache, cacheItem.fileName)))
									audioCache.setAvailable(mediaUri, true);
								else
									audioCache.setState(mediaUri, CacheItem.CacheState.NONE);

								doRefresh = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads resume when policy allows; entries left PLAYING or
							// STREAMING are set to STOPPED unless they are the player's current
							// track on this playlist.
							if ((downloadQueued) && (cacheState == CacheItem.CacheState.QUEUED))
							{
								// Resume queued downloads
								if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
									audioCache.download(audioItem.uri);
							}
							else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!audioItemIsCurrent)))
							{
								// Stop items that aren't the ones playing
								audioCache.setState(mediaUri, CacheItem.CacheState.STOPPED);
								doRefresh = true;
							}
						}

						// The current track is tagged STREAMING or PLAYING while playing, PAUSED
						// while paused, and left unchanged when stopped.
						if ((isCurrentPlaylist) && (audioItemIsCurrent))
						{
							// Tag the current item with the player's state
							CacheItem.CacheState updatedCacheState;
							if (player.isPlaying())
							{
								if (player.isStreaming())
									updatedCacheState = CacheItem.CacheState.STREAMING;
								else
									updatedCacheState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!player.isPaused())
									continue;

								updatedCacheState = CacheItem.CacheState.PAUSED;
							}

							audioCache.setState(mediaUri, updatedCacheState);
							doRefresh = true;
						}
					}
				}
				else
				{
					// Nothing is playing

					final int tracksCount = activity.playlist.size();

					for (int i = 0; (i < tracksCount) && (!isCancelled()); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						final String mediaUri = audioItem.uri;
						if (!audioCache.hasItem(mediaUri))
							continue;

						final CacheItem cacheItem = audioCache.getItem(mediaUri);

						if (cacheItem.available)
						{
							if ((checkLocalFiles) && (activity.isCachedFileAvailable(audioCache, cacheItem.fileName)))
								continue;

							audioCache.setAvailable(mediaUri, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;

							if ((checkLocalFiles) && (activity.isCachedFileAvailable(audioCache, cacheItem.fileName)))
								audioCache.setAvailable(mediaUri, true);
							else
								audioCache.setState(mediaUri, CacheItem.CacheState.NONE);
						}

						doRefresh = true;
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCache = activity.audioCacheService;
			}

			return doRefresh;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object refreshNeeded)
		{
			// Runs on the main thread; a cancelled task or a false result leaves the list as it
			// is.
			if ((isCancelled()) || (!(Boolean)refreshNeeded))
				return;

			if (activity.recyclerView == null)
				return;

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
