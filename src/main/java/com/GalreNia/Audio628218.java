/*
 * Shows a playlist of audio tracks with player controls and keeps it in step with a bound
 * AudioService and AudioCacheService. On creation the list is either built at once from resource
 * arrays or requested from Audio628218_PlaylistManager, which loads a saved file or expands the
 * resources and answers with local broadcasts that PlaylistManagerReceiver turns into the playlist
 * field. Each time the list changes it is handed to the audio service, and AudioServiceReceiver
 * keeps the seek bar, times, title and play/pause buttons in line with the playback broadcasts.
 * Long clicks open a context menu for track info dialogs, ringtone, notification and alarm sounds,
 * sharing and cache actions, several of which pass through permission dialogs first. onStart must
 * bind the services and register the receivers before they are used, and onStop saves the
 * playlist, cancels the cache sync task, unbinds and unregisters in turn.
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

public class Audio628218 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /** Fields */
    private static boolean initialized = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /** Constants */
    private static final String LOADED_PLAYLIST_FILENAME = "Audio628218_playlist.json";

    /**
     * -1 means the app name id has not been looked up yet; onCreate resolves it once through
     * AppInfo.getAppNameId and the share actions use it for the fallback "listening to" text.
     */
    int appId = -1;

    /**
     * Id given to every playlist built from the resource arrays, both in onCreate and in
     * expandPlaylist.
     */
    private static final String ALL_TRACKS_KEY = "Audio628218/playlist_4";

    /**
     * Carry a ringtone request across the storage and write-settings permission steps; -1 means
     * nothing is pending, and every path that ends or abandons the request puts both back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index passed to setRingtoneWithPermission or requestWriteSettingsAccess,
     * not a RingtoneManager type; onRequestPermissionsResult passes it back to setRingtone as the
     * index.
     */
    private int pendingRingtoneType = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Saved instance state bundle keys
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs: showDialog creates them through onCreateDialog and fills or
     * starts them in onPrepareDialog each time they are shown.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int PROGRESS_DLG_ID = 3;

    // Context menu groups
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int PLAYLIST_INFO_GROUP_ID = 6;
    private static final int SAVE_TO_CACHE_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int REMOVE_CACHE_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int CONTINUE_PLAY_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESTART_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    // Ringtone permission request codes
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen, recognised in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Used to read the first fully visible row on pause and to scroll back to it when the adapter
     * is set.
     */
    protected LinearLayoutManager layoutManager;

    String trackTitle;              // Current track's title, etc.
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Set when track info is requested and cleared when the fetch finishes, fails or is cancelled;
     * if it survives a recreation, onCreate treats the info dialog as showing.
     */
    AudioItem pendingItem;          // AudioItem pending being retrieved
    int trackInfoScrollY;           // The scroll position for the metadata dialog

    /**
     * Held so the progress dialog's cancel listener and onDestroy can cancel the running metadata
     * task.
     */
    TrackInfoTask trackInfoTask;    // Task for retrieving track metadata

    /**
     * Compared with a live stream's URI by isNewStatusHtml to decide whether the station page must
     * be fetched again; saved and restored with the instance state.
     */
    volatile String lastStatusHtml; // Last status HTML retrieved from the Shoutcast status page

    /**
     * One Toast reused by showToast so that quick taps replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * When set, the next refreshAdapter or service connection starts track 0 if the service is
     * idle, and then clears it; onCreate clears it at start.
     */
    private boolean pendingRefresh;

    /**
     * Cleared by the dialog's OK and cancel listeners, so a recreated activity does not show the
     * info dialog again after it was dismissed.
     */
    boolean showingTrackInfo;       // True to show the track info dialog

    // Toolbar
    private int toolbarColor;
    /**
     * Returned by getHandleCustomWindowColor and isToolbarEnabled respectively.
     */
    private static final boolean DEFAULT_HANDLE_CUSTOM_WINDOW_COLOR = false;
    private static final boolean DEFAULT_CAN_UPDATE_TOP_BAR = true;

    // Colors
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * The list shown by the adapter; may be null until the playlist manager answers, and may be
     * swapped for the service's own instance when the two lists match.
     */
    private Playlist playlist;

    private boolean needRefresh;            // True if refresh is needed
    private boolean retainingConfig;        // True while retaining config on orientation change
    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
     * can start the spinner later; kept across recreation.
     */
    private boolean progressPending;        // True if should be showing progress
    /**
     * Decided in onCreate by Playlist.isExpandable from the track type and file arrays; when true
     * the list is loaded or expanded by the manager service and saved in onStop.
     */
    private boolean playlistExpandable;     // True if playlist expansion is supported

    /**
     * Null until the options menu is built, and kept null when the refresh entry is removed, so
     * the spinner calls then only update progressPending.
     */
    private MenuItem refreshItem;

    /**
     * serviceBound is true while connected; bindRequested guards against a second bindService
     * while one is pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the connection is made and cleared in onDestroy, so it can keep the last reference
     * after a disconnect.
     */
    private AudioService audioService;

    /**
     * A non-null receiver is registered with broadcastManager; onStart registers any that are null
     * and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService cacheService; // AudioCacheService object or null if not bound
    /**
     * Set from bindService's return value in onStart, so a bind that fails leaves it false and
     * onStop does not try to unbind.
     */
    private boolean cacheBound;

    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share entry is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    // UI elements
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;         // Title view
    private TextView totalTimeView;     // TextView for total time
    private TextView currentTimeView;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;         // View for track info that shows up in a pop-up dialog

    /**
     * Kept even when the title view is missing so onSaveInstanceState can store it; compared with
     * the "no track" string to decide whether a title may be replaced.
     */
    private String statusText;          // Text currently shown as the track title

    /**
     * Started when the cache service connects and cancelled in onStop before the services are
     * unbound.
     */
    private CacheSyncTask cacheTask;

    /**
     * Next visibility for the current-time view; the blinker runnable flips it each time it runs.
     */
    private boolean blinkVisible = false;   // Used for blinking the current time text box

    // Android handler for posting runnables
    private final Handler handler = new Handler();

    /**
     * Playlist index from the AutoPlayTrack intent extra, or -1; it is played once when both the
     * list and the service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;     // Track to automatically play

    // Report rotation so we can handle fullscreen mode
    private int lastRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi itemAdHelper;

    /**
     * Local broadcasts carry all service and playlist manager notifications handled here; it must
     * be set in onCreate before onStart registers the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    // Connection to the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef gives the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs after audioService is set so the seek bar, times and buttons can read the
            // service state.
            updateSeekBarState();

            // Paused on this playlist after a reconnect: the time display blinks just as when a
            // Paused broadcast arrives.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {      // Not playing, so start blinking
                    blinker.start();
                }
            }

            // If the service holds a non-empty list that matches ours, its instance is adopted so
            // both share the current index and state; if it holds none or an empty one it gets
            // ours; a different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Reset in the same way wherever a playlist is handed to the service
                        // without asking it to play.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the AutoPlayTrack extra is played once the service is
                // up, if it is stopped or paused on another list. It is then reset to -1 so a later
                // reconnect does not play it again. pendingRefresh is also cleared so track 0 is
                // not started as well.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Update toolbar icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. bindRequested stays set, so onStop still unbinds, and
            // audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection: the service instance comes from the
            // ServiceBinder's serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before mergeAndDelete is given the activity's own cache
            // file, and the sync task is started only after both calls.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628218_cache.dat");
            // The task reads its activity field in doInBackground, so it must be set before
            // execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio628218.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value here; onStop clears it when it unbinds.
            cacheBound = false;
            itemAdHelper = null;
        }
    };

    // Blinker object
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, and the time then reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Handles the received broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Also returns when no service or playlist is available, because
            // isCurrentPlaylistPlaying is false then.
            if (! isCurrentPlaylistPlaying()) {
                return; // Ignore broadcasts for other playlists
            }

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not an exact PlaybackState
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);
                switch (state) {
                    case Preparing:     // Preparing a track
                        if (audioService != null) {
                            // Show track title
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);       // Show pause button
                        stopBlinking();             // Stop blinking time indicators

                        // Seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Current time
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:       // Stopped playing
                        // onStop sets seekBar to null, so it is looked up again before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);      // Show play button
                        stopBlinking();                     // Stop blinking time indicators

                        // Clear title unless "no track" is shown
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:       // Playing a track
                        updateSeekBarState();
                        updatePlayPauseButtons(true);       // Show pause button
                        stopBlinking();                     // Stop blinking time indicators
                        break;

                    case Paused:        // Paused playback
                        updatePlayPauseButtons(false);      // Show play button
                        if (blinker != null) {      // Start blinking time indicators
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws every row so the playlist icons follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();     // Update playlist icons
                }
            } else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates are applied only when the seek bar has been looked up; a
                    // missing extra moves it to 0.
                    int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track title, etc.
                String str = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows "No Track"; non-empty text is blanked while the
                // service is stopped, unless "No Track" is already shown.
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);     // Use "No Track" as the text
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        str = "";
                    }
                }
                setTrackTitle(str);     // Update track title

            } else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String msg = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the received broadcasts from the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GalreNia.Audio628218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded from a file.
                // The service takes the loaded playlist if it has none or already uses this one.
                boolean playlistIsCurrent = true;
                // Decided before the playlist field is replaced: true when a service exists and
                // either has no list or has one matching the old playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsCurrent = false;
                }

                // Set up to retain repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through a static slot rather than in the
                // broadcast.
                Playlist loadedPlaylist = Audio628218_PlaylistManager.getLoadedPlaylist();

                // Use the new playlist and restore modes
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles the service's current item and state with the new list before the
                    // adapter is refreshed.
                    mergeLoadedPlaylist(playlist);
                    refreshAdapter();       // Reload adapter if it has been initialized

                    // Update toolbar icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back at once through the same static handoff.
                    savePlaylistFile();     // Save the loaded playlist

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls now that the service may hold the new list.
                    updateSeekBarState();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {      // Not playing, so start blinking
                            blinker.start();
                        }
                    }
                }
            } else if ("com.GalreNia.Audio628218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to expanding the list from the resource arrays; PLAYLIST_EXPANDED or
                // ERROR follows.
                expandPlaylist();   // Use the resources playlist instead
            } else if ("com.GalreNia.Audio628218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded from resources.
                boolean playlistIsCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsCurrent = false;
                }

                // Set up to retain repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio628218_PlaylistManager.getLoadedPlaylist();

                // Use the new playlist and restore modes
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist(playlist);
                    refreshAdapter();       // Reload adapter if it has been initialized

                    // Update toolbar icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();    // Hide spinner icon

            } else if ("com.GalreNia.Audio628218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.GalreNia.Audio628218.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred in the PlayListManager service.
                String status = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when STATUS is not an exact
                    // PlaylistStatus name.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);

                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            // The playlist couldn't be expanded.
                            hideRefreshAction();
                            break;
                        default:
                            // Ignore
                            break;
                    }
                }
            }
        }

        /**
         * Merges a playlist loaded from file with the one used by the audio service.
         * @param loadedList A playlist loaded from file
         */
        private void mergeLoadedPlaylist(Playlist loadedList) {
            if (audioService != null && loadedList != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null) {
                    Playlist.checkState();
                    // When the service's list is already the activity's list, only the playback
                    // state is copied.
                    if (! activePlaylist.isEqualTo(playlist)) {
                        if (! activePlaylist.matches(loadedList)) {
                            return;
                        }

                        // Match audio service's current item with the loaded playlist
                        int trackIndex = activePlaylist.getCurrentIndex();
                        // The service's index is kept when it is valid in the loaded list and
                        // points to the same item.
                        if (trackIndex == -1 || ! loadedList.isValidIndex(trackIndex) || ! AudioItem.areSame(
                                    loadedList.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem curItem = audioService.getCurrentItem();
                            if (curItem != null) {      // Use current audio service item
                                trackIndex = loadedList.indexOf(curItem);
                                if (trackIndex == -1) {
                                    trackIndex = loadedList.indexOfUri(curItem.uri);
                                }
                            } else {
                                // With no current item in the service the index stays -1, so the
                                // loaded list's own current index is kept.
                                trackIndex = -1;        // No track
                            }
                        }

                        if (loadedList.isValidIndex(trackIndex)) {
                            loadedList.setCurrentIndex(trackIndex);
                        }
                    }

                    // Match the playback state
                    loadedList.playerState = audioService.getState();
                }

                audioService.setPlaylist(loadedList);       // Set or update playlist
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Handles the received broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks the parent with the "material" key through the shared helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return DEFAULT_CAN_UPDATE_TOP_BAR;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return DEFAULT_HANDLE_CUSTOM_WINDOW_COLOR;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628218_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local initialization
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628218_activity_title);

        // Music controls
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            // With View.NO_ID the inflated root keeps the id from its own layout; if inflation
            // gives nothing the stub is hidden.
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            if (music_controls.inflate() == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // Audio controls
        if (playButton == null) {
            // The buttons may already have been looked up, so they are found only when still null;
            // all route to onClick.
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

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            // Resolved once per activity instance; the share actions use it for the app name
            // fallback.
            appId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo;        // True when showing track info
        if (savedInstanceState != null) {   // Restore state

            // Restore track info state
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastStatusHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // A metadata fetch in progress when the activity was destroyed counts as showing info,
            // so the saved list is loaded with max age 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restore status text
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Puts the saved title back into the title view straight away.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingInfo = false;
        }

        // Get parameter to automatically play a track
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, so nothing is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so a restored or fresh activity starts with no pending start of track 0.
        pendingRefresh = false;

        /*
            Load playlist file, if one exists.  If not, expand the playlist from resource arrays.
         */
        if (! Audio628218_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628218_track_types,
                            R.array.Audio628218_track_files);
            if (playlistExpandable) {
                needRefresh = true;         // Show refresh action button

                // A saved list up to 86400000 milliseconds (24 hours) old is accepted; while track
                // info is shown or being fetched, 0 is passed instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built at once from the title, description,
                // file and type arrays, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = ALL_TRACKS_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio628218_track_files,
                        R.array.Audio628218_track_titles,
                        R.array.Audio628218_track_descriptions,
                        R.array.Audio628218_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();       // Expand resources into playlist
                refreshAdapter();
            }

        } else {
            // With no saved state the flags are worked out again; after a recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628218_track_types, R.array.Audio628218_track_files);
            }
            if (Audio628218_PlaylistManager.isExpanding(this)) {
                // An expansion still in progress keeps its spinner across the recreation.
                showRefreshAction();    // Show spinner
            }
        }

        // Init the volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Report rotation so we can handle fullscreen mode
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Rotation recorded at creation for fullscreen handling.
            lastRotation = display.getRotation();
        }

        // Apply colors to activity
        applyColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service to enable user interface synchronization
        if (!serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.GalreNia.audio.action.START", null, this,
                    AudioService.class);
            // The player type extra is fixed at 0 here and in the other play intents.
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The bind result is stored directly, so cacheBound is true from the moment the bind
            // is accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register AudioService change broadcasts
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

        // Register SetRingtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio628218.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register PlaylistManager service broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio628218.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date even before the service connects; with no service they
        // show the "No Track" state.
        updateSeekBarState();       // Update seek bar and other UI changes
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists managed by the playlist manager are refreshed on restart; a status of
        // EXPANDED expands again, SAVED reloads with the 24-hour limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            // Expand again or reload the playlist, depending on the manager's state
            PlaylistStatus status = Audio628218_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row, the player state and the current track are stored so the
        // list can be scrolled back later.
        saveScrollPosition();       // Save track list scroll position

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change; onPause clears it.
        retainingConfig = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves state of the activity when it is killed by the system.
     * @param oldInstanceState Bundle to hold the saved state
     */
    @Override
    public void onSaveInstanceState(Bundle oldInstanceState) {
        // Stores the track info state, spinner and refresh flags and the status text so onCreate
        // can restore them after the process or activity is recreated.
        super.onSaveInstanceState(oldInstanceState);

        // Save track info state
        if (pendingItem != null) {
            oldInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        oldInstanceState.putString(LAST_BAD7_HTML, lastStatusHtml);
        oldInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is stored only while the info dialog shows; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                oldInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        oldInstanceState.putString(TRACK_INFO_TITLE, trackTitle);
        oldInstanceState.putString(TRACK_INFO_ALBUM, trackAlbum);
        oldInstanceState.putString(TRACK_INFO_ARTIST, trackArtist);
        oldInstanceState.putString(TRACK_INFO_YEAR, trackYear);
        oldInstanceState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        oldInstanceState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        oldInstanceState.putBoolean(START_PROGRESS_WHEN_READY, progressPending);
        oldInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        oldInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save status text
        oldInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist to a file if playlist expansion is supported
        if (playlistExpandable
                && ! Audio628218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task reads cacheService and audioService, so it is cancelled before both
        // services are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind that has not connected yet, so a pending connection is also
        // released.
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

        // Unregister audio service change broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from ringtone service broadcast
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from playlistManager service broadcast
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are found again on next use, since the receivers and updateSeekBarState look
        // them up when null.
        titleView = null;
        seekBar = null;

        // In case it was showing
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handle the result of the write settings permission request
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Permission has been granted.  Set ringtone
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    // Write access granted: continues with the storage permission step for the
                    // stored kind and playlist index.
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code chooses the sound type and the stored playlist index chooses the track;
        // a denial only clears the pending state.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means there is no valid row to play.
        if (position < 0) {
            return;
        }

        // Play a new track
        playTrackAt(position);

        // The event name and analytics title are computed but not stored.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates a context menu.  This is for long clicks in the RecyclerView.
     * @param menu ContextMenu instance to populate
     * @param position Index of recently selected Recycler item
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Get the playlist item
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(PLAYLIST_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a phone radio, as reported by
            // isCellularPhone.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }

            // The cache entries are offered for a track the cache service can download.
            if (item != null && item.isDownloadable() && cacheService != null) {
                cacheService.addMenuEntries(menu, position, item.uri);
            }
        }
    }

    /**
     * Handles context menu item clicks.  This is for long click in the RecyclerView.
     * @param item The selected MenuItem
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == PLAYLIST_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem curItem = playlist.getItem(index);
                if (curItem != null) {
                    // onPrepareDialog starts the metadata fetch for this item when the progress
                    // dialog is shown.
                    pendingItem = curItem;
                    showDialog(PROGRESS_DLG_ID);    // Show indeterminate progress spinner
                                                    // and get metadata
                }
            }
            return true;
        }

        Intent serviceIntent = null;
        boolean needsRender = false;

        switch (groupId) {
            case RINGTONE_GROUP_ID:
                // Select the handset ringtone
                if (ringtoneAllowed) {
                    // With write-settings access the storage permission step follows; otherwise
                    // the user is first sent to the system settings screen.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsAccess(RINGTONE_REQUEST_CODE, index);
                    }
                }
                break;

            case NOTIFICATION_GROUP_ID:
                // Select the notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsAccess(NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                break;

            case ALARM_GROUP_ID:
                // Select the alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsAccess(ALARM_REQUEST_CODE, index);
                    }
                }
                break;

            case SHARE_GROUP_ID:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem curItem = playlist.getItem(index);
                        if (curItem != null) {
                            String str = buildNowPlayingText(curItem);
                            // Falls back to the app name when the item produced no text.
                            if (str.length() == 0) {
                                str = getString(R.string.listening_to, AppInfo.getAppName(
                                        this, appId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads a non-live track into the cache and plays it once it is cached. A pending
            // play intent carries the index, playlist id, manager prefix, title and a second
            // pending intent that reloads the saved playlist file for the service.
            case SAVE_TO_CACHE_GROUP_ID:
                // Save item to the cache and play it once cached
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable()
                                && ! track.type.isLiveStream()) {
                            // A fresh request code for each pending intent keeps them from being
                            // taken as the same PendingIntent and overwriting each other's extras.
                            int requestCode = IdGenerator.next();

                            Playlist curList = playlist;
                            String itemTitle = track.title;

                            Intent playIntent = new Intent(
                                    "com.GalreNia.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                            if (curList != null) {
                                playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID",
                                        curList.id);
                            }

                            playIntent.putExtra(
                                    "com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio628218_PlaylistManager.getActionPrefix());

                            if (itemTitle != null && ! itemTitle.isEmpty()) {
                                playIntent.putExtra("com.GalreNia.extra.TITLE", itemTitle);
                            }

                            // Intent to load the full local playlist
                            Intent playlistIntent
                                    = Audio628218_PlaylistManager.createLoadIntent(this,
                                    LOADED_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            playlistIntent,
                                            0));

                            PendingIntent playIntentPending =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            playIntent,
                                            0);     // Pending intent to play item

                            // When the cache service is bound it starts the download directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set hands it the pending
                            // play intent.
                            if (playIntentPending != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri,
                                            false,
                                            true,
                                            playIntentPending);
                                } else {
                                    // Use service to cache item, then handle play action
                                    Intent cacheIntent = new Intent(
                                            "com.GalreNia.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.GalreNia.extra.FROM_URI",
                                            track.uri);
                                    cacheIntent.putExtra(
                                            "com.GalreNia.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra(
                                            "com.GalreNia.extra.AUTOPLAY_INTENT",
                                            playIntentPending);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case DOWNLOAD_GROUP_ID:
                // Download an item into the cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable()
                            && ! track.type.isLiveStream()) {
                        // Unbound cache service: the DOWNLOAD intent is sent with AUTOPLAY false
                        // and started after the switch.
                        if (cacheService == null) {
                            // AudioCacheService is not bound, so send it an intent
                            Intent downloadIntent = new Intent(
                                    "com.GalreNia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.GalreNia.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra(
                                    "com.GalreNia.extra.AUTOPLAY",
                                    false);
                            serviceIntent = downloadIntent;
                        } else {
                            cacheService.download(track.uri);
                        }
                    }
                }
                break;

            case DELETE_GROUP_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Unbound cache service: a DELETE intent for the track's URI is started
                        // after the switch.
                        if (cacheService == null) {
                            // AudioCacheService is not bound, so send it an intent
                            Intent deleteIntent = new Intent(
                                    "com.GalreNia.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.GalreNia.extra.FROM_URI",
                                    track.uri);
                            serviceIntent = deleteIntent;
                        } else {
                            cacheService.deleteCached(track.uri);
                        }
                    }
                }
                break;

            case REMOVE_CACHE_GROUP_ID:
                // Cancels the download of the selected playlist item
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case PLAY_GROUP_ID:
            case CONTINUE_PLAY_GROUP_ID:
                // Play the selected track index
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_GROUP_ID:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;

            case STOP_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;

            // On the current track of the playing list this seeks to 0 and resets cached progress;
            // on any other track it only resets cached progress, when the cache service is bound.
            // Example: restarting row 4 while row 2 plays sets row 4's stored progress to 0 and
            // leaves playback alone.
            case RESTART_GROUP_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needsRender = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        needsRender = true;
                    }

                    if (needsRender) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return (super.onContextItemSelected(item));     // Pass to superclass
        }

        // Started only after the switch so cases needing an unbound service can share one call.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the toolbar with its icon, or removed when showShareAction
        // is false.
        if (showShareAction) {
            MenuItem entry = menu.findItem(R.id.share);
            if (entry != null) {
                entry.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (entry != null) {
                    entry.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    entry.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when the list can be refreshed; a spinner requested
        // before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();    // Begin showing progress indicator
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class variant that takes the inflater and a false flag.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Ticks the shuffle and repeat submenu entries to match the modes in effect.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the "off" entry; ONE_TRACK and ALL_TRACKS pick their own entries.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent serviceIntent;
        boolean consumed = false;

        // The shuffle entries leave consumed false, so the superclass also sees them; every other
        // handled entry marks the event consumed.
        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";

                // Share currently playing item if any, otherwise current playlist item, if any
                if (audioService != null && audioService.hasTrack()) {
                    String titleStr = audioService.getNowPlayingText();
                    if (titleStr != null && titleStr.length() > 0
                            && !titleStr.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, titleStr);
                    }

                    // Add the stream's URI to the text
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {    // Use the app name instead
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.refresh:
                // Refresh (expand) the playlist
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a message that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed =  true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed =  true;
                }
                break;
            default:
                break;
        }

        // Process other menu items
        return (consumed || super.onOptionsItemSelected(item));
    }

    @Override
    public void onDestroy() {
        // Cancel a track info task if it's active
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns the "Ringtone", "Notification Sound", or "Alarm Sound".
     * @param type The type of ringtone
     * @return The corresponding type name
     */
    private String getRingtoneLabel(int type) {
        int name_id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name_id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name_id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name_id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(name_id));
    }

    /**
     * Handles clicks on the music control buttons.
     * @param v The clicked view.
     */
    @Override
    public void onClick(View v) {
        Intent serviceIntent;  // General purpose service intent if needed

        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands this activity's list to the service, replacing any other
                    // list. TRACK_INDEX is playlist.getCurrentIndex(), which can be -1. It is 0 only
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    serviceIntent.putExtra("com.GalreNia.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // When the service plays this list it moves the track; otherwise only the list's
            // selection moves and the rows are redrawn.
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    serviceIntent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    serviceIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The toggle shows a message; the options menu entries pass no message.
            case R.id.indicator_shuffle:
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing a message for
            // each step.
            case R.id.indicator_repeat:
                // Cycle repeat mode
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case PROGRESS_DLG_ID:
                // Indeterminate progress spinner while getting the metadata
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and removes the dialog so it is
                                // rebuilt next time; with no task running the cancel does nothing
                                // more.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);     // Stop the metadata task
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(PROGRESS_DLG_ID);  // Remove the spinner dialog
                                }
                            }
                        });
                break;

            case DLG_TRACK_INFO:
                // Inflate view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                dialog = new android.support.v7.app.AlertDialog.Builder(
                        this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo =  false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case PROGRESS_DLG_ID:
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live stream: the station page is downloaded only when its URI differs from
                    // lastStatusHtml; otherwise the dialog opens with an empty status result.
                    if (item.type.isLiveStream()) {
                        if (isNewStatusHtml(item.uri)) {
                            // Download the status page of the station
                            pendingItem = item;
                            ItemLoadCallback callback =
                                    new ItemLoadCallback(this, item);
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
                            trackInfoTask = htmlTask;

                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            // The same status page can be used
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        ItemInfoCallback callback =
                                new ItemInfoCallback(this, item);

                        // Asset track: the playlist folder is prepended, e.g. folder "music" and
                        // uri "a.mp3" give "music/a.mp3", while a null or empty folder leaves the
                        // URI as is.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Apply resources path from playlist
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                // Get rid of spinner dialog
                                if (handler != null) {
                                    handler.post(new ResetDialogTask(this, item));
                                }
                            }
                        } else {
                            // Any other track has its metadata read from the stream URI itself.
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});     // Read metadata from the stream
                        }
                    }
                } else if (handler != null) {
                    handler.post(new InfoErrorTask(this));
                }
                break;

            case DLG_TRACK_INFO:
                // Each section below is shown only when its text is non-empty and hidden
                // otherwise, and missing views are skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                (trackTitle == null || trackTitle.length() == 0)
                                        ? getString(R.string.track_has_no_title)
                                        : trackTitle);
                    }

                    // Show artist, album, release year, shoutcast, and description as applicable

                    // Artist section
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album section
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Release year section
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info section
                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Long description section
                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore scroll position of scrolled view
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text is laid out;
                                // the offset is the one saved with the instance state or 0 for a
                                // fresh dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,  trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /** COMMON METHODS */

    /**
     * Builds the "listening to" text for an item.
     * @param item The item to describe
     * @return The text to share
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // Add the URI of web streams
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a ringtone once external storage may be written, asking for the permission if needed.
     * @param requestCode Permission request code for the ringtone kind
     * @param index Index of the playlist item
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used because the dialog may be
                                        // answered after other requests changed the fields.
                                        ActivityCompat.requestPermissions(Audio628218.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }

        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the user to allow writing system settings.
     * @param requestCode Permission request code for the ringtone kind
     * @param index Index of the playlist item
     */
    private void requestWriteSettingsAccess(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    // The data URI names the package whose write access is
                                    // requested.
                                    intent.setData(Uri.parse("package:com.GalreNia"));
                                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                    return;
                                }
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts SetRingtoneService for a playlist item.
     * @param index Index of the playlist item
     * @param type RingtoneManager type of the sound
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Copies the track info of an item and a stream status into the dialog fields.
     */
    private void fillTrackInfo(AudioItem item, LoadResult status) {
        String shoutcastText;
        if (status != null && status != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = status.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(status.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(status.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult status) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DLG_ID);
                    fillTrackInfo(item, status);
                    // A new info dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable tinted with the icon color; SHUFFLE keeps the
     * current drawable and tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list, reshuffling it for SHUFFLE, and to the service's
     * list, which is reshuffled only when its order differs from the activity's. The mode is
     * stored as PLAYLIST_MODE, which getShuffleMode reads first from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously so the stored mode is in place before the next read.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable; OFF is
     * tinted with the icon color and the repeat modes with the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, updates the icon and stores it as
     * REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the pause button while playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's list; in all other cases the
        // play button shows.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if a cached file exists for the given path.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String path) {
        // False for a null service or an empty path; otherwise checks the file at the service's
        // path for that name.
        return service != null && path != null && path.length() > 0
                && new File(service.getPath(path)).exists();
    }

    /**
     * Returns true if the given status page differs from the last one retrieved.
     */
    private boolean isNewStatusHtml(String uri) {
        // A null URI counts as not new, so no page is fetched for it.
        return uri != null && !uri.equals(lastStatusHtml);
    }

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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playing the given track of the playlist.
     */
    private void playTrackAt(int index) {
        // The list's current index is set even when playback cannot start. Playback needs both an
        // adapter row at that index and a connected service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next title update finds the view again.
            titleView = null;
            // If the connection dropped, the play intent is also used to bind again, and the
            // controls update once onServiceConnected runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarState();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the text first so it survives even when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Expand the playlist from resources.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.GalreNia.Audio628218.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628218_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = ALL_TRACKS_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio628218_PlaylistManager.setLoadedPlaylist(expander.build());

        // Start expansion of items from resources
        serviceIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628218_track_files);
        serviceIntent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628218_track_titles);
        serviceIntent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628218_track_descriptions);
        serviceIntent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628218_track_types);

        serviceIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", LOADED_PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshAction();    // Show progress indicator
    }

    /**
     * Sets up or updates the adapter and starts a pending automatic playback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio628218));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !listsMatch) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay track and no pending refresh nothing more is done.
                if (!pendingRefresh) {
                    return;
                }
                boolean listsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !listsMatch) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Attempts to get the activity's preferences.
     * @return SharedPreferences object
     */
    private SharedPreferences getPrefs() {
        // Modes are kept in this named file, apart from the activity's own preferences that hold
        // the scroll position.
        return getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns repeat mode to use for the playlist.
     * @return RepeatMode to use
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns shuffle mode to use for the playlist.
     * @return ShuffleMode to use
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the previously saved repeat mode as a RepeatMode object.
     * @return RepeatMode object, or null if there are no preferences
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not an exact RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads the previously saved shuffle mode as a ShuffleMode object.
     * @return ShuffleMode object, or null if there are no preferences
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not an exact ShuffleMode name.
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the track list to the saved position.
     */
    private void restoreScrollPosition() {
        // Reads the row saved by saveScrollPosition from the activity's own preferences, 0 when
        // none was saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the current scroll position of the playlist to a shared preference.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Get first visible item position to restore later
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {     // Save state and track number
                        // The player state and current track are stored with the row whenever a
                        // playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service uses this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's list matches this one, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
        // does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as the spinner; if the item does not exist yet,
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;     // Show once the menu item exists
        }
        progressPending = pending;
    }

    /**
     * Collapses the spinner if the item exists and always drops a pending request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, so programmatic setProgress calls from the updater
                        // and broadcasts do not loop back into the service; seeking also needs the
                        // service to play this list.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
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
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Immediately saves the current playlist to its file.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.GalreNia.Audio628218.PlaylistManager.action.SAVE", null,
                this, Audio628218_PlaylistManager.class);
        saveIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", LOADED_PLAYLIST_FILENAME);
        Audio628218_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Loads a saved playlist file if it isn't missing or too old.
     * @param maxAgeMillis Maximum age of a playlist to be used in milliseconds
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.GalreNia.Audio628218.PlaylistManager.action.LOAD", null,
                this, Audio628218_PlaylistManager.class);
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", LOADED_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void stopBlinking() {
        // Does nothing until the current-time view has been looked up, since the blinker only
        // toggles that view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout used in onCreate.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int headingColor) {
        // A background color of -1 leaves the controls bar as it is; the heading color is passed
        // on, and -1 there means the theme color.
        if (bgColor != -1) {
            // Set music controls background color
            toolbarColor = bgColor;
            LinearLayout music_controls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(headingColor);
    }

    // Update colors used for icons, fonts, etc.
    private void applyColors(int headingColor) {
        if (headingColor == -1) {    // Use theme's primary color
            int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                headingColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, styleResId));
                accentColor = headingColor;
            }
        } else {
            accentColor = headingColor;
        }

        // Icons use the toolbar theme's accent if one is set
        iconColor = accentColor;
        int itemColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (itemColorId != 0) {
            iconColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, itemColorId), accentColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(accentColor);
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio628218 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            // With no playlist or no cache service nothing is checked and false is returned.
            if (list != null && cache != null) {
                boolean storageReady = NetworkPolicy.isCacheAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (player != null) {
                    // Current-item states are assigned only when the player plays this list;
                    // otherwise an empty item stands in so no track counts as current.
                    boolean isCurrentList = activity.playlist.matches(player.getPlaylist());
                    AudioItem currentItem = isCurrentList ? player.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = AudioItem.areSame(track, currentItem);
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // An available record whose file is missing or whose storage is
                                // not ready becomes unavailable; a DOWNLOADED record that is not
                                // marked available becomes available if its file exists, or goes
                                // back to NONE.
                                if (cacheItem.available) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cache, cacheItem.fileName))) {
                                        cache.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
                                        cache.setAvailable(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start once downloading is allowed; a record
                                // left PLAYING or STREAMING for a track that is no longer current
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is when stopped.
                            if (isCurrentList && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only file availability is checked, as in the branch
                    // above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.available) {
                                    if (storageReady && activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed as the task result for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only if something changed and the task was
         * not cancelled.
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
