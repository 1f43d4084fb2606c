/*
 * Runs an audio player screen that lists a playlist in a RecyclerView under play, pause, previous,
 * next, shuffle and repeat controls. It drives playback through a bound AudioService, downloads
 * through a bound AudioCacheService, and gets its playlist either built at once from resource
 * arrays or from the Audio628225_PlaylistManager service, which loads, expands and saves it in the
 * background and answers with local broadcasts. onStart binds both services and registers three
 * receivers, and onStop saves, unbinds and unregisters, so service events are only handled between
 * those two calls. Shuffle and repeat modes are saved in preferences and applied to both the local
 * playlist and the service's copy. Row context menus open a track info dialog, set ringtones after
 * permission steps, share, and start or cancel cache work.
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
 * The activity listens for its own control buttons and, because refreshAdapter passes this as both
 * listeners to PlaylistAdapter, also for row clicks and row context menus.
 */
public class Audio628225 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the dialogs made by onCreateDialog and filled by onPrepareDialog through the
	 * Activity showDialog and removeDialog calls.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen started in requestWriteSettingsPermission;
	 * onActivityResult matches on it to continue a ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * These three codes serve as permission request codes and as the saved
	 * pendingPermissionRequest value; requestStoragePermissionAndSet and
	 * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types of
	 * RingtoneManager.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

	/**
	 * Keys in getAudioPrefs holding enum names written with name(); the getSaved methods turn them
	 * back with valueOf.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	/**
	 * Separator used by fillTrackInfo to put the stream's song title and the listener statistics
	 * on separate lines.
	 */
	private static final String EOL = System.getProperty("line.separator");

	/**
	 * Maximum age passed to loadPlaylist; 86400000 ms is 24 hours. onCreate passes 0 instead when
	 * a track info dialog was open or pending.
	 */
	private static final long STALE_PLAYLIST_MILLISECS = 86400000L;

	private static final String TYPE = "Audio";

	private static boolean firstLaunch = true;

	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so most uses
	 * below check it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from the bindService return value in onStart and again on connection; onStart binds the
	 * cache service only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is started on every cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo texts are filled by fillTrackInfo, shown by onPrepareDialog and kept in the
	 * saved instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; it is saved as a
	 * Parcelable, and when restored onCreate treats track info as active.
	 */
	AudioItem gettingTrackInfoFor;
	/**
	 * Running lookup task; cleared when results are shown, and cancelled when the progress dialog
	 * is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Location that hasChangedHtml refuses to fetch again; marked volatile so a write from another
	 * thread is seen here, and saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need expanding, in which case the manager service loads,
	 * expands and saves the playlist; otherwise onCreate builds it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks the first path that has both a playlist and a service to start track 0; onCreate resets
	 * it to false.
	 */
	private boolean resumeOnLoad;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is wanted before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressRunning;
	/**
	 * Keeps the refresh menu item; onCreateOptionsMenu removes it when this is false.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog is on screen; reset by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingAction;

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Id resolved once in onCreate and passed to AppInfo.getAppName for the share text fallback.
	 */
	int appIdentity = -1;
	/**
	 * The pending pair carries a ringtone request across the permission dialog, the system
	 * permission prompt and the settings screen; -1 means nothing is pending, and each path that
	 * ends the request sets both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Starting colors, replaced by applyThemeColors from onCreate and from onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * bindRequested stops onStart from binding twice while a bind is on its way. Both flags are
	 * reset in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag gates one context menu entry and its action; they start as true, and
	 * shareMenuAllowed decides whether the toolbar share item is kept.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Flipped on every blinker tick so the current-time text alternates between shown and hidden
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted dialog work runs on the thread the activity was built
	 * on.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; whichever of onServiceConnected
	 * and refreshAdapter first sees both a playlist and a service uses it once and sets it back to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes through the ServiceBinder's serviceRef; the steps below check it
			// for null before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Resync the seek bar, times, title and buttons as soon as the service is known.
			refreshPlaybackUi();

			// A service already paused on this playlist resumes the paused blink of the time text.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconcile playlists: a matching service copy replaces the local one, and an empty or
			// missing service playlist is replaced by ours, with start position 0 and auto-play
			// off in both cases.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Adopting the service's object means the adapter and the service share one
					// current index and player state from here on.
					if (playlist.matches(servicePlaylist)) {
						//Switch to the service's copy of the same playlist
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					//The service doesn't have a playlist so set it to ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Same rule as refreshAdapter: for AutoPlayTrack 3, a stopped service, or one
				// paused on a different list, plays track 3; a service paused on this list keeps
				// its track, and the request is dropped either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					resumeOnLoad = false;
				}
				else if (resumeOnLoad) {
					// With no auto-play track, a pending resume starts from the first track.
					playTrackAt(0);
					resumeOnLoad = false;
				}
			}

			// Run after the service is known because the effective modes can fall back to the
			// service's modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Connection setup runs in order: keep the service, select "audio_cache.dat", pass
			// "Audio628225_cache.dat" to mergeAndDelete, then start a sync task.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio628225_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field, so it must be set
			// before execute.
			cacheSyncTask.activity = Audio628225.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingAction = null;
		}
	};

	/**
	 * Each tick flips the current-time view's visibility; startBlinking and stopBlinking start and
	 * stop it around the paused state.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service position, then reposts itself every 1000 ms
	 * only while the service is playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means none is known and the text falls back to "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share sentence from a row's fields: title "Song" with empty album, artist "Band"
	 * and year "1999" gives "Song (Band, 1999)"; a remote item then adds a space and its uri, and
	 * an item with no title uses its uri alone.
	 */
	private String buildListeningText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The bracket is added only when at least one of album, artist or year is present,
				// joined with ", " in that order.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				// Remote items get their location appended so the shared text carries a link.
				if (item.isRemote()) {
					result = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					result = title;
				}
			}
			else {
				// With no title, the uri is used alone; if that is also empty the format argument
				// is the empty string.
				String location = item.uri;
				if ((location != null) && (location.length() > 0)) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Saves the request, then either asks for WRITE_EXTERNAL_STORAGE, with a rationale dialog
	 * first if the system asks for one, or, when already granted, sets the sound at once and
	 * clears the pending pair; a request made here is answered in onRequestPermissionsResult.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int track) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = track;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Reads the pending code at click time, so the request code matches
							// the case that onRequestPermissionsResult will handle.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio628225.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							}
							// showPermissionDialog gives both buttons this listener, so Cancel
							// lands here and drops the pending request.
							default: {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelPermissionRequestListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						requestPermissionListener,
						cancelPermissionRequestListener);
				return;
			}
			// No rationale needed: ask directly, and the pending pair stays set until the result
			// arrives.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Already granted: request code 1 sets a ringtone, 2 a notification sound and 3 an alarm
		// sound.
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
				startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
				startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
				startSetRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist no older than maxAge;
	 * PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.GalreNia.Audio628225.PlaylistManager.action.LOAD", null, this, Audio628225_PlaylistManager.class);
		loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628225_playlist.json");
		loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Fills the dialog texts for a live stream: with a result other than LoadResult.empty()
	 * (compared by reference), title "Radio" and song "Hit" give "Radio", two line breaks, then
	 * "Hit", plus a status line and listener and bitrate lines. Artist, album and year are
	 * emptied, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult result) {
		String shoutcast;
		if ((result != null) && (result != LoadResult.empty())) {
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// A status of 0 selects the offline text; any other value selects online.
			shoutcast = getString(result.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) +
					EOL + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + EOL +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + EOL +
					getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + EOL +
					getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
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
	 * Clears the lookup state right away, then posts the dialog swap to the handler so removing
	 * the progress dialog and showing the info dialog happen on the handler's thread after the
	 * caller returns.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		gettingTrackInfoFor = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, result);
					// A fresh result opens at the top rather than at a scroll position saved for
					// an earlier track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	// The track-info listener, callback and blank runnable reach this screen's members through these.
	static void showLoadedTrackInfo(Audio628225 activity, AudioItem item, LoadResult result) { activity.showTrackInfo(item, result); }
	static void clearTrackInfoTask(Audio628225 activity) { activity.trackInfoTask = null; }
	static void clearTrackInfoItem(Audio628225 activity) { activity.gettingTrackInfoFor = null; }
	static void resetTrackInfoScroll(Audio628225 activity) { activity.trackInfoScrollY = 0; }

	/**
	 * SEQUENTIAL shows the shuffle icon in the dimmer accent color, SHUFFLE in the active color;
	 * any other mode resets the icon and accent color and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's copy, shuffling each that needs it,
	 * then updates the icon, saves the mode name in preferences and shows the toast if one is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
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
			//Don't shuffle the service playlist twice if it is our own playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				// commit writes the preference synchronously, so getSavedShuffleMode sees the new
				// mode at once.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active color; the color filter set at the end is what
	 * stays.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service, then on the local playlist, then updates the icon, saves the
	 * mode name and shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument;
	 * dismissing with back or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String rationale,
								   DialogInterface.OnClickListener permissionDialogClickListener,
								   DialogInterface.OnCancelListener permissionCancelledListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale).setPositiveButton(android.R.string.ok, permissionDialogClickListener)
				.setNegativeButton(android.R.string.cancel, permissionDialogClickListener).setOnCancelListener(permissionCancelledListener)
				.create().show();
	}

	/**
	 * The pause button shows only when playback is running and the service is on this screen's
	 * playlist; otherwise play shows. Views are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the service exists, the key is non-empty and the file at the service's path
	 * for that key exists; CacheSyncTask calls it off the main thread.
	 */
	private boolean isCachedFileAvailable(AudioCacheService service, String key) {
		return (service != null) && (key != null) && (key.length() > 0) && new File(service.getPath(key)).exists();
	}

	/**
	 * False for a null url or for the location stored in lastBadHtml, so neither is fetched again.
	 */
	private boolean hasChangedHtml(String url) {
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * Saves the pending request, then explains why write-settings access is needed; OK opens the
	 * system screen for this package and onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = track;
		DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own entry in the write-settings screen.
						permissionIntent.setData(Uri.parse("package:com.GalreNia"));
						startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelPermissionRequestListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				requestPermissionListener,
				cancelPermissionRequestListener);
	}

	//Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service playlist, the new list is handed over directly. Example: the service
		// is on index 4 of a matching list; if newPlaylist's item 4 is not the current item, it is
		// looked up by item and then by uri, found at 6, and newPlaylist's index becomes 6.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// The index transfer is skipped when the service list equals this screen's current
				// playlist field.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist in the service is left alone rather than replaced.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept only if newPlaylist's item at that index is the
					// service's current item. Otherwise the current item is searched for in
					// newPlaylist, first as an item and then by its location.
					int playablePosition = servicePlaylist.getCurrentIndex();
					if ((playablePosition == -1) || (!AudioItem.areSame(newPlaylist.getItem(playablePosition), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playablePosition = newPlaylist.indexOf(item);
							if (playablePosition == -1) {
								playablePosition = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							playablePosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(playablePosition)) {
						newPlaylist.setCurrentIndex(playablePosition);
					}
				}
				// Copies the player state so the new list's rows reflect what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Ignores null or empty text; the single Toast is made once with empty text and reused.
	 */
	private void showToast(String s) {
		if ((s != null) && (s.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * NO_ID derives the active color as the contrast of the toolbar theme color; if that theme is
	 * missing the previous active color stays. The accent is the toolbar color blended with the
	 * active color, or the active color alone when there is no theme.
	 */
	private void applyThemeColors(int palette) {
		if (palette == View.NO_ID) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				palette = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
				activeColor = palette;
			}
		}
		else {
			activeColor = palette;
		}
		accentColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, themeResId), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusTextView = (TextView) findViewById(R.id.track_title);
		if (statusTextView != null) {
			statusTextView.setTextColor(activeColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and phone support for the ringtone type; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int trackNum, int types) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackNum)) {
					selectedItem = playlist.getItem(trackNum);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(types)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && (types == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", selectedItem);
					setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", types);
					startService(setRingtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(types)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Marks the row current, fetches the item through the adapter, hands this playlist to the
	 * service and starts the PLAY action with the index; a row the adapter cannot return does
	 * nothing.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Starting the service as well as binding it keeps playback going after this screen
			// unbinds in onStop.
			Intent startPlaybackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startPlaybackIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", position);
			startService(startPlaybackIntent);
			// Clearing the cached title view makes refreshPlaybackUi look it up again and rewrite
			// the title from the service.
			trackTitleView = null;
			// If no connection exists yet, bind now; onServiceConnected then refreshes the UI
			// instead of this method.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startPlaybackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private static String getAnalyticsEventName() {
		return TYPE.toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int types) {
		int resId;
		switch (types) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + types);
		}
		return getString(resId);
	}

	/**
	 * statusText is stored even when the view is missing, so saved state and the no-track
	 * comparisons still see the latest title.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the effective modes, then asks it to
	 * expand the four resource arrays and save the result to the JSON file; the answer is
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. The id ends up as this class's name.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.GalreNia.Audio628225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628225_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio628225/playlist_9";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.id = getClass().getName();
		Audio628225_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628225_track_files);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628225_track_titles);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628225_track_descriptions);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628225_track_types);
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628225_playlist.json");
		expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the playlist, then scrolls to the
	 * saved row before any auto-play or resume request is handled.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628225));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.matches(audioService.getPlaylist());
				// A service that is stopped, or paused on a different list, gets the new track. A
				// service paused on this same list is not interrupted. autoPlayTrack is consumed
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With neither auto-play nor resume pending, nothing else is done and resumeOnLoad
				// is left as it is.
				if (!resumeOnLoad) {
					return;
				}
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
			}
			// Cleared only on a pass that had both a playlist and a service, so a request made
			// before binding waits for the connection.
			resumeOnLoad = false;
		}
	}

	/**
	 * A fixed, app-private preferences file for the shuffle and repeat modes, separate from the
	 * activity preferences that hold the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode wins; getSavedRepeatMode returns null only when the preferences are null, and
	 * only then are the playlist, the service and finally OFF consulted.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same order as the repeat mode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		// An unset key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
		// throw.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the "listIndex" row in the activity preferences, or row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int selectedPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectedPosition);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (none fully visible) stored as 0, and also writes
	 * the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int selectedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectedPosition == -1) {
				selectedPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", selectedPosition);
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
	 * Zeroes the seek bar and shows "0:00", finding the bar first if needed.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when both objects exist and the service's playlist matches this screen's; most UI
	 * updates and the service receiver depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs the user's grant; below that it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A device counts as having phone service unless the TelephonyManager reports PHONE_TYPE_NONE;
	 * a missing manager also counts as yes.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows progress; without the item yet,
	 * progressRunning is kept so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else {
			//Start once the menu item exists
			progressRunning = true;
		}
	}

	/**
	 * Collapses the refresh item if present and clears the pending flag either way.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Rebuilds the playback area from the service: with the service on this playlist the seek bar
	 * is enabled and synced; otherwise it shows the disabled "no track" state and redraws the
	 * list.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when its view was just dropped, nothing is
					// known, or it shows the no-track text, so text set by broadcasts is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String posText;
					if (pos != -1) {
						seekBar.setProgress(pos);
						posText = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTimeText(posText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the one-second progress loop while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Drags seek the service only while it plays this playlist, but the time text
				// follows the thumb in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Not on this playlist: controls are reset and blinking stops, and the list is redrawn
			// so rows lose their playing marks.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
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

	/**
	 * The manager takes the playlist through a static setter before the SAVE request, which writes
	 * it to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.GalreNia.Audio628225.PlaylistManager.action.SAVE", null, this, Audio628225_PlaylistManager.class);
		saveIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628225_playlist.json");
		Audio628225_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}

	/**
	 * Skipped until the time view has been found, so a blink started before that is not stopped
	 * here.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action and the item id carries the row position;
	 * onContextItemSelected reads both back. Groups 6, 1, 2, 3 and 4 are info, ringtone,
	 * notification, alarm and share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a device with phone service.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The cache entries are offered for a track the cache service can download.
			if (item != null && item.isDownloadable() && cacheService != null) {
				cacheService.addMenuEntries(menu, position, item.uri);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio628225_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return TYPE;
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

	/**
	 * After the write-settings screen, a granted permission moves a pending request on to the
	 * storage permission step; a refusal drops the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingRingtoneType != -1)) {
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts its current index, or 0 without a
	 * playlist. Previous and next go to the service while it plays this playlist; otherwise they
	 * only move the local index and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						Intent startPlaybackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						startPlaybackIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						startPlaybackIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
						startService(startPlaybackIntent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
					break;
				}
				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
					break;
				}
				case R.id.indicator_shuffle: {
					// Toggles between sequential and shuffle based on the effective mode.
					if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
					// for each.
					Playlist.RepeatMode mode = getEffectiveRepeatMode();
					switch (mode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position; -1 goes to the superclass. Each handled group returns true,
	 * and unknown groups also go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int track = menuItem.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int group = menuItem.getGroupId();
		switch (group) {
			// Stores the item and shows the progress dialog; onPrepareDialog starts the lookup for
			// it.
			case 6: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null) {
						gettingTrackInfoFor = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Write-settings access is checked first, then storage permission, and each step may
			// stop at a dialog while the pending pair remembers the request.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, track);
					}
					else {
						requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, track);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, track);
					}
					else {
						requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, track);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, track);
					}
					else {
						requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, track);
					}
				}
				break;
			}
			// Shares the row's listening text as plain text, falling back to the app name when the
			// text is empty.
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(track);
						if (selectedItem != null) {
							String listenText = buildListeningText(selectedItem);
							if (listenText.length() == 0) {
								listenText = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentity));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11: {
				//Download the track and start playback once it is cached
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so it is
						// a separate PendingIntent instead of replacing an earlier one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent startPlaybackIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
						startPlaybackIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", track);
						startPlaybackIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							startPlaybackIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						startPlaybackIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628225_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							startPlaybackIntent.putExtra("com.GalreNia.extra.TITLE", title);
						}
						// The play request carries a PendingIntent that reloads the playlist file,
						// so the service can rebuild the list if needed when the callback fires.
						Intent loadIntent = Audio628225_PlaylistManager.createLoadIntent(this, "Audio628225_playlist.json");
						startPlaybackIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent callback = PendingIntent.getService(this, requestCode, startPlaybackIntent, 0);
						if (callback != null) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action starts it with the URI, auto-play on and the play callback.
							if (cacheService != null) {
								cacheService.startDownload(selectedItem.uri, false, true, callback);
							}
							else {
								Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", callback);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Downloads without playing, by direct call when bound or through the DOWNLOAD action
			// with auto-play off.
			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							cacheService.download(selectedItem.uri);
						}
					}
				}
				break;
			}
			// Cancel needs a bound cache service; without one the selection does nothing.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrackAt(track);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pauses only when the row is the current track of the service's playlist, clearing
			// start position and auto-play first.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Stops under the same rule as the pause entry.
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				//Start over from the beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// The current track is sought to 0 in the player; for any track the cache's
					// saved progress for its uri is reset to 0, and the list is redrawn if
					// anything changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(track), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(track), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, directly when bound or through the DELETE action.
			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.GalreNia.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
						else {
							cacheService.deleteCached(selectedItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Setup order: controls inflated and wired, list set up, saved dialog state restored,
	 * auto-play read, then the playlist loaded or built, volume stream, ad, rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628225_activity_title);

		// The controls come from a ViewStub, so it is inflated before the buttons are looked up.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIdentity == -1) {
			appIdentity = AppInfo.getAppNameId(this);
		}

		boolean trackInfoActive;
		// A lookup in progress counts as active track info even if the dialog itself was not
		// showing.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoFor = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoFor != null) {
				trackInfoActive = true;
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
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoActive = false;
		}
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// -1 means the launch asked for no auto-play.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		resumeOnLoad = false;

		// If the manager is idle, an expandable playlist is loaded, accepting up to the stale age,
		// or 0 when track info was active; otherwise the playlist is built now and shown.
		if (!Audio628225_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio628225_track_types,
					R.array.Audio628225_track_files
			);
			if (playlistExpandable) {
				needsRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? STALE_PLAYLIST_MILLISECS : 0L);
			}
			else {
				// Non-expandable lists are built in place from the four resource arrays with the
				// effective modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio628225/playlist_9";
				Playlist.PlaylistExpander sourcedExpander = expander.fromResources(
						this,
						R.array.Audio628225_track_files,
						R.array.Audio628225_track_titles,
						R.array.Audio628225_track_descriptions,
						R.array.Audio628225_track_types
				);
				sourcedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				sourcedExpander.shuffleMode = getEffectiveShuffleMode();
				sourcedExpander.repeatMode = getEffectiveRepeatMode();
				sourcedExpander.id = getClass().getName();
				playlist = sourcedExpander.build();

				refreshAdapter();
			}
		}
		else {
			// While the manager is busy, a fresh launch only works out expandability, since a
			// recreated screen restored it from the bundle; a running expansion shows the refresh
			// animation.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio628225_track_types,
						R.array.Audio628225_track_files
				);
			}
			if (Audio628225_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// NO_ID makes applyThemeColors derive colors from the theme until onToolbarSwatchReady
		// supplies a title color.
		applyThemeColors(View.NO_ID);
	}

	/**
	 * Under the Activity dialog API a dialog is built once per id and reused until removeDialog,
	 * while onPrepareDialog runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and ScrollView.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops a running lookup and removes the dialog so the next
				// request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoFor = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Shows share as an action with its icon when allowed; the refresh item is kept only when
	 * needsRefresh, and a pending refresh animation starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed) {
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
			if (progressRunning) {
				startRefreshAnimation();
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
		// A running lookup is cancelled so it cannot show a dialog on a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoFor = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the scroll position before asking the manager to expand the playlist again.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String listeningText = "";
				// Uses the service's now-playing text unless it is the no-track text, then appends
				// the current item's uri when it is remote; otherwise the local current item's
				// text is used.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track)))) {
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}

				// The app name is the last fallback.
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentity));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(share);

				handled = true;
				break;
			}
			// handled stays false for the shuffle items, so the superclass also receives them.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();
		// The visible row is saved whenever the screen leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For the info dialog each section is shown only when its text is non-empty; for the progress
	 * dialog the lookup for gettingTrackInfoFor is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the no-title text.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							//Restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams use the HTML lookup, asset items read metadata from the asset file, and
			// other items use the stream lookup; every task reports back through a listener built
			// for this screen.
			final AudioItem item = gettingTrackInfoFor;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A location whose last lookup failed is not fetched again. Empty info
					// is shown instead.
					if (hasChangedHtml(item.uri)) {
						gettingTrackInfoFor = item;
						HtmlTrackInfoTask shoutcastTask = new HtmlTrackInfoTask(new Audio628225TrackLoadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, LoadResult.empty());
					return;
				}
				gettingTrackInfoFor = item;
				Audio628225TrackInfoCallback listener = new Audio628225TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					trackInfoTask = assetTask;
					try {
						String location = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder is prefixed: folder "audio" and uri "a.mp3"
						// open "audio/a.mp3".
						String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + location : location;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened the task is dropped and a blank info
						// dialog is posted instead.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoFor = null;
						if (handler != null) {
							handler.post(new Audio628225BlankTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to look up, the progress dialog is removed with a toast in a posted task so the
			// removal runs after showDialog has finished.
			if (handler != null) {
				handler.post(new Audio628225TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the effective modes each time the
	 * menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem actionItem = menu.findItem(R.id.shuffle_mode);
		if (actionItem != null) {
			SubMenu sm = actionItem.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				actionItem = sm.findItem(id);
				if (actionItem != null) {
					actionItem.setChecked(true);
				}
			}
		}
		actionItem = menu.findItem(R.id.repeat_mode);
		if (actionItem != null) {
			SubMenu sm = actionItem.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				actionItem = sm.findItem(id);
				if (actionItem != null) {
					actionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the row saved in pendingRingtoneType before the prompt, and clears the pending pair
	 * after any result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list, a manager that reports EXPANDED is asked to expand again, and
		// one that reports SAVED reloads the file within the stale age.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio628225_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(STALE_PLAYLIST_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause sets it
		// back to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoFor != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoFor);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio service unless bound or pending, binds the cache
	 * service, registers the three receivers once each, then refreshes the playback area.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		if (!(serviceBound || bindRequested)) {
			bindRequested = true;
			Intent startServiceIntent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// The bindService result is stored, so a failed bind is tried again on the next
			// onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.GalreNia.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.GalreNia.Audio628225.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.GalreNia.Audio628225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.GalreNia.Audio628225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.GalreNia.Audio628225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.GalreNia.Audio628225.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services, unregisters the receivers and drops cached views so onStart can
	 * redo it all.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio628225_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			// Unbinding also covers a bind that was requested but not yet connected, since
			// bindService already registered the connection.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		// NO_ID means no toolbar color; the title color is still passed on to recolor the
		// controls.
		if (toolbarColor != View.NO_ID) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.GalreNia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Loaded: adopt the manager's playlist with the effective modes, sync the service, redraw,
	 * save and refresh. Not loaded: expand. Expanded: adopt without saving and stop the animation.
	 * Error: stop the animation for an ERROR_EXPANDING status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GalreNia.Audio628225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: false without a service or when the
				// service holds a different list, true when it holds none or a matching one.
				boolean samePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// The manager hands the result over through a static getter; a null leaves the
				// current playlist in place.
				Playlist loadedPlaylist = Audio628225_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					// When the service was on the same list, it gets the new object even if
					// syncServicePlaylist left it alone.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.GalreNia.Audio628225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.GalreNia.Audio628225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio628225_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// SAVED needs no action here; only ERROR is examined.
			if (!"com.GalreNia.Audio628225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.GalreNia.Audio628225.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status text is not a PlaylistStatus name.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch (state) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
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

	/**
	 * Every event is ignored unless the service is playing this screen's playlist, so another
	 * screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.GalreNia.extra.STATE");
				intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
				// Preparing shows the title and pause button at position 0; Stopped resets and
				// clears the title; Playing resyncs everything; Paused shows play and starts
				// blinking.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared only when it is not already the no-track text.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// The list is redrawn after every state change so the rows show the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Moves the seek bar and time text to the reported position, or 0 when the extra is
			// missing.
			if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0)) {
					//Clear stale now-playing text once playback has stopped
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				else {
					// Missing or empty text shows the no-track text.
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.GalreNia.broadcast.TRACK_CHANGED".equals(action)
					&& "com.GalreNia.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	//Updates the cache state of every playlist item from the cache service and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio628225 activity;

		/**
		 * Reconciles each row's cache entry with storage and the player off the main thread,
		 * stopping early if cancelled. The result says whether anything changed, so onPostExecute
		 * redraws at most once.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && cache != null) {
				// The two policy answers are read once per run and decide whether cached files
				// count as readable and queued downloads may start.
				boolean storageReadable = NetworkPolicy.isCacheAllowed();
				boolean storageWritable = NetworkPolicy.isDownloadAllowed();
				if (player != null) {
					boolean isCurrentPlaylist = currentPlaylist.matches(player.getPlaylist());
					// On another playlist the current item is AudioItem.empty(), so no row is
					// treated as the one playing.
					AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String location = item.uri;
							boolean isCurrentItem = AudioItem.areSame(item, currentItem);
							if (cache.hasItem(location)) {
								CacheItem cacheItem = cache.getItem(location);
								if (cacheItem.available) {
									// An entry marked available loses that mark when caching is
									// not allowed or its file is gone.
									if (!(storageReadable && activity.isCachedFileAvailable(cache, cacheItem.fileName))) {
										cache.setAvailable(location, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry becomes available again when its file
									// exists and may be read; otherwise its state drops to NONE.
									if (storageReadable && activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
										cache.setAvailable(location, true);
									}
									else {
										cache.setState(location, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded when downloads are allowed and the
								// item is downloadable and not a live stream.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									// An entry still marked playing or streaming that is not the
									// service's current item is set to STOPPED.
									cache.setState(location, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused; in any other state its
							// entry is left unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState playbackState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										playbackState = CacheItem.CacheState.STREAMING;
									}
									else {
										playbackState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!player.isPaused()) {
										continue;
									}
									playbackState = CacheItem.CacheState.PAUSED;
								}
								cache.setState(location, playbackState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a player only availability is reconciled, by the same rules as
					// above.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String location = item.uri;
							if (cache.hasItem(location)) {
								CacheItem cacheItem = cache.getItem(location);
								if (cacheItem.available) {
									if (storageReadable && activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
										continue;
									}
									cache.setAvailable(location, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
										cache.setAvailable(location, true);
									}
									else {
										cache.setState(location, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (currentPlaylist != null) {
				AudioCacheService service = cache;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the list once when the run changed anything and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
