/*
 * Shows a playlist of audio tracks and plays them through a bound AudioService. It keeps the list,
 * seek bar, play/pause buttons and shuffle/repeat icons in step with the local broadcasts that
 * service sends. The playlist is either built directly from resource arrays or loaded and expanded
 * by the Audio628258_PlaylistManager service, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. A bound AudioCacheService tracks per-track download state, which
 * CacheSyncTask reconciles against the files on disk. onStart binds both services and registers
 * the receivers, and onStop releases them all; repeat and shuffle choices persist in shared
 * preferences.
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

public class Audio628258 extends AndromoActivity implements View.OnClickListener,
										   PlaylistAdapter.ItemClickListener,
										   PlaylistAdapter.ContextMenuListener {
	/**
	 * File name the playlist manager is given for every load, expand and save request, so all
	 * three operate on the same stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio628258_playlist.json";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
	 * dialog, status line and menu progress state survive activity recreation.
	 */
	private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * -1 means unset; onCreate replaces it with AppInfo.getAppNameId, and the share actions later
	 * pass it to AppInfo.getAppName for the fallback share text.
	 */
	int listColor = -1;
	/**
	 * Starting tints only; applyColors overwrites both in onCreate and again once the toolbar
	 * swatch is ready.
	 */
	private int playColor = -536870913;
	private int accentColor = -536870913;

	private int toolbarColor;

	/**
	 * Read by isNewHtml: a live stream whose uri equals this value skips the HTML lookup and shows
	 * empty track info. It is restored from the saved bundle in onCreate and written back in
	 * onSaveInstanceState.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info lookup is running or about to start; set before showing the wait dialog,
	 * read in onPrepareDialog, and cleared when the lookup finishes or is cancelled. A non-null
	 * value saved across recreation makes onCreate pass a zero max age to the playlist load.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Set when startProgress runs before the options menu exists; onCreateOptionsMenu sees it and
	 * starts the progress indicator once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist comes from
	 * the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource track list needs the playlist manager to expand it; drives loading in
	 * onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first place that sees both a playlist and a connected service (refreshList or
	 * onServiceConnected) starts track 0, then clears it.
	 */
	private boolean autoPlayPending;

	private MenuItem refreshMenuItem;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * and reset to -1 by whichever of refreshList or onServiceConnected first finds both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text put in the track title line. It is kept even when the view is missing, so it can
	 * be saved and compared against the no_track string before being overwritten.
	 */
	private String statusText;

	/**
	 * Content of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog copies
	 * them into the dialog views, and they are saved across recreation so an open dialog can be
	 * rebuilt.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track-info dialog; captured on save and reapplied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up child views
	 * through it.
	 */
	private View trackInfoView;

	/**
	 * serviceBound is set by the connection callback, bindRequested as soon as bindService is
	 * called. onStop unbinds when either is set, so a binding still pending is also released.
	 */
	private boolean serviceBound = false;
	/**
	 * Guards onStart and playTrack against calling bindService a second time while a connection is
	 * still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * This activity's playlist. When it matches the service's list, onServiceConnected replaces it
	 * with the service's instance, so both then share one current index and player state.
	 */
	private Playlist playlist;
	private AudioService playerService;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Visibility the next blinker tick will apply to the elapsed-time view; flipped on every tick.
	 */
	private boolean blinkVisible = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Created on the main thread with the activity, so runnables posted from the track-info
	 * callbacks run where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Started once the cache service connects and cancelled in onStop, so the sync never outlives
	 * the visible activity.
	 */
	private CacheSyncTask cacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Remember a permission request across the confirm dialog, permission prompt and settings
	 * screen; -1 means none is pending. pendingRingtoneType actually holds the selected track
	 * index, because onContextItemSelected passes the index in that position.
	 */
	private int pendingRequestType = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Shared helper that isParentReachable uses to check whether a parent screen can be navigated
	 * to.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Kept and reused so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Set from bindService's return value in onStart, before the connection arrives, so a second
	 * onStart does not bind again; cleared in onStop and on disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheApi itemAdHelper;

	/**
	 * The running track-info lookup; cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	// The steps the track-info helpers take: the finished lookup is dropped, the dialog opens at its
	// top, and it is built anew.
	static void clearTrackLoading(Audio628258 owner) { owner.trackInfoTask = null; owner.pendingTrackItem = null; }
	static void prepareTrackInfo(Audio628258 owner) { owner.trackInfoScrollY = 0; }
	static void refreshTrackInfoText(Audio628258 owner) { owner.removeDialog(TRACK_INFO_DIALOG_ID); }

	private static boolean firstRun = true;

	private static final String SLASH = "/";
	/**
	 * One day in milliseconds, passed as the max age of the stored playlist in startPlaylistLoad.
	 */
	private static final int MILLISECS_PER_DAY = 86400000;
	/**
	 * Playlist id "Audio628258/playlist_27", given to every playlist this activity builds so the
	 * service and manager can tell lists apart.
	 */
	private static final String PLAYLIST_KEY = "Audio628258" + SLASH + "playlist_27";

	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int WAIT_FOR_TRACK_DIALOG_ID = 3;

	/**
	 * Codes 1 to 3 pick the ringtone type in setWithStoragePermission and
	 * onRequestPermissionsResult; code 50 marks the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * The stored preference wins. The playlist and then the service are used only when
	 * preferences() yields null; with both absent the mode is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readRepeatPreference();
		if (mode == null) {
			mode = playlist != null ? playlist.repeatMode :
					playerService != null ? playerService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode: stored preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readShufflePreference();
		if (mode == null) {
			mode = playlist != null ? playlist.shuffleMode :
					playerService != null ? playerService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * A missing preference reads as OFF. valueOf throws IllegalArgumentException if the stored
	 * string names no enum constant.
	 */
	private Playlist.RepeatMode readRepeatPreference() {
		SharedPreferences prefs = preferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode readShufflePreference() {
		SharedPreferences prefs = preferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * A named preference file shared by name, separate from the activity-private preferences
	 * (getPreferences) that hold the scroll position.
	 */
	private SharedPreferences preferences() {
		return getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Scrolls the list back to the index saveScrollPosition stored, or to the top when none was
	 * stored.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int first = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(first);
			}
		}
	}

	/**
	 * Stores the first fully visible row; NO_POSITION, which happens for an empty list or when no
	 * row is fully visible, is stored as 0. The playlist's player state and current index go into
	 * the same edit, and commit writes them synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most UI updates and broadcasts are gated on this, so a service playing another activity's
	 * playlist does not drive this screen.
	 */
	private boolean isPlayingCurrent() {
		return playerService != null && playlist != null && playlist.matches(playerService.getPlaylist());
	}

	/**
	 * Below API 23 (M) there is no runtime write-settings check, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without
	 * telephony, counts as not a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getEventName() {
		return ("Audio" + "_event").toLowerCase();
	}

	/**
	 * The expanded refresh action view serves as the progress indicator. If the menu is not built
	 * yet, the request is deferred through startProgressWhenReady.
	 */
	private void startProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// The menu is not created yet; start once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred start, so a menu created later does not show the indicator.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the view up lazily because playTrack and onStop clear the cached reference; statusText
	 * is updated even when no view is found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The pause button shows only while playing this activity's own playlist; otherwise play
	 * shows, so exactly one of the two is visible.
	 */
	private void updateControls(boolean playing) {
		boolean showPause = playing && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * On connect, the cache service is pointed at the shared cache file and the activity's own
	 * cache file is merged into it before CacheSyncTask starts, so the sync reads the merged
	 * entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder)service;
	        cacheService = (AudioCacheService)binder.serviceRef.get();
	        cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio628258_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio628258.this;
			cacheTask.execute();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        cacheBound = false;
	        itemAdHelper = null;
	    }
	};

	/**
	 * On connect, the list is handed over or adopted, a pending auto-play runs, and the seek bar
	 * and mode icons are refreshed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder)service;
	        playerService = (AudioService)binder.serviceRef.get();
	        serviceBound = true;
			updateSeekBar();
			if (playerService != null && isPlayingCurrent()
					&& playerService.getState() == AudioService.PlaybackState.Paused) {
				// Resumes the blinking elapsed time when the connected service is paused on this
				// playlist.
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && playerService != null) {
				Playlist servicePlaylist = playerService.getPlaylist();
				// The service has no list, so it receives ours without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// && binds tighter than ||, so the track starts only when the service is stopped,
				// or paused on a different list. Example: the service is paused on this very list,
				// so nothing starts and autoPlayTrack is still cleared.
				if (autoPlayTrack >= 0) {
					if (playerService.isStopped() || playerService.isPaused() && !playlist.matches(playerService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Refreshed after the service connects because getShuffleMode and getRepeatMode may
			// now fall back to the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	    }
	};

	// Blinks the elapsed time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reschedules only while it is playing, so
	 * pausing or stopping ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int position = playerService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No action is taken for these broadcasts
			if (!"com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.GalreNia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// wasPlaying is worked out before the playlist is replaced: it is true when the
			// service has no list or its list matches the old one. The repeat and shuffle modes
			// are also read first and then copied onto the new list, so the user's choices carry
			// over.
			if ("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlaying = false;
				if (playerService != null) {
					Playlist servicePlaylist = playerService.getPlaylist();
					wasPlaying = servicePlaylist == null || servicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = Audio628258.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio628258.this.getShuffleMode();
				Playlist newPlaylist = Audio628258_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(Audio628258.this.getShuffleMode());
					updateRepeatIcon(Audio628258.this.getRepeatMode());
					// The newly loaded list is written back through the manager; the EXPANDED
					// branch omits this because the expand request already asked for a save.
					savePlaylistFile();
					// Only a service that was idle or playing this list gets the new list, so
					// playback of another list continues untouched.
					if (wasPlaying) {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
					updateSeekBar();
					if (playerService != null && isPlayingCurrent()) {
						if (playerService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt by expanding the resource
				// arrays.
				startExpansion();
			}
			else if ("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = false;
				if (playerService != null) {
					Playlist servicePlaylist = playerService.getPlaylist();
					wasPlaying = servicePlaylist == null || servicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = Audio628258.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio628258.this.getShuffleMode();
				Playlist newPlaylist = Audio628258_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(Audio628258.this.getShuffleMode());
					updateRepeatIcon(Audio628258.this.getRepeatMode());
					if (wasPlaying) {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}
                stopProgress();
			}
			else if ("com.GalreNia.Audio628258.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf; only ERROR_EXPANDING stops the progress
				// indicator, and other statuses are ignored.
				String error = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this activity's are ignored entirely.
			if (!isPlayingCurrent()) {
				return;
			}
			if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.GalreNia.extra.STATE");
				intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState stateCode = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (stateCode) {
				// A new track is starting: its title shows, the pause button appears, and the seek
				// bar and elapsed time reset to zero.
				case Preparing:
					if (playerService != null) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					updateControls(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBar();
					updateControls(true);
					stopBlinking();
					break;
				// Paused playback blinks the elapsed time until playback resumes or stops.
				case Paused:
					updateControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// The seek bar may have been cleared by onStop, so it is looked up again. The
				// title is blanked unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updateControls(false);
					stopBlinking();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows reflect playback state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (playerService != null) {
					AudioService.PlaybackState state = playerService.getState();
					if (state == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Runs in the background to reconcile each playlist item's cache entry with the files on disk,
	 * the network policy and the player's current track. It returns true when any entry changed,
	 * so the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Void,Boolean> {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = false;
			Playlist actualLoadedList = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.playerService;
			if (actualLoadedList != null && cache != null) {
				// Read once per run, so every item in one pass sees the same policy.
				boolean allowAudioLocalCaching = NetworkPolicy.isCacheAllowed();
				boolean allowAudioDownloads = NetworkPolicy.isDownloadAllowed();
				if (player != null) {
					// playerItem is the empty item when the player is on another list, so no item
					// here counts as the current track.
					boolean isPlayerPlaylist = activity.playlist.matches(player.getPlaylist());
					AudioItem playerItem = isPlayerPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentPlayTrack = AudioItem.areSame(item, playerItem);
						// Entries marked available lose that mark when local caching is disallowed
						// or the file is gone. Downloaded but unavailable entries become available
						// again if their file exists, and otherwise fall back to NONE.
						if (cache.hasItem(uri)) {
							CacheItem cacheItem = cache.getItem(uri);
							if (cacheItem.available) {
								if (!(allowAudioLocalCaching && activity.cacheFileExists(cache, cacheItem.fileName))) {
									cache.setAvailable(uri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (allowAudioLocalCaching && activity.cacheFileExists(cache, cacheItem.fileName)) {
									cache.setAvailable(uri, true);
								}
								else {
									cache.setState(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState itemState = cacheItem.state;
							// Queued entries start downloading only when downloads are allowed and
							// the item is downloadable and not a live stream. Entries still marked
							// as playing or streaming that are not the player's current track are
							// set to STOPPED.
							if (allowAudioDownloads && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cache.download(item.uri);
								}
							}
							else if ((itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING) &&
									(!isPlayerPlaylist || !isCurrentPlayTrack)) {
								cache.setState(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The player's current track gets its live state: STREAMING or PLAYING
						// while playing, PAUSED while paused, and no change otherwise.
						if (isPlayerPlaylist && isCurrentPlayTrack) {
							if (player.isPlaying()) {
								cache.setState(uri, player.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								result = true;
							} else if (player.isPaused()) {
								cache.setState(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else {
					// Without a player only the availability checks apply; play states are left as
					// they are.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (cache.hasItem(uri)) {
							CacheItem cacheItem = cache.getItem(uri);
							if (cacheItem.available) {
								if (allowAudioLocalCaching && activity.cacheFileExists(cache, cacheItem.fileName)) {
									continue;
								}
								cache.setAvailable(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (allowAudioLocalCaching && activity.cacheFileExists(cache, cacheItem.fileName)) {
									cache.setAvailable(uri, true);
								}
								else {
									cache.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skipped after cancellation, which onStop does, so no redraw happens after the
			// activity stops.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Must be set before execute; the background pass reads the playlist and services through
		 * it.
		 */
		Audio628258 activity;
	}

	/**
	 * An empty or null cache file name counts as missing; otherwise the file is checked at the
	 * path the cache service resolves.
	 */
	private boolean cacheFileExists(AudioCacheService service, String fileName) {
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getPath(fileName)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (playerService != null && newPlaylist != null) {
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Both callers assign playlist = newPlaylist first, so this compares the service
				// list with the new one. Only when they differ does the current index need
				// rebuilding.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// A service playing an unrelated list keeps it, and the new list is not
						// handed over.
						return;
					}
					// The service's recorded index is trusted only if the new list holds the
					// service's current item there. Otherwise that item is looked up in the new
					// list, first as an item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(index),
									playerService.getCurrentItem())) {
						AudioItem current = playerService.getCurrentItem();
						if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
						else {
							index = -1;
						}
					}
					// An index that did not resolve, such as -1, leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's play state before it replaces the
				// service's list.
				newPlaylist.playerState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startPosition = 0;
		}
	}

	/**
	 * The manager loads PLAYLIST_FILE and is told the oldest stored copy it may accept. onCreate
	 * passes 0 when restoring a pending track-info lookup, and one day otherwise.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.GalreNia.Audio628258.PlaylistManager.action.LOAD", null, this,
				Audio628258_PlaylistManager.class);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * A playlist with the fixed id and the current modes is published to the manager first. The
	 * manager is then given the four resource array ids, told to save after expanding, and the
	 * progress indicator starts.
	 */
	private void startExpansion() {
		Intent expand = new Intent("com.GalreNia.Audio628258.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio628258_PlaylistManager.class);
		Playlist.PlaylistExpander expandedList = new Playlist.PlaylistExpander(this);
		expandedList.id = PLAYLIST_KEY;
		expandedList.loadMode = Playlist.LoadMode.AUTOMATIC;
		expandedList.shuffleMode = getShuffleMode();
		expandedList.repeatMode = getRepeatMode();
		expandedList.ownerClassName = getClass().getName();
		Audio628258_PlaylistManager.setCurrentPlaylist(expandedList.build());
		expand.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio628258_track_files);
		expand.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio628258_track_titles);
		expand.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio628258_track_descriptions);
		expand.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio628258_track_types);
		expand.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expand.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startProgress();
	}

	/**
	 * The current playlist is published through the static slot before the save request, so the
	 * manager saves this exact instance.
	 */
	private void savePlaylistFile() {
		Intent save = new Intent("com.GalreNia.Audio628258.PlaylistManager.action.SAVE", null, this,
				Audio628258_PlaylistManager.class);
		save.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio628258_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Maps RingtoneManager types to their display names; any other type throws.
	 */
	private String getTypeName(int type) {
		String result = "";
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return result;
	}

	/**
	 * A track with no title is named by its uri, with no suffix. Otherwise the non-empty album,
	 * artist and year are added in brackets, and a remote track also gets its uri appended.
	 * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
	 */
	private String getListeningTo(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackName = item.uri;
				}
			}
			else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				String extras = title;
				if (showAlbum || showArtist || showYear) {
					extras = title + " (";
					if (showAlbum) {
						extras += album;
						if (showArtist) {
							extras += ", " + artist;
						}
						if (showYear) {
							extras += ", " + year;
						}
					}
					else if (showArtist) {
						extras += artist;
						if (showYear) {
							extras += ", " + year;
						}
					}
					else if (showYear) {
						extras += year;
					}
					extras += ")";
				}
				if (item.isRemote()) {
					if (extras.length() > 0) {
						extras += " ";
					}
					extras += item.uri;
				}
				trackName = extras;
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Applies the mode to the service, playlist, icon and preferences in one step. The toast shows
	 * only for a non-empty message; the options-menu path passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (playerService != null) {
			playerService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF is tinted with the accent color; ONE_TRACK and ALL_TRACKS end up tinted with the play
	 * color, and ONE_TRACK also switches to the repeat-one icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = playColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = playColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A single Toast is reused, so rapid messages replace each other; null or empty messages are
	 * ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The index is selected in the playlist even when nothing can play. The item comes from the
	 * adapter at that position, and playback is requested only with a connected service.
	 * trackTitleView is cleared so the next title update finds the view again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.startPosition = 0;
				playerService.setAutoPlay(false);
				Intent intent = new Intent(playerService.getPlayAction(), null,
						this, playerService.getClass());
				intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				// Starting the service does not bind it, so a missing binding is requested here;
				// otherwise the seek bar is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a ringtone only on a phone device. Each failure shows its own toast; when all
	 * pass, SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				int selection = index;
				AudioItem item = playlist.isValidIndex(selection) ? playlist.getItem(selection) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The second argument is the track index, not a ringtone type. It is stored before any prompt
	 * so onRequestPermissionsResult can finish the job. With permission already granted, the
	 * request code picks the ringtone type and the pending values are cleared at once.
	 */
	private void setWithStoragePermission(int requestCode, int ringtoneType) {
		pendingRequestType = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the user has declined before, a confirm dialog explains the request first;
			// cancelling or declining it drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio628258.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
		                    @Override
		                    public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRingtoneType = -1;
		                    }
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

			}
		}
		else {
			switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE:
				setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
				setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
				setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks before opening the system write-settings screen for this package. onActivityResult
	 * checks the result again and continues to the storage-permission step; declining clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		pendingRequestType = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.GalreNia"));
					        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRingtoneType = -1;
                    }
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside-touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The adapter is created once and later only repointed, then the saved scroll position is
	 * restored. Auto-play runs here only when the service is already connected; otherwise
	 * onServiceConnected handles it.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628258));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && playerService != null) {
			if (autoPlayTrack >= 0) {
				boolean response = playlist.matches(playerService.getPlaylist());
				// Same rule as in onServiceConnected: start only if the service is stopped, or
				// paused on a different list.
				if (playerService.isStopped() || playerService.isPaused() && !response) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean response = playlist.matches(playerService.getPlaylist());
				if (playerService.isStopped() || playerService.isPaused() && !response) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * SEQUENTIAL is tinted with the accent color and SHUFFLE with the play color; SHUFFLE leaves
	 * the current drawable in place.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = playColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE reorders our list at once; SEQUENTIAL only changes the mode flag here. The service
	 * list is reshuffled only when hasSameOrder reports that its order differs from ours. The
	 * choice is then stored in preferences and shown on the icon.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			switch (newMode) {
			case SEQUENTIAL:
				break;
			case SHUFFLE:
				playlist.shuffle();
				break;
			default:
				break;
			}
		}
		Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			switch (newMode) {
			case SEQUENTIAL:
				break;
			case SHUFFLE:
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
				break;
			default:
				break;
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The seek bar is looked up again on every call. Its listener seeks the service only for user
	 * drags while this playlist is current, and the elapsed-time text follows any user drag while
	 * the service exists. Without a service playing this list everything resets and the title
	 * reads no_track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (playerService.hasTrack()) {
					seekBar.setMax(playerService.getDuration());
					// The service's title replaces the line only when no view is cached yet or the
					// line is empty or shows no_track, so error or blank text set by broadcasts is
					// kept.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					String timeText = "0:00";
					int position = playerService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
					timeText = "0:00";
					int duration = playerService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					}
					setTotalTimeText(timeText);
					// Starts the once-a-second progress loop only while playing.
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seek) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seek) {
					}
					@Override
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						if (fromUser) {
							if (playerService != null) {
								if (isPlayingCurrent()) {
									playerService.seekTo(progress);
								}
								String elapsedTime = TimeFormatter.format(progress);
								setCurrentTimeText(elapsedTime);
							}
						}
					}
				});
				updateControls(playerService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A null uri never counts as new, and a uri equal to lastBadHtml does not either.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The view is made visible again because a tick may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called when a lookup finishes. The task fields are cleared at once, and the dialog work is
	 * posted to the main-thread handler. Artist, album and year are blanked; a non-empty song
	 * title is appended to the track title after a blank line.
	 */
	void showTrackInfo(AudioItem trackItem, LoadResult info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			final AudioItem track = trackItem;
			final LoadResult metadata = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(WAIT_FOR_TRACK_DIALOG_ID);
					String shoutcastString;
					// A null or empty result gives only the track title and no listener
					// statistics.
					if (metadata == null || metadata == LoadResult.empty()) {
						trackInfoTitle = track.title;
						shoutcastString = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ?
								track.title + newline + newline + metadata.getSongTitle() :
								track.title;
						// The first line reads online when metadata.status is non-zero and offline
						// when it is 0, followed by current/unique, peak and maximum listeners and
						// the bitrate, one per line.
						shoutcastString =
								getString(metadata.status != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcastString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * -1 means "derive": the play color becomes the contrast of the toolbar theme color, and stays
	 * unchanged when the theme cannot be resolved. The accent color is a blend of the toolbar
	 * color and the play color, or equals the play color when there is no theme.
	 */
	private void applyColors(int newColor) {
		if (newColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				playColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
			}
		}
		else {
			playColor = newColor;
		}
		accentColor = playColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, theme), playColor);
		}
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(playColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(playColor);
		}
		img = (ImageView)findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(playColor);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio628258_activity_title);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Binds the player service with a START intent unless a binding exists or is pending, and
	 * binds the cache service. The three receivers are registered with LocalBroadcastManager, so
	 * only broadcasts from this process arrive. The seek bar is then synced with whatever state is
	 * known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's return value sets cacheBound at once, so a quick second onStart does
			// not bind twice before the connection arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
			filter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
			filter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
			filter.addAction("com.GalreNia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.GalreNia.Audio628258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.GalreNia.Audio628258.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628258_activity_title);

		// Inflates the playback controls into the stub; no id is set, so the inflated layout keeps
		// its own ids for the lookups below.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View mediaInflater = stub.inflate();
			if (mediaInflater == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (listColor == -1) {
			listColor = AppInfo.getAppNameId(this);
		}

		boolean delayGettingTrackInfo = false;
		// The restored fields are what onSaveInstanceState wrote. An open track-info dialog or an
		// unfinished lookup sets delayGettingTrackInfo, which makes the playlist load below accept
		// no stored copy older than 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			delayGettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState
				.getString(LAST_BAD_7HTML_KEY);

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) {
				delayGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
				.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState
				.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState
				.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState
				.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState
				.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState
				.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState
				.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState
				.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState
				.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A launch with "AutoPlayTrack" queues that index until both the playlist and the
			// service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the playlist. A fresh start still works out expandability so the refresh
		// action shows.
		if (Audio628258_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio628258_track_types,
									   R.array.Audio628258_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio628258_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628258_track_types,
								R.array.Audio628258_track_files);
			// Expandable lists go through the manager; any other list is built directly from the
			// four resource arrays and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(delayGettingTrackInfo ? 0 : MILLISECS_PER_DAY);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio628258_track_files,
						R.array.Audio628258_track_titles,
						R.array.Audio628258_track_descriptions,
						R.array.Audio628258_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adHolder);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme-derived colors apply until onToolbarSwatchReady supplies real ones.
		applyColors(-1);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The cache
	 * task is then cancelled, both services unbound and all receivers unregistered. Cached views
	 * are dropped so they are looked up fresh after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Audio628258_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	/**
	 * Stops any lookup so its callback does not reach a destroyed activity, and drops the service
	 * reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adHolder);
	}

	/**
	 * Play hands our list to the service and sends its current index, or 0 with no playlist. Prev
	 * and next go through the service only when it plays this list; otherwise they just move the
	 * selection in the local playlist. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null,
							this, playerService.getClass());
					intent.putExtra("com.GalreNia.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getPauseAction(), null,
							this, playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null,
							this, playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(playerService.getPreviousAction(), null,
							this, playerService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(playerService.getNextAction(), null,
							this, playerService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the row position, which onContextItemSelected reads back. The cache
	 * service may add further groups for downloadable tracks.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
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

	/**
	 * An item id of -1, or an unknown group, goes to the superclass. Groups 1 to 3 check
	 * write-settings permission first and storage permission second; groups 11 to 19 come from the
	 * cache service's menu entries.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int index = item.getItemId();
		if (index != -1) {
			int type = item.getGroupId();
			switch (type) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setWithStoragePermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
					}
					else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setWithStoragePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
					}
					else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setWithStoragePermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
					}
					else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null) {
							String shareText = getListeningTo(playItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, listColor));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						// Setting the pending item before showDialog matters: onPrepareDialog
						// reads it to choose and start the lookup.
						pendingTrackItem = trackItem;
						showDialog(WAIT_FOR_TRACK_DIALOG_ID);
					}
				}
				break;
			case 11:
			case 12:
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(index);
					if (playItem != null) {
						if (playItem.isDownloadable()) {
							if (!playItem.type.isLiveStream()) {
								// Group 11 downloads and then plays: a play PendingIntent carrying
								// the playlist id and a playlist-load PendingIntent is handed to
								// the cache. Distinct request codes from IdGenerator keep the
								// PendingIntents from being merged with earlier ones.
								if (type == 11) {
									int requestCode = IdGenerator.next();
									String trackTitle = playItem.title;
									Intent intent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
									intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
									intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
									if (playlist != null) {
										intent.putExtra("com.GalreNia.extra.PLAYLIST_ID", playlist.id);
									}
									intent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628258_PlaylistManager.getPrefix());
									if (trackTitle != null && !trackTitle.isEmpty()) {
										intent.putExtra("com.GalreNia.extra.TITLE", trackTitle);
									}
									Intent loadIntent = Audio628258_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
									intent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
									PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
									if (playIntent != null) {
										if (cacheService != null) {
											cacheService.startDownload(playItem.uri, false, true, playIntent);
										}
										else {
											intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
														AudioCacheService.class);
											intent.putExtra("com.GalreNia.extra.FROM_URI", playItem.uri);
											intent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
											intent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", playIntent);
											startService(intent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									}
									else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
								else {
									// Group 12 only downloads. Without a bound cache service the
									// request goes out as a started-service intent instead.
									if (cacheService == null) {
										Intent startIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										startIntent.putExtra("com.GalreNia.extra.FROM_URI", playItem.uri);
										startIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
										startService(startIntent);
									}
									else {
										cacheService.download(playItem.uri);
									}
								}
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						cacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service shares this list and the chosen row is
				// its current track.
				if (playerService != null && playlist != null) {
					boolean stateOK = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (stateOK) {
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						Intent intent = new Intent(playerService.getPauseAction(), null,
								this, playerService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (playerService != null && playlist != null) {
					boolean stateOK = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (stateOK) {
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						Intent intent = new Intent(playerService.getStopAction(), null,
								this, playerService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Group 18 clears the stored progress for the row. For the service's current track
				// it also seeks to 0, and the list is redrawn whenever anything changed.
				if (playerService != null && playlist != null) {
					boolean clearUri = false;
					boolean stateOK = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (stateOK) {
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						playerService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						clearUri = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						clearUri = true;
					}
					if (clearUri) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.GalreNia.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.GalreNia.extra.FROM_URI", cacheItem.uri);
							startService(deleteIntent);
						}
						else {
							cacheService.deleteCached(cacheItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public final void onItemClick(int pos) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission continues to the storage
		// step with the stored code and track index; a refusal drops them.
		switch (requestCode) {
		case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRingtoneType != -1) {
					setWithStoragePermission(pendingRequestType, pendingRingtoneType);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The stored pendingRingtoneType is the track index, and the request code picks the ringtone
	 * type. Pending values are cleared whatever the outcome, including for codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int type = -1;
		int ringtone = -1;
		boolean granted = false;
		switch (requestCode) {
		case SET_RINGTONE_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ringtone = RingtoneManager.TYPE_RINGTONE;
				type = pendingRingtoneType;
				granted = true;
			}
			break;
		case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ringtone = RingtoneManager.TYPE_NOTIFICATION;
				type = pendingRingtoneType;
				granted = true;
			}
			break;
		case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ringtone = RingtoneManager.TYPE_ALARM;
				type = pendingRingtoneType;
				granted = true;
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		if (granted) {
			setAsSound(type, ringtone);
		}
		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * refreshMenuItem is captured here, so a progress request made before the menu existed starts
	 * now. Without the refresh action the item is removed and the reference cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			MenuItem item = menu.findItem(R.id.refresh);
			refreshMenuItem = item;
			if (startProgressWhenReady) {
				startProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		// The scroll position is saved before expanding, so refreshList can restore it when the
		// expanded list arrives.
		case R.id.refresh:
			saveScrollPosition();
			startExpansion();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		// Uses the service's now-playing title when it has a track, plus the uri for a remote
		// track; otherwise the playlist's current item. If both give nothing, the app name is
		// shared.
		case R.id.share:
			String listeningTo = "";
			if (playerService != null && playerService.hasTrack()) {
				String title = playerService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = playerService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = getListeningTo(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, listColor));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(share);
			result = true;
			break;
		// Shuffle items return false, so the superclass also sees the selection.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.stop:
			if (playerService != null) {
				Intent intent = new Intent(playerService.getStopAction(), null,
						this, playerService.getClass());
				startService(intent);
			}
			result = true;
			break;
		default:
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * For expandable lists the manager's stored status decides the next step: EXPANDED triggers a
	 * fresh expansion, SAVED a load accepting a copy up to a day old, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio628258_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startExpansion();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A background color of -1 leaves the controls' background alone; the text color goes to
	 * applyColors, where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout mediaBuilder = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaBuilder != null) {
				mediaBuilder.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	/**
	 * Runs on every showDialog, so a new lookup starts each time the wait dialog appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case WAIT_FOR_TRACK_DIALOG_ID:
			final AudioItem currentTrackItem = pendingTrackItem;

			if (currentTrackItem != null) {
				// Live streams use the HTML lookup unless their uri equals lastBadHtml, in which
				// case empty info shows at once.
				if (currentTrackItem.type.isLiveStream()) {
					if (isNewHtml(currentTrackItem.uri)) {
						pendingTrackItem = currentTrackItem;

						HtmlTrackInfoTask.TrackLoadListener listener = new Audio628258TrackLoadListener(this, currentTrackItem);
						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{ currentTrackItem.uri });
					}
					else {
						showTrackInfo(currentTrackItem, LoadResult.empty());
					}
				}
				else {
					pendingTrackItem = currentTrackItem;

					TrackInfoCallback listener = new Audio628258TrackInfoCallback(this, currentTrackItem);

					// Assets are read from the app's assets with the playlist folder prefixed, for
					// example folder "music" and uri "a.mp3" give "music/a.mp3". If the asset
					// cannot be opened, the task is dropped and a blank-info runnable is posted.
					if (currentTrackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;

						try {
							String path = currentTrackItem.uri;
							String parentFolder = playlist != null ? playlist.folder : null;
							if (parentFolder != null && !"".equals(parentFolder)) {
								path = parentFolder + SLASH + path;
							}

							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{ fd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								final AudioItem track = currentTrackItem;
								handler.post(new Audio628258BlankTrackInfoRunnable(this, track));
							}
						}
					}
					else {
						// Other tracks are read from their uri by a stream lookup.
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{ currentTrackItem.uri });
					}
				}
			}
			else {
				// No pending item, for example after a cancel, posts the error runnable instead.
				if (handler != null) {
					handler.post(new Audio628258TrackInfoErrorRunnable(this));
				}
			}
			break;
		case TRACK_INFO_DIALOG_ID:
			// Only fills the view while the dialog is meant to be showing and the view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));
			}
			View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
			View artistDivider = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider and text are hidden together when its text is empty,
			// and shown together otherwise.
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (artistTitle != null) {
					artistTitle.setVisibility(View.GONE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			else {
				if (artistTitle != null) {
					artistTitle.setVisibility(View.VISIBLE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			View albumTitle = trackInfoView.findViewById(R.id.album_heading);
			View albumDivider = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (albumTitle != null) {
					albumTitle.setVisibility(View.GONE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			else {
				if (albumTitle != null) {
					albumTitle.setVisibility(View.VISIBLE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			View yearTitle = trackInfoView.findViewById(R.id.year_heading);
			View yearDivider = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (yearTitle != null) {
					yearTitle.setVisibility(View.GONE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			else {
				if (yearTitle != null) {
					yearTitle.setVisibility(View.VISIBLE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (shoutcastTitle != null) {
					shoutcastTitle.setVisibility(View.GONE);
				}
				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			else {
				if (shoutcastTitle != null) {
					shoutcastTitle.setVisibility(View.VISIBLE);
				}
				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
			View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (descriptionTitle != null) {
					descriptionTitle.setVisibility(View.GONE);
				}
				if (descriptionDivider != null) {
					descriptionDivider.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			else {
				if (descriptionTitle != null) {
					descriptionTitle.setVisibility(View.VISIBLE);
				}
				if (descriptionDivider != null) {
					descriptionDivider.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is applied after layout through post, because before the text
						// is measured there is nothing to scroll.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case WAIT_FOR_TRACK_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			String message = getString(R.string.getting_track_info);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog, so the next showDialog creates
			// it anew and onPrepareDialog starts fresh.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(WAIT_FOR_TRACK_DIALOG_ID);
					}
                }
            });
			break;
		case TRACK_INFO_DIALOG_ID:
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState. Closing the dialog with OK or cancel clears showingTrackInfo,
			// so it is not restored after recreation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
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
	            })
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
