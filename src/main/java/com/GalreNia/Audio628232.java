/*
 * An activity that lists a playlist of audio tracks under a player control bar and drives
 * playback, caching, ringtone setting and track-info dialogs from it. It binds to AudioService for
 * playback and to AudioCacheService for downloads, and reaches Audio628232_PlaylistManager through
 * intents and local broadcasts to load, expand and save the playlist. The playlist field is the
 * shared state: the list adapter, the playback service and the cache sync task all read it.
 * Whenever the service's playlist matches it, both sides are made to share one instance. onStart
 * binds the services and registers three receivers, and onStop saves an expandable playlist,
 * cancels the cache task, unbinds and unregisters, so each visible period pairs one bind with one
 * unbind.
 */
package com.GalreNia;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio628232
		extends
			AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Together they carry
	 * the track-info dialog contents, the pending metadata fetch, the status text and the refresh
	 * flags across activity recreation.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 * GET_TRACK_INFO_DIALOG_ID is an indeterminate progress dialog whose prepare step starts the
	 * metadata fetch. TRACK_INFO_DIALOG_ID shows the result.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Request code for startActivityForResult when the system write-settings screen is opened;
	 * onActivityResult matches it to resume the ringtone flow.
	 */
	private static final int GET_ADD_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Name of the file the playlist manager loads from, expands into and saves to; every LOAD,
	 * EXPAND and SAVE intent in this class carries it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio628232_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent activity can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private int swatchColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created and started each time the cache service connects, and cancelled in onStop so its
	 * background loop stops reading this activity's fields.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Track-info dialog state. fillTrackInfo writes these fields, onPrepareDialog renders them,
	 * and the instance-state bundle carries them so a recreated activity can show the same dialog
	 * again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is pending. It is saved
	 * as a parcelable, so after recreation onCreate forces a fresh playlist load and the prepare
	 * step starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream uri compared by isNewHtml; when an item's uri equals it, no HTML metadata fetch is
	 * started and the dialog opens with empty metadata. It is volatile, so a value written on
	 * another thread is seen here.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList call plays track 0. It is cleared once
	 * used.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists.
	 * onCreateOptionsMenu replays it once the item is created, and the bundle keeps it across
	 * recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; true only for playlists built by expansion.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means unset; onCreate replaces it, and the share paths pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Remember a ringtone request while permission dialogs or the settings screen are open; -1
	 * means nothing is pending. The sound type is one of the context-menu groups 1, 2 or 3 and
	 * doubles as the permission request code.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tints for the control bar. They hold these defaults until applyThemeColors replaces them
	 * from the toolbar theme or the swatch callback.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding covers the time between bindService and onServiceConnected, so onStart and
	 * playTrack do not bind twice. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareMenu = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected or refreshList sees it with both a playlist and a service consumes it
	 * once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance comes from the binder's serviceRef; later code in this callback
			// checks it for null before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			isProgressLoggingEnabled();

			if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles playlists. If the service already holds a non-empty playlist with the
			// same content, the activity and adapter adopt the service's instance, so both sides
			// share one index and order. If the service holds none, the local playlist is pushed
			// to it.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();

				// An auto-play request starts its track only if the service is stopped, or is
				// paused on a different playlist, so opening the screen never interrupts this
				// playlist's playback. The request is then cleared either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection, selects the shared cache file, then passes the activity-specific cache file
	 * name to mergeAndDelete, then starts a CacheSyncTask. The task reconciles cache entries with
	 * the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeAndDelete("Audio628232_cache.dat");
			cacheTask = new CacheSyncTask();
			// host must be set before execute, because doInBackground reads playlist,
			// audioCacheService and audioService through it.
			cacheTask.host = Audio628232.this;
			cacheTask.execute();
			isAutoPlayEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
			isAutoPlayEnabled();
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		// Each run flips the current-time label between visible and invisible, so repeated runs
		// make it blink. stopBlinking forces it back to visible.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the time label. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Reposts itself every 1000 ms only while the service is playing, so the
						// chain ends on pause or stop; updatePlaybackUi starts it again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isProgressLoggingEnabled();
			}
		}
	};

	/**
	 * Builds the share or listening text: the title, then the non-empty artist, album and year in
	 * parentheses, joined by commas, then the uri for remote items. For example, title Song, no
	 * artist, album A and year 1999 give "Song (A, 1999)". An item with no title falls back to its
	 * uri. The result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean a = artist != null && artist.length() > 0;
				boolean b = album != null && album.length() > 0;
				boolean c = year != null && year.length() > 0;

				description = item.title;
				if (a || b || c) {
					description += " (";
					if (a) {
						description += artist;
						if (b) {
							description += ", " + album;
						}
						if (c) {
							description += ", " + year;
						}
					}
					else {
						if (b) {
							description += album;
							if (c) {
								description += ", " + year;
							}
						}
						else {
							if (c) {
								description += year;
							}
						}
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Runs the ringtone action once external storage write permission is held. Otherwise it asks
	 * for permission, first showing a rationale dialog when the system says one is due. The sound
	 * type is the permission request code, so onRequestPermissionsResult can tell the three
	 * actions apart.
	 */
	private void ensureStoragePermission(int soundType, int position) {
		pendingSoundType = soundType;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE : {
								ActivityCompat.requestPermissions(Audio628232.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE :
							default : {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else {
			// Maps the menu group to the ringtone type that setRingtone and getSoundTypeName
			// expect: 1 to 1, 2 to 2 and 3 to 4. For example, the alarm entry, group 3, reaches
			// setRingtone as type 4. Pending values are cleared because the action ran at once.
			switch (soundType) {
				case 1 : {
					setRingtone(position, 1);
					break;
				}
				case 2 : {
					setRingtone(position, 2);
					break;
				}
				case 3 : {
					setRingtone(position, 4);
					break;
				}
				default : {
					break;
				}
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist if it is not older than the
	 * given age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.GalreNia.Audio628232.PlaylistManager.action.LOAD", null, this, Audio628232_PlaylistManager.class);
		loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * metaData is compared by reference with LoadResult.empty(). Only real metadata adds the
	 * stream title under the item title, separated by a blank line, plus the online status and
	 * listener lines. Artist, album and year are always cleared, so their sections stay hidden for
	 * these items.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult metaData) {
		String shoutcast;
		if (metaData != null && metaData != LoadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + separator + separator + metaData.getSongTitle() : item.title;
			// A non-zero status reads as online and zero as offline. The listener, peak, max and
			// bitrate lines follow, each separated by the line separator, with none after the
			// last.
			shoutcast = new StringBuilder()
					.append(getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a task callback off the main thread. The task and pending item are
	 * cleared at once, and the dialog work is posted to the handler made with the activity. The
	 * progress dialog is removed before the result dialog is shown, and the scroll position is
	 * reset for the new content.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult metaData) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					fillTrackInfo(item, metaData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle indicator: SEQUENTIAL gets the plain icon and the inactive color, SHUFFLE
	 * the active color on the current icon. Any other mode falls back to the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE : {
					color = activeColor;
					break;
				}
				default : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist. The service copy is shuffled
	 * only if its order differs from the local one, so when both fields hold the same instance it
	 * is not shuffled twice. The mode is committed under PLAYLIST_MODE, which loadShuffleMode
	 * reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notify) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Display the shuffle mode status to the user
		if (notify != null && notify.length() > 0) {
			showToast(notify);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case OFF : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default : {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator and commits it
	 * under REPEAT_MODE for loadRepeatMode. A null or empty notify skips the toast, as the options
	 * menu does.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notify) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (notify != null && notify.length() > 0) {
			showToast(notify);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument. Back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Treats the player as playing only when the service plays this activity's playlist. Exactly
	 * one of the play and pause buttons is visible after the call.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isServicePlayingPlaylist()) {
			playing = true;
		}
		else {
			playing = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isPlaybackUiEnabled() {
		return true;
	}

	/**
	 * True only when the cache service is present, the path is non-empty and the file at the
	 * service-mapped path exists on disk. CacheSyncTask calls it from its background thread.
	 */
	boolean isCachedFile(AudioCacheService cacheService, String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	/**
	 * A null uri counts as not new, so no HTML fetch is started for it.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Remembers the request, then offers the system screen where the user can let the app modify
	 * system settings. The result returns to onActivityResult, which resumes with
	 * ensureStoragePermission. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int soundType, int position) {
		pendingSoundType = soundType;
		pendingTrackIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE : {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.GalreNia"));
						startActivityForResult(intent, GET_ADD_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE :
					default : {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Replaces the service's playlist with a freshly loaded one without losing the track the
	 * service is on. If the service already shares our instance, the new playlist is handed over
	 * directly. If the service plays a playlist whose content differs from the new one, nothing
	 * changes. Otherwise the current track is found in the new list: first by the service's own
	 * index when the new list holds its current item there, then by item equality, then by uri. An
	 * index of -1 or one out of range leaves the new playlist's index as it was.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state in both the shared-instance
				// case and the matched case. The early return above skips the hand-over entirely
				// when the service plays different content.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast instance, so a new message replaces the text of the one already made
	 * instead of building another each time. Null or empty text shows nothing.
	 */
	private void showToast(String s) {
		if (s == null || s.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(s);
			toast.show();
		}
	}

	private static boolean isProgressLoggingEnabled() {
		return false;
	}

	/**
	 * Passing -1 derives the active color as the contrast of the toolbar theme color. If no
	 * toolbar theme is found, the previous active color stays. The inactive color is a blend of
	 * the toolbar color and the active color. Transport buttons and time and title text get the
	 * active color, and the shuffle and repeat indicators get the inactive one.
	 */
	private void applyThemeColors(int activeColor) {
		if (activeColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeResId));
				this.activeColor = activeColor;
			}
		}
		else {
			this.activeColor = activeColor;
		}
		inactiveColor = this.activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarThemeResId), this.activeColor);
		}

		ImageView selected = (ImageView) findViewById(R.id.play);
		if (selected != null) {
			selected.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		selected = (ImageView) findViewById(R.id.pause);
		if (selected != null) {
			selected.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView unselected = (TextView) findViewById(R.id.track_title);
		if (unselected != null) {
			unselected.setTextColor(this.activeColor);
		}
		unselected = (TextView) findViewById(R.id.time_current);
		if (unselected != null) {
			unselected.setTextColor(this.activeColor);
		}
		selected = (ImageView) findViewById(R.id.prev);
		if (selected != null) {
			selected.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		selected = (ImageView) findViewById(R.id.next);
		if (selected != null) {
			selected.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		selected = (ImageView) findViewById(R.id.indicator_shuffle);
		if (selected != null) {
			selected.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		selected = (ImageView) findViewById(R.id.indicator_repeat);
		if (selected != null) {
			selected.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		unselected = (TextView) findViewById(R.id.time_total);
		if (unselected != null) {
			unselected.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * holds an item, that the item is not a live stream and, for type 1, that the device has
	 * telephony. Each failed check shows a long toast. Otherwise the item, the playlist folder and
	 * the type go to SetRingtoneService.
	 */
	private void setRingtone(int position, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Sets the playlist's current index, then takes the item from the adapter, which shows the
	 * same playlist. Nothing more happens without an item or a service. The playlist is handed to
	 * the service with auto-play off, and the play action carries the track index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.GalreNia.extra.TRACK_INDEX", position);

			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				// Binds with the play intent when not yet bound; onServiceConnected then refreshes
				// the playback UI. Otherwise the UI is refreshed at once.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	private static String getEventName() {
		// Returns "audio_event" for the analytics calls.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Takes the ringtone type (1, 2 or 4), not the menu group. A menu group of 3 passed here would
	 * throw IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int id;
		switch (soundType) {
			case 1 : {
				id = R.string.ringtone;
				break;
			}
			case 2 : {
				id = R.string.notification_sound;
				break;
			}
			case 4 : {
				id = R.string.alarm_sound;
				break;
			}
			default :
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	/**
	 * statusText is updated even when the title view is missing, because updatePlaybackUi, the
	 * receivers and the saved state all compare against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist carrying the id, the modes and the owner class, and places it in
	 * the manager's static slot. It then asks the manager to fill it from the four resource arrays
	 * and save it to the playlist file. The PLAYLIST_EXPANDED broadcast delivers the result and
	 * hides the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.GalreNia.Audio628232.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628232_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio628232/playlist_14";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio628232_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628232_track_files);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628232_track_titles);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628232_track_descriptions);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628232_track_types);

		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and later swaps in the current playlist, then restores
	 * the saved scroll position. It then applies the same one-shot auto-play rule as
	 * onServiceConnected, covering the case where the playlist arrives after the service connects.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628232));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean sameOrder = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameOrder)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending) {
			boolean sameOrder = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameOrder)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file holding the persisted shuffle and repeat modes.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode falls back to OFF when the key is missing, so the playlist and service
	 * fallbacks apply only if getSettings returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences settings = getSettings();
		// Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
		// constant name.
		return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getSettings();
		return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads the index from this activity's own preferences, defaulting to 0, and scrolls the list
	 * so that row is shown.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstCompletelyVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstCompletelyVisibleIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row. NO_POSITION, for instance with an empty list, is stored
	 * as 0, so restoreListPosition gets a valid index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleIndex == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The guard used across the UI: service state is shown or acted on only when the service's
	 * playlist matches this activity's.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 (M) the right is granted at install time, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Only a reported phone type of NONE means no telephony; a missing TelephonyManager is treated
	 * as telephony being present.
	 */
	private boolean hasTelephony() {
		boolean telephonyAvailable = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) telephonyAvailable = false;
		}
		return telephonyAvailable;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the refresh menu item does not exist yet, refreshInProgress stays true and
	 * onCreateOptionsMenu calls this again after creating it. Once the action view is expanded,
	 * the flag is cleared.
	 */
	private void showRefreshProgress() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks up the seek bar on every call, because onStop drops the reference. When the service is
	 * not playing this playlist, every control goes back to the idle "no track" state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isServicePlayingPlaylist()) {
			seekBar.setEnabled(true);
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			String title = getString(R.string.no_track);
			setTrackTitle(title);
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		if (audioService.hasTrack()) {
			int length = audioService.getDuration();
			seekBar.setMax(length);
			// The service's text replaces the title only when no title is shown yet, so text set
			// from broadcasts is not overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int progress = audioService.getCurrentPosition();
			String position = "";
			if (progress != -1) {
				seekBar.setProgress(progress);
				position = TimeFormatter.format(progress);
			}
			else {
				seekBar.setProgress(0);
				position = "0:00";
			}
			setCurrentTime(position);

			progress = audioService.getDuration();
			String duration = "";
			if (progress != -1) {
				duration = TimeFormatter.format(progress);
			}
			else {
				duration = "0:00";
			}
			setTotalTime(duration);

			// Restarts the once-per-second progress loop, which otherwise stops as soon as
			// playback stops.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean touch) {
				// Only user drags seek, and only while the service plays this playlist; progress
				// set by code passes touch as false and is ignored.
				if (touch && audioService != null) {
					if (isServicePlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands the current playlist to the manager through its static slot, then sends the SAVE
	 * action for the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.GalreNia.Audio628232.PlaylistManager.action.SAVE", null, this, Audio628232_PlaylistManager.class);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio628232_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Forces the time label visible, so stopping mid-blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With a service track, the text is listening_to with the now-playing text, followed by the
	 * uri for a remote item. Without one, it describes the local current item. It returns an empty
	 * string when neither applies, which lets the share handler substitute the app-name text.
	 */
	private String getNowPlayingDescription() {
		String item = "";
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				item = getString(R.string.listening_to, title);
			}
			AudioItem uri = audioService.getCurrentItem();
			if (uri != null && uri.isRemote()) {
				if (item.length() > 0) {
					item += " ";
				}
				item += uri.uri;
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			item = describeItem(playlist.getCurrentItem());
		}

		return item;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		// audit
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (allowRingtone && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (allowNotification) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarm) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// The cache entries are offered for a track the cache service can download.
		if (item != null && item.isDownloadable() && audioCacheService != null) {
			audioCacheService.addMenuEntries(menu, position, item.uri);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio628232_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == GET_ADD_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				startIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

				startService(startIntent);

				// Audit
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this playlist. Otherwise
			// they just move the local current index and redraw the list, without starting
			// playback.
			if (isServicePlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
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
		else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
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
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
			// SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
			String message = getString(R.string.audio_shuffle_is_off);
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				newMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			setShuffleMode(newMode, message);
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new state each time.
			switch (mode) {
				case OFF : {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK : {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS : {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
				default : {
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and shows the progress dialog; onPrepareDialog then picks and starts the
		// matching metadata task.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem loadItem = playlist.getItem(i);
				if (loadItem != null) {
					pendingTrackInfoItem = loadItem;
					showDialog(GET_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}

		// For the ringtone, notification and alarm entries, the write-settings right is secured
		// first, then the storage permission. The group number travels as the sound type through
		// both steps.
		switch (groupId) {
			case 1 : {
				if (allowRingtone) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, i);
					}
					else {
						requestWriteSettingsPermission(1, i);
					}
				}
				break;
			}
			case 2 : {
				if (allowNotification) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, i);
					}
					else {
						requestWriteSettingsPermission(2, i);
					}
				}
				break;
			}
			case 3 : {
				if (allowAlarm) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, i);
					}
					else {
						requestWriteSettingsPermission(3, i);
					}
				}
				break;
			}
			case 4 : {
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Download-then-play. A PendingIntent plays row i in AudioService with the playlist
			// id, the manager prefix, the title and a second PendingIntent that reloads the
			// playlist file. It goes to the bound cache service, or to a DOWNLOAD intent when the
			// service is not bound. Separate IdGenerator request codes keep the two PendingIntents
			// distinct, since PendingIntent matching ignores extras.
			case 11 : {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(i);
					if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = downloadItem.title;
						Intent playIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", i);
						playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628232_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.GalreNia.extra.TITLE", title);
						}
						Intent loadIntent = Audio628232_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.GalreNia.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
								intent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							// audit
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download-only: it goes to the bound cache service directly or through a DOWNLOAD
			// intent with auto-play off. Live streams and local items are skipped.
			case 12 : {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(i);
					if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							String fromUri = downloadItem.uri;
							Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.GalreNia.extra.FROM_URI", fromUri);
							intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.download(downloadItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the entry does nothing.
			case 13 : {
				if (playlist != null && audioCacheService != null) {
					AudioItem downloadItem = playlist.getItem(i);
					if (downloadItem != null) {
						audioCacheService.cancelDownload(downloadItem.uri);
					}
				}
				break;
			}
			case 14 :
			case 15 : {
				playTrack(i);

				// audit
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16 : {
				if (audioService != null && playlist != null) {
					boolean sameOrder = playlist.matches(audioService.getPlaylist());
					// Pause and stop from the menu act only when the service is playing this
					// playlist and the row is its current track. Otherwise they are ignored.
					if (sameOrder && playlist.isCurrentIndex(i)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17 : {
				if (audioService != null && playlist != null) {
					boolean sameOrder = playlist.matches(audioService.getPlaylist());
					if (sameOrder && playlist.isCurrentIndex(i)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			// Restart from the beginning. The cache service's saved progress for the uri is reset
			// to 0, and if this row is the service's current track, playback also seeks to 0. The
			// list is redrawn only when something changed.
			case 18 : {
				if (audioService != null && playlist != null) {
					boolean sameOrder = false;
					boolean updateList = false;

					sameOrder = playlist.matches(audioService.getPlaylist());
					if (sameOrder && playlist.isCurrentIndex(i)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(i), 0);
						}
						updateList = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(i), 0);
							updateList = true;
						}
					}

					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, directly through the bound service or through a DELETE
			// intent when it is not bound.
			case 19 : {
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(i);
					if (deleteItem != null) {
						if (audioCacheService == null) {
							String fromUri = deleteItem.uri;
							Intent intent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.GalreNia.extra.FROM_URI", fromUri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCached(deleteItem.uri);
						}
					}
				}
				break;
			}
			default : {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628232_activity_title);

		// The control bar is inflated from a stub. If nothing inflates, the stub is hidden so it
		// takes no space.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameId(this);
		}

		// True when the info dialog was showing or a metadata fetch was pending at save time.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is still busy, only the flags are set and this activity waits for its
		// broadcast. After recreation the flags come from the bundle instead, and the refresh
		// progress is shown only if expansion is running.
		if (Audio628232_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio628232_track_types, R.array.Audio628232_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio628232_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628232_track_types, R.array.Audio628232_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// With the info dialog involved, the age limit drops from one day to 0.
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio628232/playlist_14";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio628232_track_files, R.array.Audio628232_track_titles, R.array.Audio628232_track_descriptions, R.array.Audio628232_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG_ID : {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK or cancel keeps onSaveInstanceState from
						// restoring a dismissed dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case GET_TRACK_INFO_DIALOG_ID : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running fetch and removes the
						// dialog, so the next request gets a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;
			}
			default : {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track : {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh : {
				saveListPosition();
				expandPlaylist();

				// audit
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off : {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.share : {
				String text = getNowPlayingDescription();

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off : {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on : {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.stop : {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default : {
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID : {
				if (showingTrackInfo && trackInfoView != null) {
					String info = null;

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						info = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(info);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						info = trackInfoArtist;
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						info = trackInfoAlbum;
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						info = trackInfoYear;
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						info = trackInfoShoutcast;
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						info = trackInfoDescription;
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after layout has measured the new
								// text, restoring the offset saved in onSaveInstanceState.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GET_TRACK_INFO_DIALOG_ID : {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams get HTML metadata unless the uri equals lastBadHtml, in which
					// case the dialog opens at once with empty metadata.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							HtmlTrackInfoTask metadataTask = new HtmlTrackInfoTask(new MetadataLoadCallback(this, item));
							trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						}
						else {
							showTrackInfo(item, LoadResult.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;
						TrackInfoCallback listener = new TrackInfoCallbackImpl(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							trackInfoTask = assetTask;
							try {
								String filename = item.uri;
								String folder = playlist.folder;
								// A non-empty playlist folder is put in front of the asset name;
								// folder audio and uri a.mp3 open audio/a.mp3. If the asset cannot
								// be opened, the fetch state is cleared and TrackInfoRunnable is
								// posted.
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(filename);
								assetTask.execute(assetFd);
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new TrackInfoRunnable(this, item));
								}
							}
						}
						else {
							StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				}
				else {
					// Without a pending item, for example after a failed restore, an error
					// runnable is posted instead of starting a fetch.
					if (handler != null) {
						handler.post(new Audio628232TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
			default : {
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK : {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS : {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default : {
						break;
					}
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			}
			case 2 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			}
			case 3 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio628232_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// If there is currently a task getting data for the dialog, remember it.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		// If we had a bad html doc, remember it.
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

		// If the dialog is showing, remember this as well as the text values in it.
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is captured only while the dialog is on screen; otherwise the field
		// keeps its last value.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needsRefresh);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			// Holds the bindService result, so a failed bind leaves it false and the next onStart
			// tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.GalreNia.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.GalreNia.Audio628232.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
			}
		}
		// Update the player UI
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio628232_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			// onServiceDisconnected does not run on an explicit unbind, so the service reference
			// is cleared here.
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int accentColor, int defaultColor) {
		if (accentColor != -1) {
			swatchColor = accentColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(defaultColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist and then
	 * reapply the persisted modes, so saved preferences win over the file. NOT_LOADED starts an
	 * expansion, and an ERROR carrying ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean syncRequired = true;
			String action = intent.getAction();
			if ("com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// No sync when there is no service or it plays a different playlist, so loading
				// never replaces foreign playback. syncRequired is therefore true only with a
				// non-null service.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					syncRequired = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio628232_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (syncRequired) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isPlaybackUiEnabled();
					updatePlaybackUi();
					isProgressLoggingEnabled();
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isAutoPlayEnabled();
				}
			}
			else if ("com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					syncRequired = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio628232_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (syncRequired) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isAutoPlayEnabled();
				}
				hideRefreshProgress();
			}
			else if ("com.GalreNia.Audio628232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.GalreNia.Audio628232.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws if the status text is not a constant name.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
						case ERROR_EXPANDING : {
							hideRefreshProgress();
							break;
						}
						default :
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
		}
	}

	/**
	 * Mirrors service events in the control bar, but only while the service plays this playlist.
	 * Broadcasts about other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.GalreNia.extra.STATE");
				intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Preparing shows the pause button and zeroes the time, Stopped resets progress
				// and blanks the title, Playing runs a full refresh that restarts the progress
				// loop, and Paused starts the blinking time. Every state change then redraws the
				// list so row markers follow.
				switch (state) {
					case Preparing : {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped : {
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing : {
						isPlaybackUiEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused : {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default : {
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
				else {
					isProgressLoggingEnabled();
				}
			}
			else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlaying = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text that arrives while the service is stopped and a
				// real title is shown blanks the title instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background. An available entry becomes
	 * unavailable when caching is disallowed or its file is gone. A DOWNLOADED entry becomes
	 * available if its file exists and caching is allowed, else it is reset to NONE. A QUEUED
	 * remote non-live entry restarts when downloads are allowed, and PLAYING or STREAMING entries
	 * that are no longer current become STOPPED. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio628232 host;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			Playlist hostPlaylist = host.playlist;
			AudioCacheService hostCacheService = host.audioCacheService;
			AudioService hostService = host.audioService;
			boolean changed = false;

			if (hostPlaylist != null && hostCacheService != null) {
				boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

				if (hostService != null) {
					boolean serviceHasPlaylist = hostPlaylist.matches(hostService.getPlaylist());
					// isCurrent is acted on only together with serviceHasPlaylist, so rows count
					// as current only when the service plays this playlist.
					AudioItem currentItem = serviceHasPlaylist ? hostService.getCurrentItem() : AudioItem.empty();
					int trackCount = hostPlaylist.size();
					for (int position = 0; position < trackCount && !isCancelled(); ++position) {
						AudioItem item = hostPlaylist.getItem(position);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean isCurrent = AudioItem.areSame(item, currentItem);
						if (hostCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = hostCacheService.getItem(fromUri);
							if (cacheItem.available) {
								if (!(cacheAllowed && host.isCachedFile(hostCacheService, cacheItem.fileName))) {
									// Don't use the file; unlink it
									hostCacheService.setAvailable(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed && host.isCachedFile(hostCacheService, cacheItem.fileName)) {
									// Make the file available
									hostCacheService.setAvailable(fromUri, true);
								}
								else {
									// Reset its state
									hostCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									hostCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!serviceHasPlaylist || !isCurrent)) {
								// Unused item; reset its state
								hostCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's cache state follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (serviceHasPlaylist && isCurrent) {
							if (hostService.isPlaying()) {
								if (hostService.isStreaming()) {
									// Current item is streaming
									hostCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
								}
								else {
									// Current item is playing
									hostCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
								}
							}
							else {
								if (!hostService.isPaused()) {
									// A current item that is neither playing nor paused keeps its
									// state and does not mark a change.
									continue;
								}
								// Current item is paused
								hostCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else {
					// Without a playback service only the availability rules run; the queue and
					// playing-state rules need the service.
					int trackCount = hostPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = hostPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (hostCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = hostCacheService.getItem(fromUri);
							if (cacheItem.available) {
								if (cacheAllowed && host.isCachedFile(hostCacheService, cacheItem.fileName)) {
									continue;
								}
								// Don't use the file; unlink it
								hostCacheService.setAvailable(fromUri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheAllowed && host.isCachedFile(hostCacheService, cacheItem.fileName)) {
									// Make the file available
									hostCacheService.setAvailable(fromUri, true);
								}
								else {
									// Reset its state
									hostCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (host.playlist != null) {
				AudioCacheService cacheService = host.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The list is redrawn only for an uncancelled run that changed an entry.
			if (!isCancelled() && changed && host.recyclerView != null) {
				RecyclerView.Adapter listAdapter = host.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
