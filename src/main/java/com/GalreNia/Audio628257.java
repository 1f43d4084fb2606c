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
import android.media.MediaMetadataRetriever;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click, row-click and row-context-menu listener, so the music-control
 * buttons and every PlaylistAdapter row call back into onClick, onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio628257 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * The groups from here down are never added by onCreateItemContextMenu itself;
	 * onContextItemSelected still dispatches on them by group id and reads the track index from
	 * the item id, the same way as for the groups above.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_START_DOWNLOADING = 12;
	private static final int MENU_STOP_DOWNLOADING = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_PLAY_ITEM = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_DELETE_FILE = 19;

	// Permission request codes
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Activity-result code for the system write-settings screen, matched in onActivityResult to
	 * resume the stored ringtone request; the codes 1 to 3 above go through
	 * onRequestPermissionsResult instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean audioReady = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Taken from bindService's return value in onStart and set again when the cache connection
	 * arrives; onStop unbinds the cache only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is started each time the cache service connects, and onStop cancels it so the
	 * background pass stops between items once the screen is hidden.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoDescription hold the track-info dialog's content outside
	 * the dialog, and onSaveInstanceState saves them, so onPrepareDialog can refill the dialog
	 * after the activity is recreated, for example by rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is pending; onSaveInstanceState keeps it, and onCreate
	 * treats a restored value as the info dialog having been open.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The lookup in progress; the progress dialog's cancel listener and onDestroy both cancel it
	 * and set it to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a value written on one thread is visible to others; isNewHtml compares
	 * a live-stream uri with it to decide whether an HTML lookup is needed, and it is saved and
	 * restored with the instance state.
	 */
	volatile String lastHtml;

	// The steps the track-info helpers take: the finished lookup is dropped, the dialog opens at its
	// top, and it is built anew.
	static void clearTrackInfoTask(Audio628257 activity) { activity.trackInfoTask = null; activity.pendingTrackInfoItem = null; }
	static void resetTrackInfoScroll(Audio628257 activity) { activity.trackInfoScrollY = 0; }
	/**
	 * removeDialog drops the cached Dialog, so the next showDialog(DIALOG_TRACK_INFO) goes through
	 * onCreateDialog again and inflates a fresh trackInfoView.
	 */
	static void resetTrackInfoDialog(Audio628257 activity) { activity.removeDialog(DIALOG_TRACK_INFO); }

	/**
	 * True when the track resources must be expanded by the playlist manager; it decides whether
	 * onCreate, onRestart and onStop load, reload and save the playlist through the manager
	 * service or build it straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start the first track once both the playlist and the service are present;
	 * whichever of refreshList or the service connection sees both first uses it up and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation should be running while refreshItem does not exist yet;
	 * onCreateOptionsMenu starts it once the menu is built, and it is kept across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh action stays in the options menu; it is set only for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track-info dialog should be visible; onPrepareDialog fills the dialog only
	 * when it is set, and the dialog's OK button and cancel handler clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi trackLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate stores AppInfo.getAppNameId; the share actions pass it to
	 * AppInfo.getAppName for their fallback text.
	 */
	int defaultTheme = -1;
	/**
	 * -1 in both fields means no ringtone request is pending. The permission and Settings
	 * callbacks receive no track index, so the type and index are kept here across the round trip.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so repeated mode changes replace its
	 * text instead of queueing a new toast each time.
	 */
	private Toast toast = null;
	/**
	 * applyThemeColors overwrites both colours; until it runs they keep this starting value.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only once the
	 * connection arrives; onStart checks both so a second bind is not sent while the first is
	 * pending, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on every blinker tick to alternate the current-time view between visible and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built on the thread that creates the activity, which is the main thread, so runnables posted
	 * to it by the track-info lookups run where views can be touched.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when none was given; it
	 * is played once both the service and the playlist exist and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when AudioService binds: it adopts the service's playlist when that matches the
	 * activity's, gives an empty service the activity's playlist, then carries out any pending
	 * auto-play and refreshes the mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; every later step in this callback
			// checks audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Called before the playlist is reconciled, so the controls reflect the service's
			// state at the moment of connection.
			updateSeekBar();
			if ((null != audioService) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTitleBlink();
			}

			if ((null != playlist) && (null != audioService)) {
				final Playlist serviceList = audioService.getPlaylist();
				if ((null != serviceList) && (serviceList.size() != 0)) {
					// When the lists match, the activity switches to the service's object so both
					// share one current index and player state, and the adapter is pointed at it
					// too. A non-empty service list that does not match is left untouched, and the
					// activity keeps its own list.
					if (playlist.matches(serviceList)) {
						// Service has same playlist loaded. Use it.
						playlist = serviceList;
						// Resetting startPosition to 0 and turning auto-play off leaves playback
						// to the explicit play intent that playTrackAt sends below.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Service has no playlist. Set the activity playlist in the service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					// Auto-play from the launching intent only interrupts the service when it is
					// stopped, or paused on another playlist; if it is playing, or paused on this
					// same list, the request is dropped and the index still cleared.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// A pending request with no specific track starts from index 0, without the
					// stopped-or-paused check used for autoPlayTrack above.
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared: audioService keeps its last reference and
			// bindRequested stays set, so onStart will not bind again until onStop has reset both
			// flags.
			serviceBound = false;
		}
	};

	// Service used for downloading and caching audio files.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// On binding, the cache service is given its data file name and asked to
			// mergeAndDelete the screen-specific file, and then a CacheSyncTask is started to
			// check the cache entries against the playlist.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio628257_cache.dat");
			// Each connection replaces the task reference, so onStop cancels only the most recent
			// task; the activity field must be set before execute because doInBackground reads
			// through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio628257.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackLoader = null;
		}
	};

	/**
	 * Blinks the current time while paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Nothing happens until currentTimeView has been looked up; stopTitleBlink forces the
			// view back to visible so a stop never leaves it hidden.
			if (null != currentTimeView) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms while the service reports
	 * playing, so the first pause or stop ends the loop and updateSeekBar has to start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (null != audioService) {
				if (null != seekBar) {
					final int pos = audioService.getCurrentPosition();
					// A position of -1 shows as "0:00"; the raw -1 is still passed to setProgress,
					// which the SeekBar clamps to its minimum.
					if (-1 != pos) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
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
	 * Builds share text as "title (artist, album, year)" from whichever parts are non-empty, adds
	 * the uri for remote items, and falls back to the bare uri when there is no title. Example:
	 * title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". The result is
	 * always wrapped in R.string.listening_to, even when the description is empty.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (null != item) {
			String title = item.title;
			if ((null != title) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((null != artist) && (artist.length() > 0));
				boolean haveAlbum = ((null != album) && (album.length() > 0));
				boolean haveYear = ((null != year) && (year.length() > 0));
				if (haveArtist || haveAlbum || haveYear) {
					String text = title + " (";
					if (haveArtist) {
						text = text + artist;
						if (haveAlbum) {
							text = text + ", " + album;
						}
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveAlbum) {
						text = text + album;
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveYear) {
						text = text + year;
					}
					title = text + ")";
				}
				// For a remote item the uri follows the title after a single space; with no title
				// the branch above has already used the uri alone.
				if (item.isRemote()) {
					description = ((title.length() > 0) ? title + " " : title) + item.uri;
				} else {
					description = title;
				}
			} else {
				if ((null != item.uri) && (item.uri.length() > 0)) {
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Requests permission to save the ringtone file (for API 23+).
	 * @param requestCode	Permission request code of the ringtone type
	 * @param trackIndex	Index of the track in the playlist
	 */
	private void saveRingtoneWithPermission(final int requestCode, final int trackIndex) {
		// Store pending request parameters. We need to do this because onRequestPermissionsResult() can't handle additional parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// On every refusal path the pending fields are cleared; when a permission request is
		// actually sent they stay set, because onRequestPermissionsResult needs the track index
		// from them.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// WRITE_EXTERNAL_STORAGE permission not granted. Request it from the user.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user (asynchronously).
				final String requestString = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// No. Clear pending request parameters.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode, which holds the same ringtone type the
								// rationale dialog was opened for, so the result arrives under
								// that type's code.
								ActivityCompat.requestPermissions(Audio628257.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				};

				// Dismissing the rationale without a button, for example with the back key, clears
				// the request just like the negative button.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(requestString, listener, cancelListener);
				return;
			}
			// No explanation needed, request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission is granted.
		switch (requestCode) {
			// The permission is already held, so the sound is set at once and the pending fields
			// are reset after the switch, since no callback will follow.
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds; onCreate passes 86400000 (one day) or 0, and onRestart passes one day. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.GalreNia.Audio628257.PlaylistManager.action.LOAD", null, this, Audio628257_PlaylistManager.class);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628257_playlist.json");
		intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the task state at once, then posts the dialog work to handler so the views are
	 * changed on the main thread whichever thread the lookup finished on.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so its cached instance
					// is thrown away and the next lookup creates a new one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					final String shoutcast;
					// A real result puts the song title under the item title and builds a status
					// block of online state, current and unique listeners, peak and maximum
					// listeners, and bitrate, one per line; an empty result shows only the item
					// title with no status block.
					if ((null != result) && (result != LoadResult.empty())) {
						String eol = System.getProperty("line.separator");
						String description = result.getSongTitle();
						if (description.length() > 0) {
							trackInfoTitle = item.title + eol + eol + description;
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder builder = new StringBuilder().
								append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).
								append(eol).
								append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).
								append(eol).
								append(getString(R.string.metadata_peak_listeners, result.peakListeners)).
								append(eol).
								append(getString(R.string.metadata_max_listeners, result.maxListeners)).
								append(eol).
								append(getString(R.string.metadata_bitrate, result.bitrate));
						shoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows for every result that passes through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Each new result opens the dialog scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with primaryColor and keeps its current drawable; SEQUENTIAL and any
	 * other mode set the shuffle drawable with accentColor, so the stronger tint marks the active
	 * mode.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != imageButton) {
			int colorIndex;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorIndex = accentColor;
					break;

				case SHUFFLE:
					colorIndex = primaryColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(colorIndex, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity playlist and to the service's playlist, then updates the
	 * icon, saves the mode under PLAYLIST_MODE and shows the message if it is non-empty; the
	 * options-menu callers pass null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist serviceList = (null != audioService) ? audioService.getPlaylist() : null;
		if (null != serviceList) {
			serviceList.shuffleMode = mode;
			// The service copy is reshuffled only when its order differs from the activity's, or
			// when there is no activity playlist to compare with.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((null != playlist) ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(mode);

		final SharedPreferences sharedPrefs = getPrefs();
		if (null != sharedPrefs) {
			final SharedPreferences.Editor prefs = sharedPrefs.edit();
			if (null != prefs) {
				prefs.putString("PLAYLIST_MODE", mode.name());
				prefs.commit();
			}
		}

		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat drawable with accentColor; ONE_TRACK switches to the repeat-one
	 * drawable and ALL_TRACKS keeps the plain one, both with primaryColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageButton) {
			int color;
			switch (mode) {
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;

				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat is pushed to the service through its setRepeatMode call rather than
	 * by editing its playlist; the mode is then stored on the activity playlist and saved under
	 * REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences sharedPrefs = getPrefs();
		if (null != sharedPrefs) {
			final SharedPreferences.Editor prefs = sharedPrefs.edit();
			if (null != prefs) {
				prefs.putString("REPEAT_MODE", mode.name());
				prefs.commit();
			}
		}
		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener that branches on which button was pressed; cancelListener
	 * covers dismissal without a button.
	 */
	private void showPermissionDialog(final String requestString, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// Show permission request.
		new AlertDialog.Builder(this).setMessage(requestString).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of the two buttons: pause only when playing is true and the service holds
	 * this screen's playlist, so playback of another playlist leaves the play button showing. Both
	 * buttons are looked up once and then cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playlistIsPlaying = playing && isCurrentPlaylistPlaying();

		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (playlistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (playlistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a cache, a non-empty path and an existing file at cache.getPath(path);
	 * CacheSyncTask calls it on its background thread.
	 */
	private boolean cachedFileExists(final AudioCacheService cache, String path) {
		return (null != cache) && (null != path) && (path.length() > 0) && new File(cache.getPath(path)).exists();
	}

	/**
	 * True for any non-null uri that differs from lastHtml; while lastHtml is null, every non-null
	 * uri counts as new.
	 */
	private boolean isNewHtml(String uri) {
		return ((null != uri) && (! uri.equals(lastHtml)));
	}

	/**
	 * Requests WRITE_SETTINGS permission (for API 23+).
	 * @param requestCode	Permission request code of the ringtone type
	 * @param trackIndex	Index of the track in the playlist
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Store pending request parameters. They are used again when returning from Settings.
		pendingRequestCode = requestCode;
		// Kept for onActivityResult, which retries the request after the user returns from the
		// Settings screen.
		pendingTrackIndex = trackIndex;

		final String requestString = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// No. Clear pending request parameters.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;

					case DialogInterface.BUTTON_POSITIVE:
						// Launch Settings
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The answer comes back to onActivityResult under REQUEST_WRITE_SETTINGS,
						// which checks canWriteSettings again rather than reading the result code.
						intent.setData(Uri.parse("package:com.GalreNia"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(requestString, listener, cancelListener);
	}

	/**
	 * Brings the service playlist in line with a newly loaded playlist and hands the playlist to the service.
	 */
	private void mergeServicePlaylist(final Playlist newPlaylist) {
		// Both callers have already assigned newPlaylist to playlist, so the isEqualTo check
		// compares the service's list with the new one. For a matching but unequal service list,
		// the new list's current index is moved to the item the service is playing: first by the
		// service's index, then by item, then by uri. Example: the service plays X at index 3 but
		// the new list has X at 5, so 5 becomes current. A service list that matches neither
		// returns early and keeps the service's list.
		if ((null != audioService) && (null != newPlaylist)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when the new list holds the service's
					// current item at that same position.
					if ((-1 == position) || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
						// Reset the position because list updated. Match by item, then by uri.
						final AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							position = newPlaylist.indexOf(currentItem);
							if (-1 == position) {
								position = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// A position that isValidIndex rejects, such as -1 from a failed search,
					// leaves the new list's own index unchanged.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new list takes over the service's playback state, which saveListPosition
				// later stores as "playerState".
				newPlaylist.playerState = audioService.getState();
			}
			// Reached with or without a service playlist; only a null service or null new list
			// skips the hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages show nothing; the shared toast is created once with a short duration
	 * and only its text changes afterwards.
	 */
	private void showToast(final String message) {
		if ((null != message) && (message.length() > 0)) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Apply colors to play, pause, title, current time, and total time
	private void applyThemeColors(int initialColor) {
		// -1 means the primary colour is derived as the contrast colour of the toolbar theme; if
		// that theme attribute is missing, primaryColor keeps its previous value. Play, pause,
		// previous, next, the title and both times get primaryColor, and the shuffle and repeat
		// indicators get accentColor.
		if (-1 == initialColor) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (0 != theme) {
				initialColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
				primaryColor = initialColor;
			}
		} else {
			primaryColor = initialColor;
		}

		// accentColor is the toolbar colour blended with primaryColor, or equal to primaryColor
		// when the toolbar theme cannot be resolved.
		accentColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != theme) {
			accentColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, theme), primaryColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for TYPE_RINGTONE, the device has telephony; the first
	 * failed check shows a long toast and stops. Only then does SetRingtoneService receive the
	 * item, the playlist folder and the type, and its outcome comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int trackIndex, final int type) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (null != item) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets the total duration text.
	 * @param timeText	String containing duration in HH:MM:SS format
	 */
	private void setTotalTimeText(String timeText) {
		if (null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Plays the track at index.
	 * @param index
	 */
	private void playTrackAt(int index) {
		// The playlist index moves even when no item or service follows, so previous and next keep
		// working from the chosen row.
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so a missing adapter or an index outside it stops here
		// without sending anything to the service.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (null != adapter) ? adapter.getItem(index) : null;
		if ((null != item) && (null != audioService)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes updateSeekBar's null check rewrite the title from the
			// service's now-playing text for the new track.
			titleView = null;

			// The play intent doubles as the bind intent; bindRequested stops onStart from binding
			// a second time, and the connection callback refreshes the UI when it arrives.
			if (! serviceBound) {
				// Bind service so that immediate broadcasts are received.
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Reconnect the UI immediately
			updateSeekBar();
		}
	}

	/**
	 * Sets the current position text.
	 * @param timeText	String containing position in HH:MM:SS format
	 */
	private void setCurrentTimeText(String timeText) {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Yields "audio_event" from the "Audio" type name.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		final int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameId);
	}

	/**
	 * statusText is updated even when the view cannot be found; it is the value compared with
	 * R.string.no_track by the stop and now-playing handlers, and onSaveInstanceState keeps it.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (null == titleView) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(title);
		}
	}

	/**
	 * Registers a freshly built playlist carrying this screen's id, the current modes and the
	 * owner class with the manager, then asks the manager service to expand the track resource
	 * arrays and save the result to the JSON file. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR, and PlaylistManagerReceiver stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.GalreNia.Audio628257.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628257_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio628257/playlist_26";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio628257_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628257_track_files);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628257_track_titles);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628257_track_descriptions);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628257_track_types);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628257_playlist.json");
		intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls back
	 * to the saved top row.
	 */
	private void refreshList() {
		if (null == recyclerView) {
			return;
		}

		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628257));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != playlistAdapter) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// With both a playlist and a service, any auto-play request is used up under the same rule
		// as the service connection: play only if the service is stopped, or paused on another
		// list.
		if ((null != playlist) && (null != audioService)) {
			if (autoPlayTrack >= 0) {
				final boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				final boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One named preferences file that any activity opening the same name shares, unlike
	 * getPreferences in saveListPosition, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.GalreNia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of sources: saved preference, activity playlist, service, then OFF.
	 * readSavedRepeatMode supplies OFF itself when nothing is stored and returns null only when
	 * getPrefs gives null, so the later sources are used only then.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();

		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, activity playlist, service, then SEQUENTIAL,
	 * with the later sources used only when getPrefs gives null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();

		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * valueOf needs the stored text to be an exact constant name, which setRepeatMode writes with
	 * mode.name().
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		return (null != prefs) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		return (null != prefs) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int topIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's player state and current index; it runs from onPause and before a manual
	 * refresh. Only listIndex is read back, by restoreListPosition.
	 */
	private void saveListPosition() {
		if (null != layoutManager) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", topIndex);

					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (null == seekBar) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Determines if the playlist and service playlist are the same.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds a matching playlist, whether it is playing, paused or
		// stopped; most UI updates and every AudioServiceReceiver event depend on it.
		return (null != audioService) && (null != playlist) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Determines whether a Telephony service is present.
	 */
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules out
		// setting a ringtone.
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (null == manager) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startTitleBlink() {
		if (null != blinker) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands refreshItem's action view when the menu exists; otherwise the request is remembered
	 * in refreshSpinning for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (null != refreshItem) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			// Menu not created yet; start when it is
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (null != refreshItem) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Updates the seek bar, times and title with the current track's data.
	 */
	private void updateSeekBar() {
		// Looks the seek bar up again on every call, because onStop drops it. With this playlist
		// in the service it sets the maximum to the duration, writes the position and both times,
		// fills the title only if it is unset or the no-track text, starts the one-second progress
		// loop while playing, and installs the seek listener; otherwise it disables the bar,
		// zeroes both times, shows the no-track title, stops the blink and redraws the list.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null != seekBar) {
			if ((null != audioService) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// An existing title other than the no-track text is kept, so an error message
					// set by AudioServiceReceiver is not overwritten here.
					if ((null == titleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String text;
					int pos = audioService.getCurrentPosition();
					if (-1 != pos) {
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					final int duration = audioService.getDuration();
					setTotalTimeText((-1 != duration) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from progressUpdater arrive with
						// fromUser false and are ignored, so the bar never feeds its own updates
						// back into the player.
						if (fromUser && (null != audioService)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist travels through a static slot on the manager, not in the intent, which carries
	 * only the file name; setCurrentPlaylist therefore has to come before startService.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("com.GalreNia.Audio628257.PlaylistManager.action.SAVE", null, this, Audio628257_PlaylistManager.class);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628257_playlist.json");
		Audio628257_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Does nothing while currentTimeView has not been looked up yet.
	 */
	private void stopTitleBlink() {
		if ((null != blinker) && (null != currentTimeView)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indexes are ignored; any other index goes to playTrackAt, which rejects indexes
		// the adapter cannot resolve.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		// Each entry uses its action as the group and the track index as the item id, which is the
		// split onContextItemSelected reads back. Nothing is added for an invalid index, and the
		// ringtone entry needs telephony as well as being enabled.
		if ((null != playlist) && (playlist.isValidIndex(index))) {
			final AudioItem item = playlist.getItem(index);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
			// The cache entries are offered for a track the cache service can download.
			if (null != item && item.isDownloadable() && null != cacheService) {
				cacheService.addMenuEntries(menu, index, item.uri);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio628257_activity_title);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from Settings, a granted write permission retries the stored request through
		// saveRingtoneWithPermission, which still checks storage permission; without it the stored
		// request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		// Play gives the activity playlist to the service and starts its current index, or index 0
		// with no playlist; pause and stop are forwarded only when a service is bound.
		if (null != v) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it holds this playlist;
				// otherwise they just move the activity playlist's index and redraw the rows, and
				// without a playlist they show an error toast.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// announcing the new mode in a toast.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// An item id of -1 carries no track index and goes to the superclass; every entry added by
		// onCreateItemContextMenu has a real index.
		final int selectedItem = item.getItemId();
		if (-1 == selectedItem) {
			return super.onContextItemSelected(item);
		}

		final int action = item.getGroupId();
		// Track info only records the item and opens the progress dialog; onPrepareDialog then
		// starts the lookup whose result fills the info dialog.
		if (action == MENU_TRACK_INFO) {
			if (null != playlist) {
				final AudioItem audioItem = playlist.getItem(selectedItem);
				if (null != audioItem) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		Intent intent;
		switch (action) {
			// Each sound type needs write-settings access first (API 23+) and storage permission
			// second; both stages keep the request code and index in the pending fields so the
			// chain can resume from its callbacks.
			case MENU_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, selectedItem);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, selectedItem);
					}
				}
				break;

			case MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, selectedItem);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, selectedItem);
					}
				}
				break;

			case MENU_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, selectedItem);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, selectedItem);
					}
				}
				break;

			case MENU_SHARE:
				if (shareEnabled) {
					intent = null;
					// An item that cannot be found or a missing playlist shows a toast and no
					// share sheet is opened.
					if (null != playlist) {
						final AudioItem playerItem = playlist.getItem(selectedItem);
						if (null != playerItem) {
							String text = describeTrack(playerItem);
							if (0 == text.length()) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case MENU_DOWNLOAD_AND_PLAY:
				// Builds a PendingIntent that tells AudioService to play this index of this
				// playlist, with a second PendingIntent that can reload the playlist file, and
				// passes it with the download request: through startDownload when the cache is
				// bound, or in a DOWNLOAD intent with AUTOPLAY true when it is not.
				if (null != playlist) {
					final AudioItem playItem = playlist.getItem(selectedItem);
					if ((null != playItem) && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						// Distinct request codes keep PendingIntents from earlier downloads, which
						// would otherwise compare equal, from being returned again with their old
						// extras.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = playItem.title;
						final Intent playIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", selectedItem);
						playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
						if (null != currentPlaylist) {
							playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628257_PlaylistManager.getPrefix());
						if ((null != title) && !title.isEmpty()) {
							playIntent.putExtra("com.GalreNia.extra.TITLE", title);
						}
						final Intent loadIntent = Audio628257_PlaylistManager.createLoadIntent(this, "Audio628257_playlist.json");
						playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != service) {
							if (null != cacheService) {
								cacheService.startDownload(playItem.uri, false, true, service);
							} else {
								final Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", playItem.uri);
								downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case MENU_START_DOWNLOADING:
				if (null != playlist) {
					final AudioItem downloadItem = playlist.getItem(selectedItem);
					if ((null != downloadItem) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						// Without a bound cache the request goes to AudioCacheService as an
						// intent, with auto-play off.
						if (null == cacheService) {
							intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.GalreNia.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.download(downloadItem.uri);
						}
					}
				}
				break;

			case MENU_STOP_DOWNLOADING:
				if ((null != playlist) && (null != cacheService)) {
					final AudioItem cancelItem = playlist.getItem(selectedItem);
					if (null != cancelItem) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;

			case MENU_PLAY_TRACK:
			case MENU_PLAY_ITEM:
				playTrackAt(selectedItem);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case MENU_PAUSE:
				// Pause and stop apply only to the current track of the playlist the service
				// holds; a menu on any other row does nothing.
				if ((null != audioService) && (null != playlist) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_STOP:
				if ((null != audioService) && (null != playlist) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_RESET_POSITION:
				// For the current track of the playing list, the service seeks to 0 and the stored
				// progress is cleared; for other rows only the cache progress is cleared, which
				// needs a bound cache. The rows are redrawn only when something changed.
				if ((null != audioService) && (null != playlist)) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (null != cacheService) {
							cacheService.setProgress(playlist.getUri(selectedItem), 0);
						}
						changed = true;
					} else if (null != cacheService) {
						cacheService.setProgress(playlist.getUri(selectedItem), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_DELETE_FILE:
				if (null != playlist) {
					final AudioItem delItem = playlist.getItem(selectedItem);
					if (null != delItem) {
						if (null == cacheService) {
							intent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.GalreNia.extra.FROM_URI", delItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCached(delItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls and the RecyclerView are set up before saved state is restored, because
		// setTrackTitle and refreshList use them. Then the playlist is either loaded through the
		// manager, built straight from resources, or left to a load already running, whose
		// broadcast will deliver it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628257_activity_title);

		/** Inflate and bind the music controls */
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
			stub.setInflatedId(-1);
			if (null == stub.inflate()) {
				// Inflation failed. Hide the stub.
				stub.setVisibility(View.GONE);
			}
		}
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton;

		imageButton = (ImageButton)findViewById(R.id.prev);
		if (null != imageButton) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (null != imageButton) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != imageButton) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != imageButton) {
			imageButton.setOnClickListener(this);
		}

		/** Handle the recycler view */
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTheme == -1) {
			defaultTheme = AppInfo.getAppNameId(this);
		}

		// Restore active entry
		boolean infoWasShowing;
		// A restored pending lookup counts as the info dialog having been open, which makes the
		// playlist load below use an age of 0 instead of one day.
		if (savedInstanceState != null) {
			infoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = infoWasShowing;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingTrackInfoItem) {
				infoWasShowing = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			infoWasShowing = false;
		}

		final Intent intent = getIntent();
		if (null != intent) {
			// Read once from the launching intent; the service connection or refreshList plays it
			// later.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is sent because that
		// run's broadcast will deliver the playlist; without saved state the expandable flags are
		// recomputed, and the refresh animation restarts for an expansion.
		if (! Audio628257_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628257_track_types, R.array.Audio628257_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Reload if older than a day, unless track info was showing
				loadPlaylist((!showingTrackInfo && !infoWasShowing) ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio628257/playlist_26";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio628257_track_files, R.array.Audio628257_track_titles, R.array.Audio628257_track_descriptions, R.array.Audio628257_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// A list that needs no expansion is built at once and shown right away, without
				// any broadcast.
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio628257_track_types, R.array.Audio628257_track_files);
			}
			if (Audio628257_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Initialize display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			rotation = display.getRotation();
		}

		// Apply default colors
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog track;

		// Each id is built once and reused until removeDialog. The info dialog's view is kept in
		// trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
		// position; cancelling the progress dialog cancels the lookup task and forgets the pending
		// item.
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				track = new AlertDialog.Builder(this)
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
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				track = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (null != trackInfoTask) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				break;
			default:
				track = super.onCreateDialog(id);
				break;
		}

		return track;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The refresh item is kept only when needsRefresh is set; holding its reference lets
		// startRefreshAnimation and stopRefreshAnimation act on it later, and a spin requested
		// before the menu existed begins here.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		/** Handle Share action */
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (null != menuItem) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != menuItem) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		/** Handle Refresh action */
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		/** Cancel the track info task to prevent crashes after rotating */
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Dropping the reference means any later callback on this instance sees no service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;

		// Repeat choices apply only when a playlist exists and otherwise go to the superclass; the
		// go-to-current-track item always shows the no-current-track toast.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
				// Prefers the service's now-playing text plus the uri for a remote item; with no
				// service track it describes the playlist's current item, and empty text falls
				// back to listening_to with the app name.
				String text = "";
				if ((null != audioService) && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((null != nowPlaying) && (nowPlaying.length() > 0) && (! nowPlaying.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((null != currentItem) && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Runs on every pause so the scroll position survives leaving the screen.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Prepares the track info dialogs for displaying.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// For the info dialog, each optional section (artist, album, year, stream status,
		// description) shows its heading, divider and text only when its stored string is
		// non-empty. For the progress dialog it starts the lookup: HTML for a new live-stream uri,
		// asset metadata for a bundled file, stream metadata otherwise, each given a callback
		// built with this activity and the item.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (null != trackInfoView)) {
				final TextView titleField = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (null != titleField) {
					titleField.setText(((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistField = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (null != artistField) {
						artistField.setText(trackInfoArtist);
						artistField.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.GONE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.GONE);
					}
					if (null != artistField) {
						artistField.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumField = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (null != albumField) {
						albumField.setText(trackInfoAlbum);
						albumField.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.GONE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.GONE);
					}
					if (null != albumField) {
						albumField.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearField = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (null != yearField) {
						yearField.setText(trackInfoYear);
						yearField.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.GONE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.GONE);
					}
					if (null != yearField) {
						yearField.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastField) {
						shoutcastField.setText(trackInfoShoutcast);
						shoutcastField.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (null != shoutcastField) {
						shoutcastField.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionField = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != descriptionField) {
						descriptionField.setText(trackInfoDescription);
						descriptionField.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							// The scroll is posted so it runs after layout, when the description's
							// height is known; scrolling right away would be clamped to the old
							// height.
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				} else {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (null != descriptionField) {
						descriptionField.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;
			if (null != item) {
				// A live stream whose uri equals lastHtml skips the HTML lookup and shows the
				// dialog from an empty result.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						// Save item in case the dialog is dismissed (e.g. by device rotation)
						pendingTrackInfoItem = item;

						final HtmlTrackInfoTask.TrackLoadListener callback = new Audio628257TrackLoadListener(this, item);

						final HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] {item.uri});
						return;
					}
					// Show info we already got
					showTrackInfo(item, LoadResult.empty());
					return;
				}

				// Save item in case the dialog is dismissed (e.g. by device rotation)
				pendingTrackInfoItem = item;

				final TrackInfoCallback callback = new Audio628257TrackInfoCallback(this, item);

				if (item.isAsset()) {
					final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					trackInfoTask = assetTask;
					try {
						final String uri = item.uri;
						// Assets sit under the playlist folder when one is set: folder "audio" and
						// uri "a.mp3" open "audio/a.mp3", while an empty folder opens the uri as
						// it is.
						final String folder = playlist.folder;
						final String assetName = ((null != folder) && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
					} catch (IOException e) {
						// If the asset cannot be opened, the task state is cleared and a
						// blank-info runnable is posted in place of the lookup.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (null != handler) {
							handler.post(new Audio628257BlankTrackInfoRunnable(this, item));
						}
					}
				} else {
					final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] {item.uri});
				}
				return;
			}
			// With no pending item there is nothing to look up, so an error runnable is posted
			// instead.
			if (null != handler) {
				handler.post(new Audio628257TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/** Handle shuffle mode */
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Ticks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens; repeat defaults to the off entry.
		if (null != shuffleItem) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (null != shuffleMenu) {
				final int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem checkedItem = shuffleMenu.findItem(itemId);
				if (null != checkedItem) {
					checkedItem.setChecked(true);
				}
			}
		}

		/** Handle repeat mode */
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatItem) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (null != repeatMenu) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				final MenuItem checkedItem = repeatMenu.findItem(itemId);
				if (null != checkedItem) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The callback carries only the request code, so the track index comes from
		// pendingTrackIndex; the pending fields are cleared afterwards whatever the outcome,
		// including denial.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react on restart: a finished expansion starts a new expand,
		// and a saved playlist is reloaded when older than a day.
		if (playlistExpandable) {
			AdLoader.resume();

			final PlaylistStatus status = Audio628257_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// A new version of the playlist is available. Refresh.
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Load playlist if not updated in last 24 hours
				loadPlaylist(86400000L);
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);

		// Saves everything onCreate reads back. The pending item is written only when one exists,
		// so a missing key restores as null.
		if (null != pendingTrackInfoItem) {
			instanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		instanceState.putString("LastBad7Html", lastHtml);

		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the info dialog's ScrollView only while the dialog is
		// showing; otherwise no value is saved and onCreate restores 0.
		if (showingTrackInfo && (null != trackInfoView)) {
			// Save the current scroll position
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (null != v) {
				trackInfoScrollY = v.getScrollY();
				instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		instanceState.putString("TrackInfoTitle", trackInfoTitle);
		instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		instanceState.putString("TrackInfoArtist", trackInfoArtist);
		instanceState.putString("TrackInfoYear", trackInfoYear);
		instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription", trackInfoDescription);

		instanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		instanceState.putBoolean("NeedRefreshAction", needsRefresh);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		instanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binds the audio service unless a bind is already pending or live, binds the cache
		// service, registers the three local receivers and then syncs the controls; each of these
		// has a matching teardown in onStop.
		playerType = PodcastPreferences.getPlayerType(this);

		/** Bind the Service */
		if ((! serviceBound) && (! bindRequested)) {
			/** Prevent attempts to rebind after rotation */
			bindRequested = true;

			final Intent audioIntent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// bindService returns true when the bind is under way, so cacheBound is already set
			// before the connection callback arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			final IntentFilter filter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
			filter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
			filter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
			filter.addAction("com.GalreNia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (null == setRingtoneReceiver) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (null == playlistManagerReceiver) {
			final IntentFilter filter = new IntentFilter("com.GalreNia.Audio628257.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.GalreNia.Audio628257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.GalreNia.Audio628257.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.GalreNia.Audio628257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.GalreNia.Audio628257.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs last so the controls reflect whatever service connection already exists.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// If playlist should've been saved but wasn't, do it now
		if (playlistExpandable && (! Audio628257_PlaylistManager.isSavingOrExpanding(this))) {
			// An expandable playlist is saved here unless the manager is already saving or
			// expanding it.
			savePlaylistFile();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but never connected; both flags are
		// reset so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped here and looked up again on the next use.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
		// -1 as background means no colour is available and the controls keep theirs; the text
		// colour is always applied, and -1 there makes applyThemeColors derive it from the theme.
		if (-1 != backgroundColor) {
			// Set the color of the music controls
			toolbarColor = backgroundColor;
			final LinearLayout mediaLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (null != mediaLayout) {
				mediaLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Receiver for intents from SetRingtoneService; neither result is shown to the user
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.GalreNia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the current repeat and
	 * shuffle modes, merge it into the service and redraw; LOADED also saves the file and
	 * refreshes the seek bar and blink. NOT_LOADED falls back to expanding the resources, and
	 * ERROR stops the refresh animation only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.GalreNia.Audio628257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// list; a bound service with no playlist counts as playing.
				boolean playlistIsPlaying = true;
				if ((null == audioService) || ((null != audioService.getPlaylist()) && !audioService.getPlaylist().matches(playlist))) {
					playlistIsPlaying = false;
				}
				// Modes are read before the swap so the new list inherits the saved or current
				// settings rather than whatever the manager built it with.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio628257_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					// Display the playlist
					refreshList();
					updateModeIcons();

					// Save the playlist state
					savePlaylistFile();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if ((null != audioService) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.GalreNia.Audio628257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.GalreNia.Audio628257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = true;
				if ((null == audioService) || ((null != audioService.getPlaylist()) && !audioService.getPlaylist().matches(playlist))) {
					playlistIsPlaying = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio628257_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					// Display the playlist
					refreshList();
					updateModeIcons();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}
			// The whole condition is true only for ERROR; PLAYLIST_SAVED needs no handling.
			if (!"com.GalreNia.Audio628257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.GalreNia.Audio628257.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
				if (null != statusString) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	/**
	 * Ignores everything while the service holds another playlist. STATE_CHANGED updates the
	 * buttons, blink and title for the new state and redraws the rows; POSITION_CHANGED moves the
	 * bar; NOW_PLAYING_TEXT_CHANGED sets the title, with empty text becoming the no-track text;
	 * ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				// Ignore intents and events for tracks not currently displayed
				return;
			}

			if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.GalreNia.extra.STATE");
				intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

				// Preparing resets the bar and time, Stopped clears a title other than the
				// no-track text, Playing restarts the seek-bar sync, and Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if ((null != statusText) && (! statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				// Refresh playing item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					// The position moves the bar only while the seek bar is cached; 0 is used when
					// the extra is missing.
					final int pos = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				return;
			}
			if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
				if ((null != title) && (title.length() != 0)) {
					if ((null != audioService) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
						// Don't replace error message
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
				return;
			}
			// The whole condition is true only for ERROR; TRACK_CHANGED is received but changes
			// nothing here.
			if (!"com.GalreNia.broadcast.TRACK_CHANGED".equals(action)
					&& "com.GalreNia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
				if (null != errorMessage) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * On a background thread, walks the playlist and checks each cache entry against its file and
	 * playback: available entries whose file is gone, or with caching off, lose availability;
	 * DOWNLOADED entries gain availability or drop to NONE; queued entries are re-requested when
	 * downloads are allowed; stale PLAYING or STREAMING entries become STOPPED; and the
	 * now-playing track gets STREAMING, PLAYING or PAUSED. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; both the background pass and onPostExecute read the
		 * activity's fields through it.
		 */
		Audio628257 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			final AudioCacheService cache = activity.cacheService;
			final AudioService player = activity.audioService;
			if ((null != activity.playlist) && (null != cache)) {
				final boolean cachingEnabled = NetworkPolicy.isCacheAllowed();
				final boolean queueEnabled = NetworkPolicy.isDownloadAllowed();

				if (null != player) {
					final boolean playlistIsPlaying = activity.playlist.matches(player.getPlaylist());
					// When the service holds another list, AudioItem.empty() is used as the
					// now-playing item, and the state branch below is skipped because
					// playlistIsPlaying is false.
					final AudioItem nowPlaying = playlistIsPlaying ? player.getCurrentItem() : AudioItem.empty();

					final int size = activity.playlist.size();
					// Cancellation is checked before each item, so onStop's cancel ends the pass
					// between entries.
					for (int i = 0; (i < size) && (! isCancelled()); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							final String uri = item.uri;
							final boolean isSameTrack = AudioItem.areSame(item, nowPlaying);

							// Determine whether an item should be enqueued or stopped
							if (cache.hasItem(uri)) {
								final CacheItem queueItem = cache.getItem(uri);
								// For example, with caching allowed but the file deleted, an
								// available entry is marked unavailable and changed becomes true.
								if (queueItem.available) {
									// Item is marked available. Verify that its file exists.
									if (!(cachingEnabled && activity.cachedFileExists(cache, queueItem.fileName))) {
										cache.setAvailable(uri, false);
										changed = true;
									}
								} else if (queueItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry that is not marked available becomes
									// available when its file exists and caching is allowed, and
									// is reset to NONE otherwise; either way the list needs
									// redrawing.
									if (cachingEnabled && activity.cachedFileExists(cache, queueItem.fileName)) {
										cache.setAvailable(uri, true);
									} else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Uses the state read from queueItem above. A QUEUED entry is sent
								// to download only when downloads are allowed, and a PLAYING or
								// STREAMING entry is reset only when it is not the service's
								// current track on this list.
								final CacheItem.CacheState state = queueItem.state;
								if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
									// Ensure currently queued items are downloading or in the download queue
									if (item.isDownloadable() && (! item.type.isLiveStream())) {
										cache.download(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (! playlistIsPlaying || ! isSameTrack)) {
									// Not currently playing. Reset the cache state.
									cache.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Determine whether an item should be playing/paused
							if (playlistIsPlaying && isSameTrack) {
								// For the track the service is playing from this list, the entry
								// state follows the player: STREAMING or PLAYING while playing,
								// PAUSED while paused.
								CacheItem.CacheState newState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped player leaves the entry's state as it is, and
									// changed is not set for it.
									if (!player.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cache.setState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// No audio service. Do not update now playing state
					final int size = activity.playlist.size();
					// Without a service only file availability is checked; playback states stay as
					// they are and queued entries are not requested again.
					for (int i = 0; (i < size) && (! isCancelled()); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							final String uri = item.uri;
							if (cache.hasItem(uri)) {
								final CacheItem queueItem = cache.getItem(uri);
								if (queueItem.available) {
									if (cachingEnabled && activity.cachedFileExists(cache, queueItem.fileName)) {
										continue;
									}
									cache.setAvailable(uri, false);
								} else {
									if (queueItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.cachedFileExists(cache, queueItem.fileName)) {
										cache.setAvailable(uri, true);
									} else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean)result;
			// The list is redrawn only when the task was not cancelled and something changed,
			// which avoids a full rebind after a pass that found nothing to update.
			if ((! isCancelled()) && changed && (null != activity.recyclerView)) {
				// Cache state changed. Update the list display.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
