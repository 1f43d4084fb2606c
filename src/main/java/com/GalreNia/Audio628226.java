/*
 * Runs a screen that lists audio tracks, controls their playback and offers a context menu per
 * track for ringtones, sharing, track info and caching. In onStart it binds to AudioService for
 * playback and to AudioCacheService for cached files, and registers three local broadcast
 * receivers; onStop undoes all of these. A playlist is either built straight from resource arrays
 * or loaded and expanded by the Audio628226_PlaylistManager service, which hands the playlist over
 * through a static slot and announces the result by broadcast. Playback state reaches the screen
 * through AudioServiceReceiver broadcasts and a one-second poll of the service position. Shuffle
 * and repeat modes are kept in preferences and pushed to both the local playlist and the service's
 * playlist. The track-info flow runs context menu, progress dialog, lookup task, then
 * showTrackInfo and the info dialog.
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

/**
 * The screen is its own click listener for the control buttons, and it takes the adapter's
 * row-click and row context-menu callbacks, so all UI input ends up in the methods below.
 */
public class Audio628226 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	////////////////////////////////////////
	//
	// STATIC PRIVATE DATA
	//
	////////////////////////////////////////

	private static final String PREFS_NAME   = "com.GalreNia.AudioActivity";
	/**
	 * Keys in the PREFS_NAME preferences file. The stored values are enum names written by
	 * setRepeatMode and setShuffleMode and read back with valueOf, so renaming an enum constant
	 * makes an already saved value throw on load.
	 */
	private static final String REPEAT_MODE  = "REPEAT_MODE";
	/**
	 * The key text differs from the constant's name. Changing the string leaves earlier saved
	 * shuffle settings unread, and the mode falls back to SEQUENTIAL.
	 */
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Context-menu group ids. Each entry's item id is the playlist index, so onContextItemSelected
	 * switches on the group and acts on that index. The ringtone, notification and alarm ids also
	 * serve as permission request codes, which onRequestPermissionsResult matches.
	 */
	private static final int CM_RINGTONE       = 1;
	private static final int CM_NOTIFICATION   = 2;
	private static final int CM_ALARM          = 3;
	private static final int CM_SHARE          = 4;
	private static final int CM_TRACK_INFO     = 6;
	/**
	 * onCreateItemContextMenu adds only groups 1 to 4 and 6 itself. The groups from here on are
	 * handled by onContextItemSelected when they arrive on a selected item.
	 */
	private static final int CM_PLAY           = 11;
	private static final int CM_DOWNLOAD       = 12;
	private static final int CM_STOP_TRANSFER  = 13;
	private static final int CM_PLAY_LOCAL     = 14;
	private static final int CM_PLAY_ONLINE    = 15;
	private static final int CM_STOP_PLAYBACK  = 16; // pause the current track
	private static final int CM_CLEAR_TRACK    = 17; // stop the current track
	private static final int CM_DELETE_MP3     = 18; // rewind the track to its start
	private static final int CM_CLEAR_ALL      = 19; // delete the cached file

	/**
	 * Sent as the PLAYER_TYPE extra on the start, play and context-menu play intents.
	 */
	private static final int MODE_STREAM      = 0;

	/**
	 * Request code for the system write-settings screen. onActivityResult uses it to tell that
	 * screen's return apart from other results.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

	/**
	 * Ids given to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog refills
	 * it on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean sm_enabled = true;

	/**
	 * Static, so every instance of this screen shares one helper. isParentReachable is its only
	 * use here.
	 */
	private static AndromoActivity.ActivityHelper sm_activityHelper = new AndromoActivity.ActivityHelper();

	////////////////////////////////////////
	//
	// PRIVATE DATA
	//
	////////////////////////////////////////

	private int                  m_toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation, and it is compared with the no_track string to decide whether the service's
	 * now-playing text may overwrite it.
	 */
	private String               m_statusText;
	/**
	 * Set when the bind completes and cleared in onDestroy. Code that talks to the service checks
	 * it for null, directly or through isPlayingThisPlaylist.
	 */
	private AudioService         m_audioService;
	private AudioServiceReceiver m_audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart and again in onServiceConnected. It stops
	 * onStart from binding a second time, and it tells onStop to unbind.
	 */
	private boolean              m_cacheServiceBound;
	private AudioCacheService    m_audioCacheService;
	private SetRingtoneReceiver  m_setRingtoneReceiver;
	private PlaylistManagerReceiver
	                             m_playlistManagerReceiver;
	private LocalBroadcastManager
	                             m_localBroadcastManager;
	/**
	 * A fresh task is created each time the cache service connects, because an AsyncTask can
	 * execute only once. onStop cancels it.
	 */
	private CacheSyncTask        m_cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog.
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View                 m_trackInfoView;

	/**
	 * Contents of the track-info dialog. All of them are written to the instance state and read
	 * back in onCreate, so a dialog recreated after a configuration change shows the same text and
	 * scroll position.
	 */
	int             m_trackInfoScrollY;
	String          m_trackInfoTitle;
	String          m_trackInfoAlbum;
	String          m_trackInfoArtist;
	String          m_trackInfoYear;
	String          m_trackInfoShoutcast;
	String          m_trackInfoDescription;
	/**
	 * The item whose info is being looked up. When it is non-null, onPrepareDialog starts a lookup
	 * for DIALOG_GET_TRACK_INFO; it is saved as a parcelable so a recreated progress dialog
	 * restarts the lookup.
	 */
	AudioItem       m_pendingInfoItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo and resetTrackInfoState.
	 */
	TrackInfoTask   m_infoTask;
	/**
	 * Volatile, so a write from any thread is seen by the next read on another. isNewBadHtml
	 * compares a stream URI with it, and a live stream whose URI equals it skips the HTML lookup.
	 * It survives recreation under the key LastBad7Html.
	 */
	volatile String m_lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that must be expanded. It sends loading
	 * through the playlist manager, and it makes onStop save and onRestart reload.
	 */
	private boolean m_playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service decides auto-play
	 * and then clears it.
	 */
	private boolean m_autoPlayPending;
	private boolean m_retainingInstance;

	protected RecyclerView        recyclerView;
	protected LinearLayoutManager m_layoutManager;

	/**
	 * Non-null only while the refresh action is kept in the menu. The spinner is shown by
	 * expanding this item's action view.
	 */
	private MenuItem        m_refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
	 * it is saved as StartProgressWhenActionReady.
	 */
	private boolean         m_progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is set when the
	 * playlist needs expanding.
	 */
	private boolean         m_needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible. Its OK button and its cancel clear it,
	 * and onPrepareDialog leaves the dialog unfilled while it is false.
	 */
	boolean                 m_showingTrackInfo;
	private Playlist        m_playlist;
	private CacheBinding m_audioCacheHandle;

	/**
	 * View references found lazily with findViewById. onStop drops m_seekBar, and m_trackTitleView
	 * is also dropped by onStop and playTrack, so the next use looks them up again.
	 */
	private SeekBar         m_seekBar;
	private TextView        m_currentTimeView;
	private TextView        m_totalTimeView;
	private TextView        m_trackTitleView;
	private ImageButton     m_playButton;
	private ImageButton     m_pauseButton;

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameId. It is later passed to
	 * AppInfo.getAppName to build the fallback share text.
	 */
	int m_defaultColor = -1;

	/**
	 * Ringtone type and playlist index of a permission flow in progress, with -1 meaning none. The
	 * permission and write-settings callbacks read them back and then reset both to -1.
	 */
	private int m_permissionRequestType = -1;
	private int m_permissionRequestItem = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType m_podcastPlaybackMode = PlayerType.STREAM;

	/**
	 * One Toast, created on first use, is reused by showToast, so repeated shuffle or repeat
	 * feedback only updates and reshows this single toast.
	 */
	private Toast m_toast = null;

	/**
	 * Starting colour until applyThemeColors, which onCreate calls, replaces it. m_accentColor
	 * tints active controls and the dark variant tints inactive indicators.
	 */
	private int m_accentColor = -536870913;
	private int m_accentColorDark = -536870913;

	/**
	 * m_serviceBound turns true once the connection arrives, and m_bindPending as soon as
	 * bindService is called. Together they keep onStart and playTrack from binding twice, and
	 * onStop unbinds if either is set.
	 */
	private boolean m_serviceBound = false;
	private boolean m_bindPending = false;

	// Settings
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;

	/**
	 * The blink runnable applies this value and then flips it, so successive ticks alternate
	 * between visible and invisible.
	 */
	private boolean m_titleBlinkVisible = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * runnables posted by showTrackInfo and onPrepareDialog run on that thread.
	 */
	private final Handler mainHandler = new Handler();
	private int m_lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It overrides the
	 * plain auto-play of track 0 and is reset once used.
	 */
	private int m_autoPlayTrack = -1;

	private ServiceConnection m_audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is a ServiceBinder whose serviceRef leads to the AudioService instance.
			// From here on, the screen calls the service directly instead of only sending intents.
			m_audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			m_serviceBound = true;
			// Runs before the playlist handling below so the seek bar and buttons show the
			// service's state as soon as the bind completes.
			updateSeekBarAndControls();

			// The pause indicator could not be set before the service was bound.
			if (m_audioService != null && isPlayingThisPlaylist() &&
				m_audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (m_titleBlinker != null)
					m_titleBlinker.start();
			}

			// Reconciles playlists. If the service holds a non-empty playlist matching ours, the
			// screen adopts the service's copy and gives it to the adapter. If the service holds
			// none or an empty one, the service gets ours. If the service plays some other
			// non-empty playlist, it is left untouched.
			if (m_playlist != null && m_audioService != null)
			{
				Playlist playlist = m_audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0)
				{
					if (m_playlist.matches(playlist))
					{
						m_playlist = playlist;
						m_audioService.startPosition = 0;
						m_audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}
				else
				{
					m_audioService.setPlaylist(m_playlist);
					m_audioService.startPosition = 0;
					m_audioService.setAutoPlay(false);
				}

				// An explicit track from the launching intent ("AutoPlayTrack") takes priority
				// over the plain auto-play of track 0. Both flags are cleared so that refreshList
				// does not start playback a second time.
				// As in refreshList, auto-play never interrupts audio that is running.
				boolean canAutoPlay = m_audioService.isStopped() ||
					(m_audioService.isPaused() && !m_playlist.matches(m_audioService.getPlaylist()));
				if (m_autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(m_autoPlayTrack);
					m_autoPlayTrack = -1;
					m_autoPlayPending = false;
				}
				else if (m_autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					m_autoPlayPending = false;
				}
			}
			// The indicators are drawn from the preference-backed modes, which may differ from
			// whatever the service's playlist holds.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			m_serviceBound = false;
		}
	};

	private ServiceConnection m_cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			m_audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			m_cacheServiceBound = true;
			// The shared cache file is selected first, then this screen's own cache file goes to
			// mergeAndDelete. The sync task is started only after both calls.
			m_audioCacheService.selectFile("audio_cache.dat");
			m_audioCacheService.mergeAndDelete("Audio628226_cache.dat");
			// The task reads the playlist, cache and player fields of the activity it is given, so
			// activity must be assigned before execute.
			m_cacheSyncTask = new CacheSyncTask();
			m_cacheSyncTask.activity = Audio628226.this;
			m_cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			m_cacheServiceBound = false;
			m_audioCacheHandle = null;
		}
	};

	// Blinks the current time text while playback is paused
	private Blinker m_titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (m_currentTimeView != null)
			{
				// Uses the flag's value from before it is flipped. hideLoadingIndicator stops the
				// blinker and forces the view back to VISIBLE, so a stop never leaves the time
				// hidden.
				m_currentTimeView.setVisibility(m_titleBlinkVisible ?
					View.VISIBLE : View.INVISIBLE);
				m_titleBlinkVisible = !m_titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and stops re-posting itself as soon as the service reports
	 * it is not playing. Polling restarts only when updateSeekBarAndControls posts it again.
	 */
	private Runnable m_seekProgressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (m_audioService != null)
			{
				if (m_seekBar != null)
				{
					int position = m_audioService.getCurrentPosition();
					// A position of -1 means the service has none. The bar is still handed -1,
					// which ProgressBar clamps to its minimum, and the time reads 0:00.
					if (position != -1)
					{
						m_seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						m_seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (m_audioService.isPlaying())
						m_seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	////////////////////////////////////////
	//
	// PRIVATE/PROTECTED INSTANCE FUNCTIONS
	//
	////////////////////////////////////////

	private String buildListeningText(AudioItem audioItem)
	{
		// Builds the share text from an item. Worked case: title Song, artist A, no album, year
		// 1999 gives Song (A, 1999). A remote item then gets a space and its URI appended. An item
		// without a title falls back to its URI alone, and a null item to an empty string; the
		// result is always passed through the listening_to format.
		String text = "";
		String title = null;
		String album, artist, year;
		if (audioItem != null && (title = audioItem.title) != null && title.length() > 0)
		{
			artist = audioItem.artist;
			album = audioItem.album;
			year = audioItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear)
			{
				text = title + " (";
				if (hasArtist)
				{
					text += artist;
					if (hasAlbum)
						text += ", " + album;
					if (hasYear)
						text += ", " + year;
				}
				else if (hasAlbum)
				{
					text += album;
					if (hasYear)
						text += ", " + year;
				}
				else if (hasYear)
					text += year;
				text += ")";
			}
			else
				text = title;
			if (audioItem.isRemote())
				text = (text.length() > 0 ? text + " " : text) + audioItem.uri;
		}
		else if (audioItem != null)
		{
			String playUri = audioItem.uri;
			if (playUri != null && playUri.length() > 0)
				text = audioItem.uri;
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	private void setRingtoneWithPermission(int ringtoneType, int menuItemIndex)
	{
		// The type and index are stored first because the rationale dialog and
		// onRequestPermissionsResult read them back after this method has returned.
		m_permissionRequestType = ringtoneType;
		m_permissionRequestItem = menuItemIndex;
		int permissionStatus = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the request is made only after the user taps
			// OK, with the ringtone type as request code. Tapping Cancel or dismissing the dialog
			// clears the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio628226.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								m_permissionRequestType);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							m_permissionRequestType = -1;
							m_permissionRequestItem = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						m_permissionRequestType = -1;
						m_permissionRequestItem = -1;
					}
				};
				showPermissionRationale(
					getString(R.string.file_save_permission_request), listener, cancelListener);
				// Both early returns keep the stored type and index, because the permission result
				// still needs them; only the granted path below clears them.
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType);
				return;
			}
		}
		else
		{
			// Maps the context-menu group to a RingtoneManager type. Example: CM_ALARM (3) becomes
			// TYPE_ALARM. Any other value does nothing.
			switch (ringtoneType)
			{
			case CM_RINGTONE:
				setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CM_NOTIFICATION:
				setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CM_ALARM:
				setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
		}
		m_permissionRequestType = -1;
		m_permissionRequestItem = -1;
	}

	private void loadPlaylistWithMaxAge(long maxPlaylistAge)
	{
		// Asks the playlist manager to load the saved JSON playlist if it is younger than
		// maxPlaylistAge milliseconds. The outcome arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
		Intent intent = new Intent("com.GalreNia.Audio628226.PlaylistManager.action.LOAD", null,
			this, Audio628226_PlaylistManager.class);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME",
				"Audio628226_playlist.json");
		intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAge);
		startService(intent);
	}

	// The track-info helpers end the lookup through these.
	void resetTrackInfoState() { m_infoTask = null; }
	void hideTrackInfoSpinner() { m_pendingInfoItem = null; }
	void updateTrackInfoViews() { m_trackInfoScrollY = 0; }

	void showTrackInfo(final AudioItem audioItem,
		final LoadResult trackDescription)
	{
		// Cleared at once, on the calling thread, so an onSaveInstanceState that runs before the
		// posted work does not save a lookup still marked pending.
		m_infoTask = null;
		m_pendingInfoItem = null;

		if (mainHandler != null)
			mainHandler.post(new Runnable()
		{
			public void run()
			{
				// The progress dialog is removed, not just dismissed, so the next
				// showDialog(DIALOG_GET_TRACK_INFO) builds it fresh and onPrepareDialog starts a
				// new lookup.
				removeDialog(DIALOG_GET_TRACK_INFO);

				String text = "";
				// Only a non-empty result adds stream status lines. Example: item title Radio and
				// song title News give Radio, a blank line, then News as the dialog title,
				// followed by online or offline status, current and unique listeners, peak,
				// maximum and bitrate, each on its own line.
				if (trackDescription != null &&
					trackDescription != LoadResult.empty())
				{
					String newLine = System.getProperty("line.separator");
					if (trackDescription.getSongTitle().length() > 0)
						m_trackInfoTitle = audioItem.title +
							newLine + newLine + trackDescription.getSongTitle();
					else
						m_trackInfoTitle = audioItem.title;
					text = getString(trackDescription.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) +
						newLine +
						getString(R.string.metadata_current_listeners,
							trackDescription.currentListeners,
							trackDescription.uniqueListeners) +
						newLine +
						getString(R.string.metadata_peak_listeners,
							trackDescription.peakListeners) +
						newLine +
						getString(R.string.metadata_max_listeners,
							trackDescription.maxListeners) +
						newLine +
						getString(R.string.metadata_bitrate,
							trackDescription.bitrate);
				}
				else
					m_trackInfoTitle = audioItem.title;
				m_trackInfoShoutcast = text;
				// Artist, album and year are emptied so that onPrepareDialog hides those sections
				// instead of showing values left from an earlier lookup.
				m_trackInfoArtist = "";
				m_trackInfoAlbum = "";
				m_trackInfoYear = "";
				m_trackInfoDescription = audioItem.description;
				m_trackInfoScrollY = 0;
				m_showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewBadHtml(audioItem.uri);
			}
		});
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton b;
		// The indicator may be absent from the layout, in which case nothing is drawn.
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b == null)
			return;
		int color;

		// SEQUENTIAL resets the icon and uses the dark tint; SHUFFLE keeps the current icon and
		// uses the accent tint. Any other value resets the icon and tint and returns early.
		switch (shuffleMode)
		{
		case SEQUENTIAL:
			b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = m_accentColorDark;
			break;
		case SHUFFLE:
			color = m_accentColor;
			break;
		default:
			b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			b.setColorFilter(m_accentColorDark, PorterDuff.Mode.SRC_IN);
			return;
		}
		b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback)
	{
		// The local playlist is reshuffled on every switch to SHUFFLE, so each toggle on gives a
		// new order.
		if (m_playlist != null)
		{
			m_playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				m_playlist.shuffle();
		}

		Playlist audioServicePlaylist = null;
		if (m_audioService != null)
			audioServicePlaylist = m_audioService.getPlaylist();
		// The service's playlist gets the same mode. It is shuffled separately only when there is
		// no local playlist or when hasSameOrder reports that its order differs from m_playlist.
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (m_playlist == null || !audioServicePlaylist.hasSameOrder(m_playlist))
					audioServicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// commit writes synchronously, so the new mode is on disk before getShuffleMode
				// reads it again; that read is what onClick and onPrepareOptionsMenu rely on.
				editor.putString(SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0)
			showToast(feedback);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView i;
		i = (ImageView)findViewById(R.id.indicator_repeat);
		if (i == null)
			return;

		int drawableColor;

		// OFF and ONE_TRACK differ in icon and tint; ALL_TRACKS uses the plain repeat icon with
		// the accent tint. An unknown value resets the icon and tint and returns early.
		switch (repeatMode)
		{
		case OFF:
			i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			drawableColor = m_accentColorDark;
			break;
		case ONE_TRACK:
			i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			drawableColor = m_accentColor;
			break;
		case ALL_TRACKS:
			i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			i.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			drawableColor = m_accentColor;
			break;
		default:
			i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			i.setColorFilter(m_accentColorDark, PorterDuff.Mode.SRC_IN);
			return;
		}
		i.setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
	{
		// The mode reaches the service through its setter but the local playlist through its
		// field; the preference written below is what getRepeatMode later returns.
		if (m_audioService != null)
			m_audioService.setRepeatMode(repeatMode);
		if (m_playlist != null)
			m_playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		// The options-menu handlers pass null, so only the toolbar indicator taps produce a toast.
		if (feedback != null && feedback.length() > 0)
			showToast(feedback);
	}

	private void showPermissionRationale(
		String title,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument. Back or a
		// tap outside the dialog goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(title)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playback by another playlist counts as not playing here, so this screen then shows its
		// play button.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		// Find the buttons, if we don't have a ref to them
		if (m_playButton == null)
			m_playButton = (ImageButton)findViewById(R.id.play);
		if (m_playButton != null)
			m_playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (m_pauseButton == null)
			m_pauseButton = (ImageButton)findViewById(R.id.pause);
		if (m_pauseButton != null)
			m_pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private boolean cacheFileExists(AudioCacheService audioCache, String fileName)
	{
		// Null, empty or missing names give false without touching the disk.
		return audioCache != null && fileName != null && fileName.length() > 0 &&
			new File(audioCache.getPath(fileName)).exists();
	}

	private boolean isNewBadHtml(String playUri)
	{
		// True for any non-null URI that differs from the last one recorded as bad; a null URI
		// gives false.
		return (playUri != null && !playUri.equals(m_lastBadHtml));
	}

	private void requestWriteSettingsPermission(int ringtoneType, int menuItemIndex)
	{
		// Stored so that onActivityResult can resume the same ringtone request once the user comes
		// back from the settings screen.
		m_permissionRequestType = ringtoneType;
		m_permissionRequestItem = menuItemIndex;
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case Dialog.BUTTON_POSITIVE:
					Intent intent =
						new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The settings screen is opened for the fixed package name com.GalreNia, and
					// its return is matched by RC_WRITE_SETTINGS.
					intent.setData(Uri.parse("package:com.GalreNia"));
					startActivityForResult(intent, RC_WRITE_SETTINGS);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					m_permissionRequestType = -1;
					m_permissionRequestItem = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				m_permissionRequestType = -1;
				m_permissionRequestItem = -1;
			}
		};
		showPermissionRationale(
			getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void adoptPlaylistState(Playlist playlist)
	{
		// Carries the service's current track over to a newly loaded playlist, then hands that
		// playlist to the service. Without a service or a playlist, nothing happens.
		if (m_audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = m_audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.checkState();
				// Carry the current track over from the playlist the service is playing
				if (!audioServicePlaylist.isEqualTo(m_playlist))
				{
					// A service playlist that does not match the new one is left alone, and the
					// early return keeps the new playlist away from the service.
					if (!audioServicePlaylist.matches(playlist))
						return;
					// The service's current index is trusted only if the new playlist's item there
					// matches the stream being played. Otherwise the stream is looked up in the
					// new playlist, first as an item and then by URI. An index of -1 leaves the
					// current track unchanged.
					int index = audioServicePlaylist.getCurrentIndex();
					// Worked case: the service is at index 3, but the new playlist's item 3 is not
					// the service's current item. The current item is then looked up in the new
					// list, first as an item and then by URI; if it is found at 5, index 5 becomes
					// current.
					if (index == -1 || !AudioItem.areSame(
						playlist.getItem(index),
						m_audioService.getCurrentItem()))
					{
						AudioItem stream = m_audioService.getCurrentItem();
						if (stream != null)
						{
							index = playlist.indexOf(stream);
							if (index == -1)
								index = playlist.indexOfUri(stream.uri);
						}
						else
							index = -1;
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// Copies the service's playback state into the playlist, which saveListPosition
				// later stores as playerState.
				playlist.playerState = m_audioService.getState();
			}
			m_audioService.setPlaylist(playlist);
			m_audioService.startPosition = 0;
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if (text == null || text.length() <= 0)
			return;
		if (m_toast == null)
			m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (m_toast != null)
		{
			m_toast.setText(text);
			m_toast.show();
		}
	}

	private void applyThemeColors(int iDefaultAccentColor)
	{
		int toolbarTheme;
		// -1 asks for an accent derived from the toolbar theme, as the colour that contrasts with
		// it. If no toolbar theme is set, m_accentColor keeps its previous value.
		if (iDefaultAccentColor == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iDefaultAccentColor = ThemeUtils.getContrastColor(
					ThemeUtils.getThemeColor(this, toolbarTheme));
				m_accentColor = iDefaultAccentColor;
			}
		} else
			m_accentColor = iDefaultAccentColor;
		// The dark variant blends the toolbar theme colour with the accent; without a toolbar
		// theme it equals the accent.
		m_accentColorDark = m_accentColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			m_accentColorDark = ThemeUtils.blendColors(
				ThemeUtils.getThemeColor(this, toolbarTheme),
				m_accentColor);
		}
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(m_accentColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(m_accentColor);
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(m_accentColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(m_accentColorDark, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(m_accentColorDark, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(m_accentColor);
	}

	private void setRingtone(int menuItemIndex, int ringtoneType)
	{
		// The checks run in order, and each failure shows a long toast and returns: storage not
		// mounted, no playlist, bad index, live stream, and ringtone on a device without phone
		// service.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (m_playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (m_playlist.isValidIndex(menuItemIndex))
			item = m_playlist.getItem(menuItemIndex);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}
		// The work is done by SetRingtoneService, and its outcome comes back as the RINGTONE_SET
		// or ERROR broadcast that SetRingtoneReceiver listens for.
		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);
		i.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(i);
	}

	private void setTotalTimeText(String text)
	{
		// Find the time total view, if we don't have a ref to it
		if (m_totalTimeView == null)
			m_totalTimeView = (TextView)findViewById(R.id.time_total);
		if (m_totalTimeView != null)
			m_totalTimeView.setText(text);
	}

	private void playTrack(int index)
	{
		// The current index is set before the checks below, so it stays changed even when no play
		// request is sent.
		if (m_playlist != null)
			m_playlist.setCurrentIndex(index);

		// Get the adapter
		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		// Get the audio item, then start the service
		AudioItem item = (a != null ? a.getItem(index) : null);
		// Returns without playing when the adapter has no item at the index or the service is not
		// yet bound.
		if (item == null || m_audioService == null)
			return;
		m_audioService.setPlaylist(m_playlist);
		m_audioService.startPosition = 0;
		m_audioService.setAutoPlay(false);
		Intent i = new Intent(m_audioService.getPlayAction(), null,
			this, m_audioService.getClass());
		i.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
		startService(i);
		// Dropping the title view forces setTrackTitle to look it up again.
		m_trackTitleView = null;
		// Binding with the same play intent ensures the connection callback arrives to update the
		// controls; when already bound, they are updated right away.
		if (!m_serviceBound)
		{
			m_bindPending = true;
			bindService(i, this.m_audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
			updateSeekBarAndControls();
	}

	private void setCurrentTimeText(String text)
	{
		// Find the time current view, if we don't have a ref to it
		if (m_currentTimeView == null)
			m_currentTimeView = (TextView)findViewById(R.id.time_current);
		if (m_currentTimeView != null)
			m_currentTimeView.setText(text);
	}

	private static String getAnalyticsEventName()
	{
		// Always gives audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Only the three RingtoneManager types are accepted; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " +
					String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private void setTrackTitle(String title)
	{
		m_statusText = title;
		// Find the track text view, if we don't have a ref to it
		if (m_trackTitleView == null)
			m_trackTitleView = (TextView)findViewById(R.id.track_title);
		if (m_trackTitleView != null)
			m_trackTitleView.setText(title);
	}

	private void expandPlaylist()
	{
		// Seeds the manager through setLoadedPlaylist with a playlist carrying only the id, load
		// mode, modes and owner, then asks it to expand the resource arrays and save the result.
		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		Intent intent = new Intent("com.GalreNia.Audio628226.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio628226_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio628226/playlist_10";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio628226_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio628226_track_files);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio628226_track_titles);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio628226_track_descriptions);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio628226_track_types);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME",
			"Audio628226_playlist.json");
		intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;
		// The first call creates the adapter; later calls just swap in the current playlist so the
		// row views are kept.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, m_playlist, R.layout.audio_list_row_audio628226));
		else
		{
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null)
				a.setPlaylist(m_playlist);
		}
		restoreListPosition();
		// Auto-play runs here only once both a playlist and a service exist; otherwise the flags
		// stay for onServiceConnected. Worked case: the launch intent asks for track 2 while the
		// service is stopped, so track 2 plays and both flags are cleared.
		if (m_playlist != null && m_audioService != null)
		{
			if (m_autoPlayTrack >= 0)
			{
				boolean serviceHasThePlaylist =
					m_playlist.matches(m_audioService.getPlaylist());

				if (m_audioService.isStopped() ||
					(m_audioService.isPaused() && !serviceHasThePlaylist))
					playTrack(m_autoPlayTrack);

				m_autoPlayTrack = -1;
			}
			else
			{
				// With neither an explicit track nor a pending auto-play, the method returns and
				// leaves m_autoPlayPending as it is.
				if (!m_autoPlayPending)
					return;

				boolean serviceHasThePlaylist =
					m_playlist.matches(m_audioService.getPlaylist());

				if (m_audioService.isStopped() ||
					(m_audioService.isPaused() && !serviceHasThePlaylist))
					playTrack(0);
			}
			m_autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// The saved preference wins; otherwise the playlist's or the service's mode is used.
	private Playlist.RepeatMode getRepeatMode()
	{
		// loadRepeatModePref falls back to OFF whenever preferences exist, so the playlist and
		// service fallbacks run only when getSharedPreferences gives null.
		Playlist.RepeatMode mode = null;
		mode = loadRepeatModePref();
		if (mode == null)
		{
			if (m_playlist != null)
				mode = m_playlist.repeatMode;
			else if (m_audioService != null)
				mode = m_audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	// The saved preference wins; otherwise the playlist's or the service's mode is used.
	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat, the stored preference, with its SEQUENTIAL default, decides the mode
		// whenever preferences exist.
		Playlist.ShuffleMode mode = null;
		mode = loadShuffleModePref();
		if (mode == null)
		{
			if (m_playlist != null)
				mode = m_playlist.shuffleMode;
			else if (m_audioService != null)
				mode = m_audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		if (settings != null)
			mode = Playlist.RepeatMode.valueOf(
				settings.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
		if (settings != null)
			mode = Playlist.ShuffleMode.valueOf(
				settings.getString(SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		return mode;
	}

	private void restoreListPosition()
	{
		// getPreferences uses a file private to this activity class, not the PREFS_NAME file used
		// for the modes. With no saved value, the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (m_layoutManager != null)
				m_layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if (m_layoutManager != null)
		{
			// -1 means no row is fully visible, in which case row 0 is stored.
			int index = m_layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor =
						prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (m_playlist != null)
					{
						// playerState and currentTrack are stored alongside the scroll index.
						editor.putString("playerState",
								m_playlist.playerState.name());
						editor.putInt("currentTrack",
								m_playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the bound service's playlist matches m_playlist; false without a service
		// or a playlist.
		if (m_audioService != null)
			if (m_playlist != null && m_playlist.matches(m_audioService.getPlaylist()))
				return true;
		return false;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no special permission is needed to write system settings, so this gives
		// true.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tm =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone service, so only a device that reports
		// PHONE_TYPE_NONE is treated as having no phone.
		if (tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		return false;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshSpinner()
	{
		// Before the menu exists, the request is only recorded in m_progressActive, and
		// onCreateOptionsMenu expands the item once it has it.
		if (m_refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(m_refreshMenuItem);
			m_progressActive = false;
		}
		else
			m_progressActive = true;
	}

	private void hideRefreshSpinner()
	{
		if (m_refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(m_refreshMenuItem);
		m_progressActive = false;
	}

	private void updateSeekBarAndControls()
	{
		// The seek bar is looked up on every call because onStop drops the reference.
		m_seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (m_seekBar == null)
			return;

		// Without a service, or while it plays another playlist, the bar is disabled and reset and
		// the title shows no_track. The list is redrawn so no row stays marked as playing.
		if ((m_audioService == null) || !isPlayingThisPlaylist())
		{
			m_seekBar.setEnabled(false);
			m_seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			hideLoadingIndicator();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		m_seekBar.setEnabled(true);

		if (m_audioService.hasTrack())
		{
			m_seekBar.setMax(m_audioService.getDuration());
			// The service's now-playing text replaces the title only when none is shown yet or the
			// title is no_track, so an error text set by the receiver is not overwritten here.
			if (m_trackTitleView == null || m_statusText == null ||
				m_statusText.equals(getString(R.string.no_track)))
				setTrackTitle(m_audioService.getNowPlayingText());
			// Update the time indicator
			int pos = m_audioService.getCurrentPosition();
			if (pos != -1)
			{
				m_seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				m_seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = m_audioService.getDuration();
			setTotalTimeText((duration != -1) ?
				TimeFormatter.format(duration) : "0:00");
			// Update the progress indicator
			if (m_audioService.isPlaying())
				m_seekBar.postDelayed(m_seekProgressUpdater, 1000L);
		}
		else
			m_seekBar.setProgress(0);

		// A new listener is installed on each call. A drag seeks the service only while it plays
		// this playlist, but the time text follows the drag in any case.
		m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && m_audioService != null)
				{
					if (isPlayingThisPlaylist())
						m_audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar){}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar){}
		});

		updatePlayPauseButtons(m_audioService.isPlaying());
	}

	private void savePlaylist()
	{
		// The playlist goes to the manager through the static setLoadedPlaylist slot before the
		// SAVE intent is sent, so the manager saves the playlist the screen currently has.
		Intent intent = new Intent("com.GalreNia.Audio628226.PlaylistManager.action.SAVE", null,
			this, Audio628226_PlaylistManager.class);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME",
			"Audio628226_playlist.json");
		Audio628226_PlaylistManager.setLoadedPlaylist(m_playlist);
		startService(intent);
	}

	private void hideLoadingIndicator()
	{
		// Stops the pause blink and makes the time visible again; it does nothing before the time
		// view has been looked up.
		if (m_titleBlinker != null && m_currentTimeView != null)
		{
			m_titleBlinker.stop();
			m_currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Implementation of PlaylistAdapter.ItemClickListener
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, which do not name a row, are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Implementation of PlaylistAdapter.ContextMenuListener
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// An invalid index or a missing playlist leaves the menu empty. Each entry uses its CM
		// group with the row index as item id, which onContextItemSelected relies on.
		if (m_playlist != null && m_playlist.isValidIndex(index))
		{
			AudioItem item = null;
			item = m_playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs phone service, matching the check setRingtone makes
			// before it sets a ringtone.
			if (ringtoneAllowed)
			{
				if (hasPhoneService())
					menu.add(CM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed)
				menu.add(CM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundAllowed)
				menu.add(CM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(CM_SHARE, index, 0, R.string.audio_context_menu_share);
			// The cache entries are offered for a track the cache service can download.
			if (item != null && item.isDownloadable() && m_audioCacheService != null)
			{
				m_audioCacheService.addMenuEntries(menu, index, item.uri);
			}
		}
	}

	////////////////////////////////////////
	//
	// OVERRIDDEN FRAMEWORK CALLBACKS
	//
	////////////////////////////////////////

	@Override
	protected String getActivityTitleForAnalytics()
	{
		 // Used both for analytics and by onItemClick and the play handlers.
		 return getString(R.string.Audio628226_activity_title);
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
		 return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Decided by the shared static helper with the material argument.
		return sm_activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: if the permission is now granted and a request was
		// stored, the flow continues with the storage-permission step; otherwise the stored
		// request is dropped.
		if (requestCode == RC_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (m_permissionRequestType != -1 && m_permissionRequestItem != -1)
					setRingtoneWithPermission(m_permissionRequestType, m_permissionRequestItem);
			}
			else
			{
				m_permissionRequestType = -1;
				m_permissionRequestItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		Intent serviceIntent;
		if (v != null)
		{
			switch (v.getId())
			{
			case R.id.play:
				if (m_audioService != null)
				{
					// The service is given this screen's playlist before play, so tapping play
					// takes playback over from whatever the service held. The track is the
					// playlist's current index, or 0 when there is no playlist.
					m_audioService.setPlaylist(m_playlist);
					m_audioService.startPosition = 0;
					serviceIntent = new Intent(m_audioService.getPlayAction(), null,
						this, m_audioService.getClass());
					serviceIntent.putExtra("com.GalreNia.extra.TRACK_INDEX",
						(m_playlist != null ? m_playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE",
						MODE_STREAM);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (m_audioService != null)
				{
					serviceIntent = new Intent(m_audioService.getPauseAction(), null,
						this, m_audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.stop:
				if (m_audioService != null)
				{
					serviceIntent = new Intent(m_audioService.getStopAction(), null,
						this, m_audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.prev:
				// While the service plays this playlist it moves the track itself; otherwise only
				// the local current index moves and the list is redrawn to show it.
				if (isPlayingThisPlaylist())
				{
					serviceIntent = new Intent(m_audioService.getPreviousAction(), null,
						this, m_audioService.getClass());
					startService(serviceIntent);
				}
				else if (m_playlist != null)
				{
					m_playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					serviceIntent = new Intent(m_audioService.getNextAction(), null,
						this, m_audioService.getClass());
					startService(serviceIntent);
				}
				else if (m_playlist != null)
				{
					m_playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.indicator_shuffle:
				// Toggles between the two shuffle modes, starting from the saved mode rather than
				// from the indicator's look.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode newMode = getRepeatMode();
				switch (newMode)
				{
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
				default:
					break;
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent serviceIntent, cacheIntent;
		AudioItem audioItem;
		// The item id carries the playlist index; -1 goes straight to the framework.
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();
			String title, text;
			switch (groupId)
			{
			case CM_RINGTONE:
				if (!ringtoneAllowed)
					break;
				// Without the system write-settings permission, the user is first sent to that
				// settings screen; the storage-permission step follows in onActivityResult.
				if (canWriteSettings())
					setRingtoneWithPermission(CM_RINGTONE, index);
				else
					requestWriteSettingsPermission(CM_RINGTONE, index);
				break;
			case CM_NOTIFICATION:
				if (!notificationSoundAllowed)
					break;
				if (canWriteSettings())
					setRingtoneWithPermission(CM_NOTIFICATION, index);
				else
					requestWriteSettingsPermission(CM_NOTIFICATION, index);
				break;
			case CM_ALARM:
				if (!alarmSoundAllowed)
					break;
				if (canWriteSettings())
					setRingtoneWithPermission(CM_ALARM, index);
				else
					requestWriteSettingsPermission(CM_ALARM, index);
				break;
			case CM_SHARE:
				if (!shareAllowed)
					break;
				Intent intent = null;
				if (m_playlist != null)
				{
					audioItem = m_playlist.getItem(index);
					if (audioItem != null)
					{
						text = buildListeningText(audioItem);
						// Ensure we actually have text
						if (text.length() == 0)
							text = getString(R.string.listening_to,
								AppInfo.getAppName(this, m_defaultColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
				break;
			case CM_TRACK_INFO:
				if (m_playlist != null)
				{
					if ((audioItem = m_playlist.getItem(index)) != null)
					{
						m_pendingInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case CM_PLAY:
				if (m_playlist == null)
					break;
				if ((audioItem = m_playlist.getItem(index)) == null)
					break;
				if (!audioItem.isDownloadable())
					break;
				if (audioItem.type.isLiveStream())
					break;
				// Two separate request codes from IdGenerator keep the audio-service PendingIntent
				// and the playlist-load PendingIntent apart, so neither matches and reuses the
				// other.
				int reqCode = IdGenerator.next();
				Playlist playlist = m_playlist;
				title = audioItem.title;
				Intent intentAudioService =
						new Intent("com.GalreNia.audio.action.PLAY", null,
							this, AudioService.class);
				intentAudioService.putExtra(
					"com.GalreNia.extra.TRACK_INDEX", index);
				intentAudioService.putExtra(
					"com.GalreNia.extra.PLAYER_TYPE",
					MODE_STREAM);
				if (playlist != null)
					intentAudioService.putExtra(
						"com.GalreNia.extra.PLAYLIST_ID",
						playlist.id);
				intentAudioService.putExtra(
					"com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
					Audio628226_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					intentAudioService.putExtra(
						"com.GalreNia.extra.TITLE", title);
				Intent playlistLoadIntent =
					Audio628226_PlaylistManager.createLoadIntent(this,
						"Audio628226_playlist.json");
				intentAudioService.putExtra(
					"com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(),
						playlistLoadIntent, 0));
				PendingIntent pendingIntentAudioService =
					PendingIntent.getService(this, reqCode, intentAudioService, 0);
				// The play intent goes to the cache service, bound or not, together with the
				// download, and is meant to start playback once the download allows it.
				if (pendingIntentAudioService == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
					break;
				}
				else
				{
					if (m_audioCacheService != null)
						m_audioCacheService.startDownload(audioItem.uri,
							false, true, pendingIntentAudioService);
					else
					{
						// Without a bound cache service, the same download request goes out as a
						// started-service intent with AUTOPLAY true.
						cacheIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", pendingIntentAudioService);
						startService(cacheIntent);
					}
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CM_DOWNLOAD:
				if (m_playlist == null)
					break;
				if ((audioItem = m_playlist.getItem(index)) == null)
					break;
				if (!audioItem.isDownloadable())
					break;
				if (audioItem.type.isLiveStream())
					break;
				// A plain download without autoplay, through the bound service or, failing that, a
				// DOWNLOAD intent with AUTOPLAY false.
				if (m_audioCacheService != null)
					m_audioCacheService.download(audioItem.uri);
				else
				{
					cacheIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				break;
			case CM_STOP_TRANSFER:
				// Cancelling needs the bound cache service; without it the selection is ignored.
				if (m_playlist == null || m_audioCacheService == null)
					break;
				if ((audioItem = m_playlist.getItem(index)) == null)
					break;
				m_audioCacheService.cancelDownload(audioItem.uri);
				break;
			case CM_PLAY_LOCAL:
			case CM_PLAY_ONLINE:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CM_STOP_PLAYBACK:
				if (m_audioService == null)
					break;
				if (m_playlist == null)
					break;
				// Acts only when the row is the current track of the playlist the service is
				// playing; any other row does nothing.
				if (!(m_playlist.matches(m_audioService.getPlaylist()) && m_playlist.isCurrentIndex(index)))
					break;
				m_audioService.startPosition = 0;
				m_audioService.setAutoPlay(false);
				serviceIntent = new Intent(m_audioService.getPauseAction(), null,
					this, m_audioService.getClass());
				startService(serviceIntent);
				break;
			case CM_CLEAR_TRACK:
				if (m_audioService == null)
					break;
				if (m_playlist == null)
					break;
				if (!(m_playlist.matches(m_audioService.getPlaylist()) && m_playlist.isCurrentIndex(index)))
					break;
				m_audioService.startPosition = 0;
				m_audioService.setAutoPlay(false);
				serviceIntent = new Intent(m_audioService.getStopAction(), null,
					this, m_audioService.getClass());
				startService(serviceIntent);
				break;
			case CM_DELETE_MP3:
				if (m_audioService == null)
					break;
				if (m_playlist == null)
					break;
				boolean bRewound = false;
				// For the track now playing here, playback is also moved to 0. For any other row,
				// only the saved cache progress is reset, which requires the cache service.
				if (m_playlist.matches(m_audioService.getPlaylist()) && m_playlist.isCurrentIndex(index))
				{
					m_audioService.startPosition = 0;
					m_audioService.setAutoPlay(false);
					m_audioService.seekTo(0);
					if (m_audioCacheService != null)
						m_audioCacheService.setProgress(m_playlist.getUri(index), 0);
					bRewound = true;
				}
				else if (m_audioCacheService != null)
				{
					m_audioCacheService.setProgress(m_playlist.getUri(index), 0);
					bRewound = true;
				}
				if (bRewound)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			case CM_CLEAR_ALL:
				if (m_playlist == null)
					break;
				if ((audioItem = m_playlist.getItem(index)) == null)
					break;
				// Removes the cached copy through the bound service, or through a DELETE intent
				// when the service is not bound.
				if (m_audioCacheService != null)
					m_audioCacheService.deleteCached(audioItem.uri);
				else
				{
					cacheIntent = new Intent("com.GalreNia.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
					startService(cacheIntent);
				}
				break;
			default:
				// Unknown groups go to the framework; every handled group returns true even when
				// it did nothing.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_localBroadcastManager =
			LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628226_activity_title);

		// The controls stub is inflated before the button lookups so the buttons from the inflated
		// layout can be found. A failed inflation hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null)
				musicControls.setVisibility(View.GONE);
		}

		// Get handles to the various buttons, if we don't have one already.
		if (m_playButton == null)
			m_playButton = (ImageButton)findViewById(R.id.play);
		if (m_playButton != null)
			m_playButton.setOnClickListener(this);

		if (m_pauseButton == null)
			m_pauseButton = (ImageButton)findViewById(R.id.pause);
		if (m_pauseButton != null)
			m_pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// The layout must provide R.id.recycler, because the next line uses it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		m_layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(m_layoutManager);

		// Filled only once per instance; -1 marks it as unset.
		if (m_defaultColor == -1)
			m_defaultColor = AppInfo.getAppNameId(this);

		boolean bTrackInfoPending;
		// Restores the dialog and title state. bTrackInfoPending becomes true if the info dialog
		// was showing or a lookup was still running.
		if (savedInstanceState != null)
		{
			bTrackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			m_showingTrackInfo = bTrackInfoPending;
			m_lastBadHtml = savedInstanceState.getString("LastBad7Html");
			m_pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (m_pendingInfoItem != null)
				bTrackInfoPending = true;
			m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			m_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			m_statusText = savedInstanceState.getString("StatusText");
			if (m_statusText != null)
				setTrackTitle(m_statusText);
			m_progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			m_needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			m_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			bTrackInfoPending = false;

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			m_autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification =
				intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a rotation brings a saved state, so there is no auto-play; a launch from the
		// notification also gives false.
		m_autoPlayPending  =
			(savedInstanceState == null && !fromNotification);

		// Starts loading only if the manager is not already loading. An expandable playlist goes
		// through the manager; otherwise the playlist is built from the resource arrays and shown
		// at once.
		if (!Audio628226_PlaylistManager.isLoading(this))
		{
			m_playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio628226_track_types,
					R.array.Audio628226_track_files);
			if (m_playlistExpandable)
			{
				m_needRefreshAction = true;
				// Reuse a saved playlist for up to a day unless track info is being restored
				loadPlaylistWithMaxAge(!m_showingTrackInfo && !bTrackInfoPending ?
					86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio628226/playlist_10";
				expander = expander
					.fromResources(this,
						R.array.Audio628226_track_files,
						R.array.Audio628226_track_titles,
						R.array.Audio628226_track_descriptions,
						R.array.Audio628226_track_types
					);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				m_playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// While a load is already running, only a fresh start recomputes whether the playlist
			// is expandable; after recreation the restored value stands.
			if (savedInstanceState == null)
				m_needRefreshAction = m_playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio628226_track_types,
						R.array.Audio628226_track_files);
			if (Audio628226_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Handle volume keys correctly.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm =
				(android.view.WindowManager)getSystemService(WINDOW_SERVICE);
		// Records the display rotation at creation time.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			m_lastRotation = display.getRotation();

		// -1 makes applyThemeColors derive the accent from the toolbar theme; onToolbarSwatchReady
		// calls it again later with the theme colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		// DIALOG_TRACK_INFO is built once, and the view kept in m_trackInfoView is refilled by
		// onPrepareDialog. Both of its exits clear m_showingTrackInfo.
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			m_trackInfoView =
				LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result =
				new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(m_trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						m_showingTrackInfo = false;
					}
				})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						m_showingTrackInfo = false;
					}
				})
					.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pd =
				new ProgressDialog(this);
			result = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops a running lookup and removes the dialog, so a
			// later request builds a new one.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (m_infoTask != null)
					{
						m_infoTask.cancel(true);
						m_infoTask = null;
						m_pendingInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its own icon, or removed when shareInMenu
		// is false.
		if (shareInMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Keeps the refresh item only when the playlist needs expanding, and replays a spinner
		// request made before the menu existed.
		if (m_needRefreshAction)
		{
			m_refreshMenuItem = menu.findItem(R.id.refresh);
			if (m_progressActive)
				showRefreshSpinner();
		}
		else
		{
			m_refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so its result does not reach a destroyed screen.
		if (m_infoTask != null)
		{
			m_infoTask.cancel(true);
			m_infoTask = null;
		}
		m_pendingInfoItem = null;
		m_audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eat = false;
		AudioItem audioItem;

		// eat marks the items handled here; anything not eaten is passed to the superclass.
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			eat = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			eat = true;
			break;
		case R.id.repeat_mode_all:
			if (m_playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				eat = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (m_playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				eat = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (m_playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				eat = true;
			}
			break;
		case R.id.share:
			String text = "",title;
			// Without a service track, the text is built from the playlist's current item.
			// Otherwise it uses the service's now-playing text, skipping no_track, and appends the
			// URI for a remote item.
			if (m_audioService == null || !m_audioService.hasTrack())
			{
				if (m_playlist != null && m_playlist.getCurrentIndex() != -1)
					text = buildListeningText(m_playlist.getCurrentItem());
			}
			else
			{
				title = m_audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				audioItem = m_audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppInfo.getAppName(this, m_defaultColor));
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(share);
			eat = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (m_audioService != null)
			{
				Intent i = new Intent(m_audioService.getStopAction(), null,
					this, m_audioService.getClass());
				startService(i);
			}
			eat = true;
			break;
		default:
			break;
		}
		return eat || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so a rebuilt list scrolls back to the same
		// row.
		saveListPosition();
		m_retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		TextView tv;
		View v;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Fills the info dialog only while it is meant to be showing. Each of the five
			// sections is hidden, with its heading and divider, when its text is null or empty.
			if (!m_showingTrackInfo)
				return;
			if (m_trackInfoView == null)
				return;
			if ((tv = (TextView)m_trackInfoView.findViewById(R.id.title_text)) != null)
				tv.setText(m_trackInfoTitle != null && m_trackInfoTitle.length() > 0 ?
					m_trackInfoTitle : getString(R.string.track_has_no_title));
			v = m_trackInfoView.findViewById(R.id.artist_heading);
			View divider = m_trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)m_trackInfoView.findViewById(R.id.artist_text);
			if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0)
			{
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(m_trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (v != null)
					v.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			v = m_trackInfoView.findViewById(R.id.album_heading);
			divider = m_trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)m_trackInfoView.findViewById(R.id.album_text);
			if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0)
			{
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(m_trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (v != null)
					v.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			v = m_trackInfoView.findViewById(R.id.year_heading);
			divider = m_trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)m_trackInfoView.findViewById(R.id.year_text);
			if (m_trackInfoYear != null && m_trackInfoYear.length() > 0)
			{
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(m_trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (v != null)
					v.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			v = m_trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = m_trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)m_trackInfoView.findViewById(R.id.shoutcast_text);
			if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0)
			{
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(m_trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (v != null)
					v.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			v = m_trackInfoView.findViewById(R.id.description_heading);
			divider = m_trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)m_trackInfoView.findViewById(R.id.description_text);
			if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0)
			{
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(m_trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the dialog lays out the text;
					// scrolling now would be limited by the not yet measured height.
					final ScrollView sv =
						(ScrollView)m_trackInfoView.findViewById(R.id.scrollview);
					if (sv != null)
						sv.post(new Runnable() {
							public void run() {
								sv.scrollTo(0, m_trackInfoScrollY);
							}});
				}
			}
			else
			{
				if (v != null)
					v.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			// onPrepareDialog runs on every showDialog, including a dialog the framework restores.
			// With no pending item there is nothing to load, so the progress dialog is removed with a toast.
			// The removal is posted so it runs after this callback returns.
			final AudioItem pendingItem = m_pendingInfoItem;
			// With no pending item, nothing can be looked up. The posted TrackInfoErrorRunnable
			// handles the error after this callback returns.
			if (pendingItem == null)
			{
				if (mainHandler != null)
					mainHandler.post(new TrackInfoErrorRunnable(this));
				return;
			}
			// Live streams use the HTML lookup, unless their URI is the one last recorded as bad,
			// in which case the info dialog opens at once with only title and description.
			if (pendingItem.type.isLiveStream())
			{
				if (isNewBadHtml(pendingItem.uri))
				{
					m_pendingInfoItem = pendingItem;
					HtmlTrackInfoTask.TrackLoadListener callback =
						new Audio628226TrackLoadHandler(this, pendingItem);
					HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
					m_infoTask = htmlTask;
					htmlTask.execute(new String[] { pendingItem.uri });
					return;
				}
				showTrackInfo(pendingItem, LoadResult.empty());
				return;
			}
			m_pendingInfoItem = pendingItem;
			TrackInfoCallback callback = new Audio628226TrackInfoHandler(this, pendingItem);
			// Asset items are read through an AssetFileDescriptor. Example: folder audio and URI
			// a.mp3 open audio/a.mp3; with no folder, the URI is used as it stands. m_playlist
			// must be non-null here.
			if (pendingItem.isAsset())
			{
				AssetMetadataTask assetTask = new AssetMetadataTask(callback);
				m_infoTask = assetTask;
				try
				{
					String filePath = pendingItem.uri;
					String playlistFolder = m_playlist.folder;
					if (playlistFolder != null && !"".equals(playlistFolder))
						filePath = playlistFolder + "/" + filePath;

					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// If the asset cannot be opened, the pending state is cleared and the progress
					// dialog gives way to the title and description. This keeps the dialog from being restored without a task
					// behind it.
					m_infoTask = null;
					m_pendingInfoItem = null;
					if (mainHandler != null)
						mainHandler.post(new ShowEmptyTrackInfoRunnable(this, pendingItem));
				}
				return;
			}
			// Any other item is looked up by URI with the stream task.
			StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
			m_infoTask = streamTask;
			streamTask.execute(new String[] { pendingItem.uri });
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set correct check mark on Shuffle Mode submenu item.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu s = item.getSubMenu();
			if (s != null)
			{
				// The check marks follow the saved modes, so they agree with the toolbar
				// indicators.
				item = s.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		// Set correct check mark on Repeat Mode submenu item.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu s = item.getSubMenu();
			if (s != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = s.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		// Request codes here are the CM ringtone ids passed by setRingtoneWithPermission. A grant
		// continues with the stored index; a denial or empty result only clears the stored
		// request.
		switch (requestCode)
		{
		case CM_RINGTONE:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(m_permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
			break;
		case CM_NOTIFICATION:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(m_permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CM_ALARM:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(m_permissionRequestItem, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		m_permissionRequestType = -1;
		m_permissionRequestItem = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reloaded. EXPANDED triggers a new expansion; SAVED reloads
		// the saved file if it is at most a day old.
		if (m_playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Audio628226_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		m_retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save UI state.
		super.onSaveInstanceState(outState);
		// Saved only when a lookup is running, so onCreate restores a pending lookup only when
		// there was one.
		if (m_pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", m_pendingInfoItem);
		outState.putString("LastBad7Html", m_lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// stored value is left out.
		if (m_showingTrackInfo && m_trackInfoView != null)
		{
			View sv = m_trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				m_trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", m_trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", m_trackInfoTitle);
		outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
		outState.putString("TrackInfoArtist", m_trackInfoArtist);
		outState.putString("TrackInfoYear", m_trackInfoYear);
		outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
		outState.putString("TrackInfoDescription", m_trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", m_progressActive);
		outState.putBoolean("NeedRefreshAction", m_needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", m_playlistExpandable);
		outState.putString("StatusText", m_statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		m_podcastPlaybackMode = PodcastPreferences.getPlayerType(this);
		// Binds once per start. onStop unbinds and resets both flags.
		if (!m_serviceBound && !m_bindPending)
		{
			m_bindPending = true;
			Intent intent = new Intent("com.GalreNia.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", MODE_STREAM);
			bindService(intent, m_audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!m_cacheServiceBound)
			m_cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), m_cacheServiceConnection, BIND_AUTO_CREATE);
		// Each receiver is registered once per start. onStop unregisters it and sets it to null,
		// so the next onStart registers a new one.
		if (m_audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
			filter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
			filter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
			filter.addAction("com.GalreNia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_audioServiceReceiver = new AudioServiceReceiver();
			if (m_audioServiceReceiver != null)
				m_localBroadcastManager.registerReceiver(m_audioServiceReceiver, filter);
		}
		if (m_setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_setRingtoneReceiver = new SetRingtoneReceiver();
			if (m_setRingtoneReceiver != null)
				m_localBroadcastManager.registerReceiver(m_setRingtoneReceiver, filter);
		}
		if (m_playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.GalreNia.Audio628226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.GalreNia.Audio628226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.GalreNia.Audio628226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.GalreNia.Audio628226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.GalreNia.Audio628226.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_playlistManagerReceiver = new PlaylistManagerReceiver();
			if (m_playlistManagerReceiver != null)
				m_localBroadcastManager.registerReceiver(m_playlistManagerReceiver, filter);
		}
		// Run at the end so the controls reflect the service state as far as it is known at this
		// point; onServiceConnected refreshes them again.
		updateSeekBarAndControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving one.
		if (m_playlistExpandable)
			if (!Audio628226_PlaylistManager.isSaving(this))
				savePlaylist();
		if (m_cacheSyncTask != null)
		{
			m_cacheSyncTask.cancel(true);
			m_cacheSyncTask = null;
		}

		// Unbinds when either flag is set, which also covers a bind whose connection never
		// arrived, and resets both flags so onStart binds again.
		if (m_serviceBound || m_bindPending)
		{
			unbindService(m_audioServiceConnection);
			m_serviceBound = false;
			m_bindPending = false;
		}
		if (m_cacheServiceBound)
		{
			unbindService(m_cacheServiceConnection);
			m_cacheServiceBound = false;
			m_audioCacheService = null;
		}
		if (m_audioServiceReceiver != null)
		{
			m_localBroadcastManager.unregisterReceiver(m_audioServiceReceiver);
			m_audioServiceReceiver = null;
		}
		if (m_setRingtoneReceiver != null)
		{
			m_localBroadcastManager.unregisterReceiver(m_setRingtoneReceiver);
			m_setRingtoneReceiver = null;
		}
		if (m_playlistManagerReceiver != null)
		{
			m_localBroadcastManager.unregisterReceiver(m_playlistManagerReceiver);
			m_playlistManagerReceiver = null;
		}
		// Dropped view references are looked up again after the next start.
		m_trackTitleView = null;
		m_seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchRgb, int themeRgb)
	{
		// -1 means no vibrant swatch, in which case the controls background keeps its colour; the
		// theme colour is applied either way.
		if (vibrantSwatchRgb != -1)
		{
			m_toolbarColor = vibrantSwatchRgb;
			LinearLayout lll = (LinearLayout)
				findViewById(R.id.music_controls);
			if (lll != null)
				lll.setBackgroundColor(m_toolbarColor);
		}
		applyThemeColors(themeRgb);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	////////////////////////////////////////
	//
	// INNER CLASSES
	//
	////////////////////////////////////////

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist playlist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if ("com.GalreNia.Audio628226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service gets the new playlist only if it has ours or none.
				boolean serviceHasThePlaylist =
					(m_audioService != null &&
						(m_audioService.getPlaylist() == null ||
							m_audioService.getPlaylist().matches(m_playlist)));
				// The saved modes override whatever the loaded file holds.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				if ((playlist = Audio628226_PlaylistManager.getLoadedPlaylist()) != null)
				{
					m_playlist = playlist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = shuffleMode;
					adoptPlaylistState(m_playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again right after adoption.
					savePlaylist();
					if (serviceHasThePlaylist)
					{
						m_audioService.setPlaylist(m_playlist);
						m_audioService.startPosition = 0;
					}
					updateSeekBarAndControls();
					// A paused service restores the blinking pause indicator, which a new list
					// would otherwise not show.
					if (m_audioService != null && isPlayingThisPlaylist() &&
						m_audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (m_titleBlinker != null)
							m_titleBlinker.start();
					}
				}
			}
			else if ("com.GalreNia.Audio628226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, or one too old, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.GalreNia.Audio628226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The service gets the new playlist only if it has ours or none.
				boolean serviceHasThePlaylist =
					(m_audioService != null &&
						(m_audioService.getPlaylist() == null ||
							m_audioService.getPlaylist().matches(m_playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				if ((playlist = Audio628226_PlaylistManager.getLoadedPlaylist()) != null)
				{
					m_playlist = playlist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = shuffleMode;
					adoptPlaylistState(m_playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceHasThePlaylist)
					{
						m_audioService.setPlaylist(m_playlist);
						m_audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.GalreNia.Audio628226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.GalreNia.Audio628226.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus. Only ERROR_EXPANDING is acted on, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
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

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts about other playlists
			if (!isPlayingThisPlaylist())
				return;

			if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must hold a PlaybackState name; valueOf throws on null or on an
				// unknown name.
				String stateName =
					intent.getStringExtra("com.GalreNia.extra.STATE");
				intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				// Preparing shows the pause button at once, so the user can stop a stream still
				// loading, and resets the time to 0:00.
				case Preparing:
					if (m_audioService != null)
						setTrackTitle(m_audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					hideLoadingIndicator();
					if (m_seekBar != null)
						m_seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					if (m_seekBar == null)
						m_seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (m_seekBar != null)
						m_seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					hideLoadingIndicator();
					// After a stop, a real title is cleared, while no_track stays as it is.
					if (m_statusText != null &&
							!m_statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					// updateSeekBarAndControls sets the bar maximum to the new duration and starts
					// the one-second poll.
					updateSeekBarAndControls();
					updatePlayPauseButtons(true);
					hideLoadingIndicator();
					break;

				// Paused blinks the time until playback resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					if (m_titleBlinker != null)
						m_titleBlinker.start();
					break;

				default:
					break;
				}

				// Notify adapter that data has changed as either
				// play or pause has "changed".
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (m_seekBar != null)
				{
					// Update the seek position on the seekBar
					int pos =
						intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
					m_seekBar.setProgress(pos);
					// Update the displayed "current position" text
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. After a stop, new text clears a shown title
				// instead of replacing it.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (m_audioService != null)
				{
					if (m_audioService.getState() ==
						AudioService.PlaybackState.Stopped)
					{
						if (m_statusText != null &&
							!m_statusText.equals(getString(R.string.no_track)))
						{
							// The text is cleared once playback has stopped.
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.GalreNia.broadcast.ERROR".equals(action))
			{
				// Show the service's error message in the track title
				String error =
						intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// An error message replaces the title until the next title update.
					setTrackTitle(error);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio628226 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The fields are read once on the background thread; a later change on the main thread
			// does not reach this run.
			Playlist playlist = activity.m_playlist;
			AudioCacheService audioCache = activity.m_audioCacheService;
			AudioService player = activity.m_audioService;
			boolean bUpdateListView = false;
			if (playlist != null && audioCache != null)
			{
				boolean bStorageAvailable = NetworkPolicy.isCacheAllowed();
				boolean bDownloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (player != null)
				{
					boolean bPlayingThisPlaylist =
						playlist.matches(player.getPlaylist());
					// Outside this playlist, AudioItem.empty() stands for the current item, so no
					// playlist item counts as current.
					AudioItem currentItem = bPlayingThisPlaylist ?
						player.getCurrentItem() : AudioItem.empty();
					int maxItem = playlist.size();
					bUpdateListView = false;
					for (int i = 0; i < maxItem && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String playUri = item.uri;
						boolean bIsCurrentItem = AudioItem.areSame(item, currentItem);
						if (audioCache.hasItem(playUri))
						{
							CacheItem cacheItem = audioCache.getItem(playUri);
							// Worked case: an entry marked available whose file is gone, or whose
							// storage is not allowed, is marked unavailable. A DOWNLOADED entry
							// not marked available becomes available if its file exists, and is
							// reset to NONE if not.
							if (cacheItem.available)
							{
								if (!(bStorageAvailable && activity.cacheFileExists(audioCache, cacheItem.fileName)))
								{
									audioCache.setAvailable(playUri, false);
									bUpdateListView = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (bStorageAvailable && activity.cacheFileExists(audioCache, cacheItem.fileName))
									audioCache.setAvailable(playUri, true);
								else
									audioCache.setState(playUri, CacheItem.CacheState.NONE);
								bUpdateListView = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are downloaded when downloads are allowed. PLAYING or
							// STREAMING entries that are no longer the current track become
							// STOPPED.
							if (bDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									audioCache.download(item.uri);
							}
							// Streamed items that are no longer being played
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) &&
								(!bPlayingThisPlaylist || !bIsCurrentItem))
							{
								audioCache.setState(playUri, CacheItem.CacheState.STOPPED);
								bUpdateListView = true;
							}
						}
						// The current track gets STREAMING or PLAYING while the service plays, and
						// PAUSED while it is paused. In any other player state, continue skips the
						// list update for this item.
						if (bPlayingThisPlaylist && bIsCurrentItem)
						{
							if (player.isPlaying())
								audioCache.setState(playUri,
									player.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING);
							else if (player.isPaused())
								audioCache.setState(playUri, CacheItem.CacheState.PAUSED);
							else
								continue;
							bUpdateListView = true;
						}
					}
				}
				else
				{
					// Without a bound player, only file availability is reconciled, with the same
					// rules as above.
					int maxItem = playlist.size();
					bUpdateListView = false;
					for (int i = 0; i < maxItem && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String playUri = item.uri;
						if (audioCache.hasItem(playUri))
						{
							CacheItem cacheItem = audioCache.getItem(playUri);
							if (cacheItem.available)
							{
								if (bStorageAvailable && activity.cacheFileExists(audioCache, cacheItem.fileName))
									continue;
								audioCache.setAvailable(playUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (bStorageAvailable && activity.cacheFileExists(audioCache, cacheItem.fileName))
									audioCache.setAvailable(playUri, true);
								else
									audioCache.setState(playUri, CacheItem.CacheState.NONE);
							}
							bUpdateListView = true;
						}
					}
				}
			}
			else if (activity.m_playlist != null)
			{
				AudioCacheService cacheService = activity.m_audioCacheService;
			}
			return bUpdateListView;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean returned by doInBackground. A cancelled task, or one with no change,
			// leaves the list as it is.
			Boolean bUpdateListView = (Boolean)result;
			if (!isCancelled() && bUpdateListView && activity.recyclerView != null)
			{
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
		}
	}
}
