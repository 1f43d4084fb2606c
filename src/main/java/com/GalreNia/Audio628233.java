/*
 * Shows a list of audio tracks built from resource arrays and plays them through a bound
 * AudioService, mirroring its state in a control bar with play, pause, skip, shuffle, repeat, a
 * seek bar and time labels. onCreate either builds the playlist at once from the arrays or asks
 * Audio628233_PlaylistManager to load or expand it; that service answers with local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist, a refreshed adapter and a sync with the
 * player. The playlist field, the audioService and cacheService references and a set of pending
 * flags are shared by the buttons, list clicks, menus, receivers and service connections. onStart
 * must bind both services and register the receivers before any broadcast can arrive, and onStop
 * reverses each step and saves an expandable playlist. The context menu adds ringtone, share,
 * track info and cache actions, the first three passing through a settings and storage permission
 * chain before SetRingtoneService is started.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

/**
 * The three interfaces route the control bar clicks, list row clicks and row context menus to this
 * instance; refreshPlaylistAdapter passes this object for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio628233 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * getEventName lower-cases this name and appends a suffix, so it yields "audio_event".
	 */
	private static final String EVENT_NAME = "Audio";

	/**
	 * Turns a RingtoneManager type into the user-facing name used in toast messages; any type
	 * besides the three handled throws IllegalArgumentException, so callers pass only
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as every caller in this class does.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * The title is stored in statusText even when the view cannot be found, because
	 * refreshPlaybackUi and AudioServiceReceiver compare statusText with the no_track string and
	 * onSaveInstanceState saves it. The view is looked up lazily and cached; playTrack and onStop
	 * set trackTitleView to null to force a fresh lookup.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Lazily finds and caches the current-time label; the same field is the view the blinker
	 * toggles, so a lookup here also lets stopTitleBlink work. Does nothing when the layout has no
	 * such view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Lazily finds and caches the total-time label and does nothing when the layout has no such
	 * view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * isPlaying alone is not enough: the pause button shows only while the service is playing this
	 * activity's playlist. Example: the service is playing a different playlist, isPlaying is true
	 * but isMyPlaylist is false, so play stays visible and pause is hidden.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isMyPlaylist = (isPlaying && isPlayingCurrentPlaylist());
		// The play button is visible unless I'm playing the current playlist.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isMyPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// The pause button is visible if I'm playing the current playlist.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isMyPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up on every call rather than cached. SEQUENTIAL resets the icon and tints
	 * it inactive, SHUFFLE keeps the current icon and tints it active, and any other mode resets
	 * the icon, tints it inactive and returns before the shared tint step after the switch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = inactiveColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the tint
	 * after the switch is activeColor for both repeating modes and inactiveColor for OFF, and any
	 * other mode returns early with the plain icon and inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = inactiveColor;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Playlists are compared through matches. Returns false while unbound or when
	 * this activity has no playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null) {
			return false;
		}
		Playlist currentPlaylist = audioService.getPlaylist();
		// A null playlist in this activity gives false even when the service has a playlist of its
		// own.
		return (playlist != null && playlist.matches(currentPlaylist));
	}

	/**
	 * Last text passed to setTrackTitle; saved as "StatusText" and restored in onCreate so a
	 * recreated activity shows the same title.
	 */
	private String statusText;
	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so every use
	 * checks for null to cover the time before the first connection.
	 */
	private AudioService audioService;
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop, so a non-null value
	 * means the receiver is registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Receives the two SetRingtoneService actions that onStart registers for on the local
	 * broadcast manager.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Non-null exactly while registered; onStart creates and registers it and onStop unregisters
	 * and clears it.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles the five PlaylistManager broadcasts registered in onStart. LOADED and EXPANDED
	 * replace the playlist with the one the manager holds, keep the current shuffle and repeat
	 * modes, sync it to the player and refresh the list; NOT_LOADED falls back to expanding from
	 * resources; ERROR with ERROR_EXPANDING only stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist field is replaced, because matches here compares the
				// service's playlist with the activity's old one. True when the service has no
				// playlist yet or already plays a matching one.
				boolean playlistHasBeenSet = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
						playlistHasBeenSet = true;
					}
				}

				// Preserve any settings that might have been made before the playlist was loaded.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// getRepeatMode and getShuffleMode read SharedPreferences first, so these values
				// normally come from the saved preferences and survive the swap to the loaded
				// playlist.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist.
				Playlist loaded = Audio628233_PlaylistManager.getCurrentPlaylist();
				// A null result from the manager leaves the old playlist, adapter and indicators
				// untouched.
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The field was just assigned, so syncServicePlaylist receives the same object
					// as playlist and carries over the service's current track and state before
					// the list is redrawn.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the merged playlist, now with the preserved modes, back through the
					// PlaylistManager.
					savePlaylist();
					// Hands the service this playlist a second time when the service had none or
					// was already on a matching one, resetting its start position to 0.
					if (playlistHasBeenSet) {
						// Hand the service this activity's copy of the playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// After a reload while the service sits paused on this playlist, the blinking
					// current time is restarted so the paused state stays visible.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh progress, which the EXPANDED or ERROR
				// branch later stops.
				expandPlaylist();
			} else if ("com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same flow as PLAYLIST_LOADED except that the playlist is not saved here, since
				// expandPlaylist asked the manager to save after expanding, and the playback UI is
				// not refreshed.
				boolean playlistHasBeenSet = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
						playlistHasBeenSet = true;
					}
				}
				// Preserve any settings that might have been made before the playlist was expanded.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Audio628233_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistHasBeenSet) {
						// Hand the service this activity's copy of the playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when the manager returned no playlist, so the refresh progress never
				// stays on after an expansion broadcast.
				stopRefreshProgress();

			} else if ("com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.GalreNia.Audio628233.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name that is not a constant, and only
				// ERROR_EXPANDING leads to any action.
				String statusString = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the Audio Service, carrying over the current track and the
	// playback state of the playlist the service already holds.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing while the service is unbound or the argument is null. When the service has
		// no playlist, the new one is handed over as it is, with no index or state copied.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				// Both callers assign the field before calling, so here playlist is the same
				// object as newPlaylist; when the service's playlist equals it, the index search
				// is skipped and only the player state is copied.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// A service playlist that neither equals nor matches the new one is left in
					// place, and the method returns without handing anything to the service.
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					// Try to find the track being played in the Audio Service.
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The saved index is trusted only if the new playlist holds the track the
					// service is playing there. Otherwise the track is looked up in the new
					// playlist, first by item and then by URI. -1 means not found.
					if (currentIndex == -1
							|| !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// Example: the service plays index 3 but the refreshed playlist holds that
					// track at 4; the item lookup returns 4 and it becomes current. If neither
					// item nor URI is found the index is -1, isValidIndex fails and the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies whether the service is playing, paused or stopped so the new playlist and
				// its adapter show the same state.
				newPlaylist.playerState = audioService.getState();
			}
			// The service gets the new playlist and always starts the next playback from position
			// 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Set when cacheConnection connects and cleared in onStop; the context menu and CacheSyncTask
	 * check it for null and fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Holds the return value of bindService in onStart and is set again on connection, so it can
	 * be true before cacheService is available.
	 */
	private boolean cacheBound;
	private AudioCacheApi audioCacheApi;

	/**
	 * On connection the cache service selects its data file and merges the second file into it;
	 * only after both calls is a new CacheSyncTask started, so the task sees the cache after the
	 * merge.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection () {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio628233_cache.dat");
			// Each connection starts a new task; host must be set before execute because
			// doInBackground reads every field through it. onStop cancels the task.
			cacheTask = new CacheSyncTask();
			cacheTask.host = Audio628233.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheApi = null;
		}
	};

	/**
	 * Set when playerConnection connects and cleared in onStop or on disconnect; playTrack and
	 * onStart bind only while it is false.
	 */
	private boolean serviceBound = false;
	// This flag is used to avoid multiple calls to bindService() between the
	// time it is called and the time the ServiceConnection is notified.
	private boolean bindPending = false;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is assumed to be a ServiceBinder whose serviceRef holds the AudioService;
			// the cast fails for any other binder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The UI is redrawn first so the seek bar, title and buttons show the service's state
			// before the playlists are reconciled.
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// Reconciles the two playlists: an empty or missing service playlist is replaced by
			// this activity's; a matching one replaces the activity's own and is shown in the
			// adapter; a different playlist in the service is left alone. In the first two cases
			// autoplay is turned off.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra and is
				// consumed once. By precedence the track plays when the service is stopped, or
				// paused on a different playlist. Example: the service is paused on this same
				// playlist, so nothing plays but the request is still cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Refreshed after binding because getShuffleMode and getRepeatMode can fall back to
			// the service once it is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * -1 marks the value as unset; onCreate replaces it with AppInfo.getAppNameId, and the share
	 * actions pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Toolbar swatch color from onToolbarSwatchReady, used as the control bar background.
	 */
	private int toolbarColor;
	/**
	 * Starting value only; applyThemeColors replaces activeColor and inactiveColor in onCreate and
	 * again whenever a toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * onCreate dereferences it without a null check, so the layout must contain R.id.recycler;
	 * playTrack and refreshPlaybackUi also assume it is set.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource arrays describe a playlist that the PlaylistManager must expand; it
	 * decides whether onRestart reloads and onStop saves, and it is kept in the saved state
	 * bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved as
	 * "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	private boolean autoPlayPending;
	/**
	 * -1 means no track is waiting to autoplay; playerConnection and refreshPlaylistAdapter reset
	 * it after acting on it.
	 */
	private int autoPlayTrack = -1;
	// This flag is true while the activity is being recreated with a new instance.
	private boolean retainingInstance;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null when refreshNeeded is false;
	 * startRefreshProgress defers its work while it is null.
	 */
	private MenuItem refreshItem;

	// Used for blinking the current time when paused.
	private TextView currentTimeView;
	/**
	 * Flipped on each blinker tick, so the current-time label alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posts run on the main thread; the dialog code
	 * uses it to move task results back to the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * The runnable only touches currentTimeView when it has been found; stopTitleBlink stops the
	 * blinker and forces the label visible again, since a tick may have left it hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// This holds a copy of either the playlist in the audio service or a new instance created from
	// the contents of the PlaylistManager.
	private Playlist playlist;

	// Used to delay starting the refresh progress until the menu action is ready.
	private boolean startProgressWhenActionReady;

	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	/**
	 * Replaced in onStart with the value from PodcastPreferences, so this initial value only
	 * matters before the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Feature switches checked both when the context menu is built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	// This can be used to override the standard action bar "share" item
	private boolean showShareAction = true;

	/**
	 * Looked up again on each refreshPlaybackUi call and cleared in onStop so no stale view is
	 * kept between starts.
	 */
	private SeekBar seekBar;

	/**
	 * Runs on the seek bar's message queue and reposts itself every 1000 ms while the service is
	 * playing; once playback stops the chain ends until refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows 0:00; the SeekBar clamps the negative progress to its
					// minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * @return the event name used for analytics.
	 */
	private static String getEventName() {
		return EVENT_NAME.toLowerCase() + "_event";
	}

	// This is used when handling the results of a  permission request.
	private int pendingPermissionType = -1;
	/**
	 * Track position for the pending ringtone request; pendingPermissionType and this field are
	 * set and cleared together, and -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * These request codes double as the permission type stored in pendingPermissionType;
	 * REQUEST_WRITE_SETTINGS is distinct so onActivityResult can tell the settings screen apart
	 * from them.
	 */
	private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 0x01;
	private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND = 0x02;
	private static final int REQUEST_WRITE_PERMISSION_ALARM_SOUND = 0x03;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Records the request so an asynchronous permission result can finish it. If storage is
	 * already granted, the ringtone is set at once and the pending fields cleared; if not, a
	 * rationale dialog or a direct permission request follows, and the result reaches
	 * onRequestPermissionsResult.
	 */
	private void ensureStoragePermission(int requestCode,  int trackIndex) {
		// Save for later in case the callback is called.
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck =
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// With a rationale the user first sees a dialog: OK requests the permission with the
			// stored code, while Cancel, any other button or dismissing the dialog clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Continue and try again
										ActivityCompat.requestPermissions(Audio628233.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Don't continue
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										// Don't continue
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Don't continue
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// There is no explanation needed. Just try to request the permission.
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted.
			switch (requestCode) {
				// The stored pendingTrackIndex was set from trackIndex just above, so both give
				// the same track here; an unknown request code matches no case and only clears the
				// pending fields.
				case REQUEST_WRITE_PERMISSION_RINGTONE:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cancel any pending request
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener is attached to both buttons, so each caller switches on which to tell OK from
	 * Cancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones only, the device has telephony; each failure
	 * shows its own toast. Example: trackIndex -1 fails isValidIndex, item stays null and
	 * error_could_not_get_selected_item is shown.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are still allowed on devices without a phone;
					// only TYPE_RINGTONE is refused there.
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work is done in SetRingtoneService; its outcome arrives as the
					// RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver is registered for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// From API 23 the WRITE_SETTINGS permission must be granted by the user through system
		// settings, so it is checked with Settings.System.canWrite; earlier versions always report
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// Track which permission we are requesting.
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		// The pending fields must survive the trip to the system settings screen, because
		// onActivityResult uses them to continue with the storage permission step.
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Don't continue
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Launch the system Settings panel so the user can enable the permission.
								Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// ACTION_MANAGE_WRITE_SETTINGS opens the page for the package
								// named in this URI, so it must match the application's package;
								// the answer comes back to onActivityResult with
								// REQUEST_WRITE_SETTINGS.
								i.setData(Uri.parse("package:com.GalreNia"));
								startActivityForResult(i, REQUEST_WRITE_SETTINGS);
								break;
							default:
								// Don't continue
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Don't continue
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults can be empty when the request was interrupted, so its length is checked
		// before index 0; a denial does nothing besides clearing the pending fields.
		switch (requestCode) {
			case REQUEST_WRITE_PERMISSION_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cancel any pending request
		pendingPermissionType = -1;
		// Cleared for every request code, including those passed to super, so a finished request
		// never leaves a stale track index behind.
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// Returning from the settings screen re-checks the grant and then continues with
				// the storage permission step, which completes the chain from context menu to
				// settings to storage permission to setAsRingtone.
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					// Cancel any pending request
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		// super is called after the switch for every request code, including
		// REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rotation read in onCreate; stays -1 when no default display is available.
	 */
	private int displayRotation = -1;

	/**
	 * Inflates the control bar, wires listeners, sets up the list, restores saved state, reads the
	 * autoplay extra, then either starts a playlist load or builds the playlist at once. Theme
	 * colors are applied last, after every view they tint exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628233_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated control bar keeps the id from its own layout
			// instead of receiving a new one.
			musicControls.setInflatedId(-1);
			View inflated = musicControls.inflate();
			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}

		// The fields may already hold views, so each lookup only happens when the field is still
		// null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the -1 sentinel is replaced, so an earlier value is kept.
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameId(this);
		}

		boolean gettingTrackInfo = false;
		// Keys here must match those written in onSaveInstanceState. A non-null "GettingTrackInfo"
		// item means a track info fetch was in progress, which also changes the playlist max age
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;

		Intent intent = getIntent();
		if (intent != null) {
			// A track index passed in the launch intent; -1 means none. It is played once the
			// service is bound or the adapter is refreshed.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// When the PlaylistManager is not already loading, an expandable playlist is loaded from
		// its saved file and a plain one is built right here; otherwise the load in progress will
		// answer through PlaylistManagerReceiver.
		if (!Audio628233_PlaylistManager.isLoading(this)) {
			// Are we supposed to restore a saved playlist?
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628233_track_types, R.array.Audio628233_track_files);
			if (playlistExpandable) {
				// Set the flag to expand the playlist. Do this first!
				refreshNeeded = true;
				// A fresh start accepts a saved playlist up to 86400000 ms, one day, old; while a
				// track info dialog is being restored or fetched, 0 is passed instead.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0;
				loadPlaylist(maxAge);
			} else {
				// Create a new playlist from the track resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so no broadcast is involved and the adapter can be filled at once.
				expander.id = "Audio628233/playlist_15";
				expander = expander.fromResources(this, R.array.Audio628233_track_files, R.array.Audio628233_track_titles, R.array.Audio628233_track_descriptions, R.array.Audio628233_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A recreated instance already restored these flags from the bundle; only a brand-new
			// instance recomputes them while a load is running.
			if (savedInstanceState == null) {
				// The playlist is being loaded but this is a NEW instance. Update this flag.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio628233_track_types, R.array.Audio628233_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The progress is only requested here; without a menu item yet, startRefreshProgress
			// sets a flag that onCreateOptionsMenu acts on.
			if (Audio628233_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Allow the volume controls to adjust the playback stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the content ad into its layout; onDelayedAdLoad repeats the same call.
		AdLoader.load(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the colors from the toolbar theme, as no swatch is
		// known yet.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio628233_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() {return "Audio"; }

	/**
	 * An rgb of -1 means no swatch color, so the control bar background is left unchanged;
	 * titleTextColor is passed on either way, and -1 there again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
			// Color the Music Controls here.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	/**
	 * With titleTextColor -1 and a toolbar theme, activeColor becomes the contrast of the theme
	 * color; otherwise the given color is used. inactiveColor blends the theme color with
	 * activeColor. Buttons, title and times get the active tint, while shuffle and repeat start
	 * inactive until their indicators are updated.
	 */
	private void applyThemeColors(int titleTextColor) {
		if (titleTextColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				// Get the primary color from the toolbar theme.
				titleTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeRes));
				activeColor = titleTextColor;
			}
		} else {
			activeColor = titleTextColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarThemeRes), activeColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatdIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatdIcon != null) {
			repeatdIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	  When restarting, check the status of the playlist and expand or load it as needed.
	 */
	@Override
	protected void onRestart() {
		// Only expandable playlists are checked: EXPANDED status triggers a new expansion, SAVED
		// loads the file if it is at most a day old, and any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();

			// Check the status of the playlist.
			PlaylistStatus status = Audio628233_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The playlist is saved. Load it, if not too old.
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The manager takes the playlist from its static current-playlist slot, so it must be set
	 * before startService; otherwise the SAVE action could run without this playlist.
	 */
	private void savePlaylist() {
		// Tell PlaylistManager that it has the current Playlist.
		Intent saveIntent = new Intent("com.GalreNia.Audio628233.PlaylistManager.action.SAVE",
				null, this, Audio628233_PlaylistManager.class);
		saveIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628233_playlist.json");
		// This must be set BEFORE calling startService();
		Audio628233_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver; maxAge sets how old a saved file may be in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.GalreNia.Audio628233.PlaylistManager.action.LOAD", null,
				this, Audio628233_PlaylistManager.class);
		loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628233_playlist.json");
		loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadIntent);
	}

	/*
	  The PlaylistManager service expands the playlist and sends a broadcast intent when the playlist
	  is ready.
	 */
	private void expandPlaylist() {
		// Uses the application context for the service intent, so the request does not depend on
		// this activity instance.
		final Intent expandIntent = new Intent("com.GalreNia.Audio628233.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio628233_PlaylistManager.class);

		// The expander builds a playlist with the id, load mode, modes and owner class only; the
		// tracks come from the resource IDs placed in the intent below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio628233/playlist_15";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Playlist pendingPlaylist = expander.build();

		// This must be set BEFORE calling startService();
		Audio628233_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628233_track_files);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628233_track_titles);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628233_track_descriptions);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628233_track_types);

		// Save the playlist when expansion is done
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628233_playlist.json");
		// The manager is asked to save after expanding; the PLAYLIST_EXPANDED branch of the
		// receiver does not call savePlaylist, unlike the PLAYLIST_LOADED branch.
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Stopped again by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with
		// ERROR_EXPANDING status, and in onStop.
		startRefreshProgress();
	}

	// Update the list with the current playlist.
	// The playlist adapter may already have been created.
	private void refreshPlaylistAdapter() {
		// The adapter is created once, with this activity as context, click listener and context
		// menu listener; later calls only swap its playlist. The saved scroll position is restored
		// afterwards, then any pending autoplay runs if the service is bound.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio628233));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// If there is a saved scroll position, scroll to that position.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean thisPlaylist = playlist.matches(currentPlaylist);
				// && binds tighter than ||, so this plays when the service is stopped, or when
				// it is paused on a different playlist. In every other case the request is
				// dropped, because the flags below are cleared either way and autoplay is consumed
				// only once.
				if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean thisPlaylist = playlist.matches(currentPlaylist);
				// Same precedence as the autoPlayTrack branch above. Track 0 is started only while
				// the service is stopped, or paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is live only while the service plays this activity's playlist;
			// otherwise the whole bar is reset to an idle state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Without a loaded track only the progress is cleared, and the seek listener and
				// buttons are still updated.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view
					// was found yet, nothing was shown or the no_track text is showing, so a title
					// from a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String durationString;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						durationString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						durationString = "0:00";
					}
					setCurrentTimeText(durationString);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00; otherwise the formatted length is shown.
					durationString = "0:00";
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					}
					setTotalTimeText(durationString);
					// Starts the once-per-second progressUpdater chain, which keeps running while
					// the service is playing.
					if (audioService.isPlaying()) {
						final int delayMillis = 1000;
						seekBar.postDelayed(progressUpdater, delayMillis);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act; a seek reaches the service only while it plays this
				// playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: disabled bar, zeroed times, no_track title, no blinking, and rows
				// redrawn so none still shows as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from the per-activity
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() { return getSharedPreferences("com.GalreNia.AudioActivity", MODE_PRIVATE); }

	private Playlist.RepeatMode getRepeatMode() {
		// The order is preferences, playlist, service, then OFF. Since loadRepeatPref defaults to
		// OFF when the key is missing, the later fallbacks are reached only when the preferences
		// object is null; a fresh install gives OFF.
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null){
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: preferences, playlist, service, then SEQUENTIAL, with the
		// preference defaulting to SEQUENTIAL when no value was saved.
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null){
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// RepeatMode.valueOf throws IllegalArgumentException if the stored name is not a
			// constant of the enum.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The shuffle mode is stored under "PLAYLIST_MODE"; ShuffleMode.valueOf throws
			// IllegalArgumentException for a stored name that is not a constant.
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Reads the position written by saveListPosition, defaulting to the top row when none
			// was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, and is saved as 0.
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor spe = prefs.edit();
				if (spe != null) {
					spe.putInt("listIndex", firstCompletelyVisibleItemPosition);
					// The player state name and current index are saved alongside the list
					// position; commit writes synchronously.
					if (playlist != null) {
						String playbackState = playlist.playerState.name();
						spe.putString("playerState", playbackState);
						int currentTrack = playlist.getCurrentIndex();
						spe.putInt("currentTrack", currentTrack);
					}
					spe.commit();
				}
			}
		}
	}

	/**
	 * Builds share text from the title, then album, artist and year in brackets, then the URI for
	 * remote items. Example: title "Song", album "A", year "2001", no artist, remote URI u gives
	 * "Song (A, 2001) u". An untitled item gives just its URI, and the result is always wrapped in
	 * the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String info = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear ) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				info = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					info = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, info);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the current playlist to the service and asks it to play the current
			// index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
					intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist it moves to the previous track; otherwise
				// only the local current index moves and the rows are redrawn, so the service is
				// unaffected until play is pressed.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Temporary update of UI
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as prev: the service advances when playing this playlist, otherwise
				// the local playlist advances with MANUAL reason and only the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Temporary update of UI
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle between repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Sets the mode on both playlists, shuffling when turning shuffle on, then updates the
	 * indicator, stores the mode and shows a toast. Switching to SEQUENTIAL only changes the mode
	 * field; no reordering happens in this method.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist the service's playlist is always shuffled; otherwise it
				// is shuffled only when its order differs from this activity's.
				boolean needsShuffle = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
				// The playlist in the Audio Service is shuffled only if it differs from this activity's.
				if (needsShuffle) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newShuffleMode);

		// Save the shuffle mode in SharedPreferences.
		SharedPreferences prefs = getPrefs();
		// Saved under "PLAYLIST_MODE", the key that loadShufflePref reads back.
		if (prefs != null) {
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null) {
				spe.putString("PLAYLIST_MODE", newShuffleMode.name());
				spe.commit();
			}
		}
		// A null or empty message skips the toast; the options menu passes null.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service's setter is used rather than changing its playlist's field; the local playlist,
	 * indicator and "REPEAT_MODE" preference are updated in the same call.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIndicator(newRepeatMode);

		// Save the repeat mode in SharedPreferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null) {
				spe.putString("REPEAT_MODE", newRepeatMode.name());
				spe.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it sets
	 * startProgressWhenActionReady so onCreateOptionsMenu starts it once the item is created.
	 */
	private void startRefreshProgress() {
		boolean startLater = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		}
		startProgressWhenActionReady = startLater;
	}

	/**
	 * Also clears the deferred-start flag, so a later menu creation does not restart a progress
	 * that already ended.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Local broadcasts reach only receivers in this process; all three receivers are registered on
	 * it in onStart and unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 * STATE_CHANGED updates buttons, seek bar, blink and rows per state; POSITION_CHANGED moves
	 * the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// This is not a broadcast for the current instance of Audio Activity!
				return;
			}

			if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.GalreNia.extra.STATE");
				intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
				// The extra must hold the name of a PlaybackState constant; valueOf throws for any
				// other name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop a real track title is blanked, while the no_track text is left
						// as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused keeps the play button showing and starts blinking the current time;
					// Playing and Preparing stop the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// refreshPlaybackUi reloads duration and position and restarts the
					// progressUpdater chain.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
				}
				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Example: the service is stopped while a
				// real title is shown, so the title is blanked instead of showing the new text.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Runs off the main thread and reads the activity only through host. doInBackground reconciles
	 * each playlist track's cache entry with its file on disk and, when the player is bound, with
	 * the playback state; it returns whether anything changed, and onPostExecute redraws the rows
	 * only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio628233 host;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			AudioCacheService cache = host.cacheService;
			AudioService player = host.audioService;
			if (host.playlist != null && cache != null) {
				// Network policy is read once per run, so a policy change during the loop is seen
				// only on the next run.
				boolean allowCache = NetworkPolicy.isCacheAllowed();
				boolean allowDownload = NetworkPolicy.isDownloadAllowed();

				if (player != null) {
					boolean isCurrentPlaylist = host.playlist.matches(player.getPlaylist());
					// For a playlist the player is not using, an empty item stands in for the
					// current one, so areSame is meant to fail for every track.
					AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int size = host.playlist.size();
					// The loop checks isCancelled on each step, so onStop's cancel ends it before
					// the next track.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = AudioItem.areSame(item, currentItem);
							if (cache.hasItem(uri)) {
								CacheItem cached = cache.getItem(uri);
								// An available entry loses availability when caching is not
								// allowed, it has no file name or its file is gone.
								if (cached.available) {
									if (!allowCache
											|| cache == null
											|| cached.fileName == null
											|| cached.fileName.length() == 0
											|| !new File(cache.getPath(cached.fileName)).exists()) {
										cache.setAvailable(uri, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCache && cache != null
											&& cached.fileName != null
											&& cached.fileName.length() > 0
											&& new File(cache.getPath(cached.fileName)).exists()) {
										cache.setAvailable(uri, true);
									} else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state is taken from cached, which was fetched before the
								// updates above.
								CacheItem.CacheState state = cached.state;
								// Queued downloads start only when downloading is allowed and the
								// item is remote and not a live stream.
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Stop any track that is not the one playing in the current playlist.
									if (!isCurrentPlaylist || !isCurrentTrack) {
										cache.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Mirror the player state for the track currently playing.
							if (isCurrentPlaylist && isCurrentTrack) {
								// The current track's cache state follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged when
								// stopped.
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (player.isPaused()) {
									cache.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file availability checks run; no playing
					// state is touched and no download is queued.
					int size = host.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cache.hasItem(uri)) {
								CacheItem cached = cache.getItem(uri);
								if (cached.available) {
									if (!allowCache
											|| cache == null
											|| cached.fileName == null
											|| cached.fileName.length() == 0
											|| !new File(cache.getPath(cached.fileName)).exists()) {
										cache.setAvailable(uri, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCache && cache != null
											&& cached.fileName != null
											&& cached.fileName.length() > 0
											&& new File(cache.getPath(cached.fileName)).exists()) {
										cache.setAvailable(uri, true);
									} else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean from doInBackground is unboxed here on the main thread; a cancelled task
			// leaves the list alone.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Works only once currentTimeView has been found; forcing it visible matters because the last
	 * blink tick may have hidden it.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One Toast is reused, so rapid shuffle or repeat toggles replace the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Negative positions are ignored; any other index goes to playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current locally, then needs both an adapter item at that index and a bound
	 * service; only then is the playlist handed over and a play request sent for the index. If the
	 * service is not bound yet, the same intent is used to bind it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
			startService(intent);
			// Force the titleTextView to be found and updated
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The cache entries are offered for a track the cache service can download.
			if (item != null && item.isDownloadable() && cacheService != null) {
				cacheService.addMenuEntries(menu, position, item.uri);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextItem) {
		// The item ID carries the track position and the group ID selects the action. This matches
		// how onCreateItemContextMenu builds the menu. An ID of -1 goes to super.
		int trackIndex = contextItem.getItemId();
		// Position 0 is a valid track, so only -1 bypasses the switch.
		if (trackIndex != -1) {
			AudioItem item = null;
			int groupItemId = contextItem.getGroupId();
			switch (groupItemId) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						// Each sound type first needs the system write-settings grant; when it is
						// missing the settings dialog runs first and onActivityResult continues
						// with the storage permission.
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_WRITE_PERMISSION_RINGTONE, trackIndex);
						} else {
							requestSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, trackIndex);
						}
					}
					break;
				case 2: // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, trackIndex);
						} else {
							requestSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, trackIndex);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_WRITE_PERMISSION_ALARM_SOUND, trackIndex);
						} else {
							requestSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM_SOUND, trackIndex);
						}
					}
					break;
				case 4: // share
					// A missing playlist or item shows an error toast instead of sharing.
					if (shareEnabled) {
						String aboutString = null;
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null) {
								String title = describeTrack(item);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								aboutString = title;
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (aboutString != null) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, aboutString);
							startActivity(intent);
						}
					}
					break;
				case 6: // track info
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							trackInfoItem = item;
							// Shows the progress dialog; onPrepareDialog for that dialog starts
							// the metadata task for trackInfoItem.
							showDialog(3);
						}
					}
					break;
				// Builds a PLAY intent for this track with the playlist id and manager prefix,
				// plus a PendingIntent asking the manager to reload the saved playlist, and hands
				// both to the cache service or to a DOWNLOAD intent. Separate request codes from
				// IdGenerator keep the two PendingIntents distinct, since PendingIntents are
				// matched by request code and intent but not by extras.
				case 11: // download and play when done
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							int requestId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent resultIntent = new Intent("com.GalreNia.audio.action.PLAY",
									null, this, AudioService.class);
							resultIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", trackIndex);
							resultIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								resultIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							resultIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
									Audio628233_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								resultIntent.putExtra("com.GalreNia.extra.TITLE", title);
							}
							// Ask the service to reload the playlist from PlaylistManager.
							Intent playlistLoadIntent = Audio628233_PlaylistManager.createLoadIntent(this, "Audio628233_playlist.json");
							// Flags 0 keep any existing PendingIntent with the same request code
							// and intent as it is.
							PendingIntent playlistLoadResult = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
							resultIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", playlistLoadResult);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, resultIntent, 0);
							// getService may return null; a toast is then shown and no download
							// starts.
							if (pendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							} else {
								if (cacheService != null) {
									cacheService.startDownload(item.uri, false, true, pendingIntent);
								} else {
									Intent dlIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									dlIntent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
									dlIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
									dlIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(dlIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12: // download
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// Without a bound cache service the download is requested by starting
							// AudioCacheService with a DOWNLOAD intent that does not autoplay.
							if (cacheService == null) {
								Intent dlIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
								dlIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
								startService(dlIntent);
							} else {
								cacheService.download(item.uri);
							}
						}
					}
					break;
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				// Groups 14 and 15 both start the track through playTrack.
				case 14:
				case 15: // play
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause acts only when the row is the current track of the playlist the
					// service is playing.
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						// Allow to pause ONLY for the current playlist!
						if ((playlist.matches(currentPlaylist) && playlist.isCurrentIndex(trackIndex))) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					// Stop follows the same rule as pause: the row must be the current track of
					// the service's playlist.
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						// Allow to stop ONLY for the current playlist!
						if ((playlist.matches(currentPlaylist) && playlist.isCurrentIndex(trackIndex))) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// The current track is sought to 0 and its cached progress reset; any other track
				// only has its cached progress reset, which needs a bound cache service. Rows are
				// redrawn only when something changed.
				case 18: { // rewind
					boolean notifyChange = false;
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if ((playlist.matches(currentPlaylist) && playlist.isCurrentIndex(trackIndex))) {
							notifyChange = true;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							notifyChange = true;
						}
						if (notifyChange) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// With the cache service unbound, deletion is requested by starting
				// AudioCacheService with a DELETE intent.
				case 19: // delete cached file
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.GalreNia.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							} else {
								cacheService.deleteCached(item.uri);
							}
						}
					}
					break;
				// Unknown groups go to super and do not return true.
				default:
					return super.onContextItemSelected(contextItem);
			}
			return true;
		}
		return super.onContextItemSelected(contextItem);
	}

	// These are used for retrieving extra information from Shoutcast stations.
	// true if the trackInfoDialog is being shown. Used when restoring previous state.
	boolean showingTrackInfo;
	// Used for onPrepareDialog() to initialize the track info dialog.
	String trackInfoTitle;
	/**
	 * These track info fields fill the info dialog and are saved and restored through the instance
	 * state bundle.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// These are used for a track in the playlist for which we need to obtain
	// metadata and show a dialog with it.
	AudioItem trackInfoItem;
	/**
	 * The running metadata task; the progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * volatile because it is compared from the dialog code while task results can arrive on other
	 * threads; it is saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	// This is the dialog's inflated view.
	private View trackInfoView;

	/**
	 * Compare a URI to the last URI known to be unusable for HTML info.
	 *
	 * @param uri The URI to check.
	 * @return true if the URI differs from the last unusable one.
	 */
	private boolean isNewHtml(String uri) {
		// A null URI counts as not new, so a live stream without a URI is never fetched.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 shows the track info and clears showingTrackInfo when closed; dialog 3 is the
	 * progress dialog shown while metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (which) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Canceling the progress dialog stops the task, clears the item and removes the
				// dialog, but only when a task exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							// Cancel the task.
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		switch (which) {
			case 2:
				final ScrollView scrollView;
				// Nothing is filled unless showingTrackInfo is set, which showTrackInfo does just
				// before showDialog.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = null;
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = null;
					View line = null;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = null;
					line = null;
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = null;
					line = null;
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = null;
					line = null;
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = null;
					line = null;
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Do the scrolling after all views have been laid out.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Live streams fetch HTML info unless the URI equals the last bad one, in which
				// case an empty result is shown at once; other tracks read assets through a file
				// descriptor and everything else through a stream task.
				if (trackInfoItem != null) {
					AudioItem item = trackInfoItem;
					if (item.type.isLiveStream()) {
						String uriString = item.uri;
						if (isNewHtml(uriString)) {
							trackInfoItem = item;
							// Get the metadata in a task so we don't block the UI thread.
							infoTask = new HtmlTrackInfoTask(new Audio628233LoadListener(this, item));
							((HtmlTrackInfoTask) infoTask).execute(uriString);
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						String uriString = item.uri;
						trackInfoItem = item;
						TrackInfoCallback receiver = new Audio628233InfoCallback(this, item);

						if (item.isAsset()) {
							// Add parentPath to uriString, if specified, to create a true path.
							String path = uriString;
							// The playlist folder is prefixed to asset paths. Example: folder
							// "music" and URI "a.mp3" open "music/a.mp3"; an empty or missing
							// folder leaves the URI alone.
							String parentPath = playlist != null ? playlist.folder : null;
							if (parentPath != null && !"".equals(parentPath)) {
								path = parentPath + "/" + uriString;
							}
							infoTask = new AssetMetadataTask(receiver);
							try {
								((AssetMetadataTask) infoTask).execute(getAssets().openFd(path));
							} catch (IOException e) {
								 e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio628233ShowInfoRunnable(this, item));
								}
							}
						} else {
							infoTask = new StreamTrackInfoTask(receiver);
							((StreamTrackInfoTask) infoTask).execute(item.uri);
						}
					}
				} else {
					// Reached when the progress dialog is prepared with no item, for example after
					// the fetch was cancelled; an error runnable is posted.
					if (handler != null) {
						handler.post(new Audio628233ErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Clears the task state at once, then on the main thread removes the progress dialog, fills
	 * the trackInfo fields and shows dialog 2, whose onPrepareDialog copies them into the views.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// The empty result is compared by reference, so only that exact object skips
					// the listener and bitrate lines.
					if (info != null && info != LoadResult.empty()) {
						String title = "", artist = "", album = "", year = "";
						String lineSep = System.getProperty("line.separator");
						// A song title from the stream is added below the item title after two
						// line separators. Example: item "Radio" and song "Tune" give "Radio", a
						// blank line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							title = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							title = item.title;
						}
						trackInfoTitle = title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						// A nonzero status shows the station as online, zero as offline, followed
						// by listener counts and bitrate, one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/*
	 * Activity lifecycle Methods
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shown, the share item is always placed as an action with its icon; otherwise it is
		// removed from the menu.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a progress requested before the
		// menu existed is started here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// Start the progress that was requested before the menu was ready.
			if (startProgressWhenActionReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/*
	 * Marks the current shuffle and repeat modes in the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching getShuffleMode: SEQUENTIAL marks "off", any other mode
		// marks "on".
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem activeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (activeItem != null) {
					activeItem.setChecked(true);
				}
			}
		}
		// Picks the repeat entry matching getRepeatMode and checks it, defaulting to the "off"
		// entry.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem activeItem = submenu.findItem(itemId);
				if (activeItem != null) {
					activeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu callback method: called when the user makes a selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The shuffle cases leave handled false, so super.onOptionsItemSelected is also called for
		// them; the repeat cases do nothing when there is no playlist.
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved before the expansion, so restoreListPosition can return
			// to it once the refreshed playlist fills the adapter.
			case R.id.refresh:
				// Save the list position to SharedPreferences
				saveListPosition();
				// Have the Playlist Manager refresh the playlist.
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String aboutData = "";
				// Share text prefers the service's now-playing text and remote URI, then the local
				// current track, then the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						aboutData = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (aboutData.length() > 0) {
							aboutData += " ";
						}
						aboutData += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					aboutData = describeTrack(playlist.getCurrentItem());
				}
				if (aboutData.length() == 0) {
					aboutData = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, aboutData);
				startActivity(intent);
				handled = true;
				break;
			// Stop is sent only while the service is bound, but the item counts as handled either
			// way.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/*
	 * Activity lifecycle Methods
	 */

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are saved each time the activity leaves the
		// foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated, for example on a configuration change;
		// onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// trackInfoItem is saved only while a fetch is running, and onCreate uses its presence to
		// tell that a fetch was interrupted.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing; otherwise the last
		// value stays in the field.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the player once, guarded by bindPending until the connection arrives, and the
		// cache service while it is unbound, then registers the three receivers that onStop
		// removes. refreshPlaybackUi runs last, so an unbound service shows the idle state.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the Audio Service
		if (!serviceBound && !bindPending) {
			// Set before bindService so a second onStart or playTrack does not bind again before
			// onServiceConnected runs.
			bindPending = true;
			Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound holds the result of bindService, so a failed bind leaves it false and the
			// next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null, so a repeated onStart does not register it
		// twice.
		if (audioServiceReceiver == null) {
			// Register to receive intents that report changes in the Audio Service.
			IntentFilter filter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
			filter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
			filter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
			filter.addAction("com.GalreNia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.GalreNia.Audio628233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.GalreNia.Audio628233.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless it is already being saved.
		if (playlistExpandable
				&& !Audio628233_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service.
		if (serviceBound || bindPending) {
			// Unbinds even while the bind is still pending, since bindService was already called
			// with this connection.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// cacheService is cleared so the context menu falls back to service intents until the
			// next connection.
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear any objects no longer needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled and the service reference dropped before the
		// activity is destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

}
