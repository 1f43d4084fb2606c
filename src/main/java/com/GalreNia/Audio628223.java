/*
 * Shows a playlist of audio tracks with playback controls, and binds to a playback service and a
 * cache service while the activity is started. The playlist is either built directly from resource
 * arrays or loaded or expanded by a playlist manager service, whose local broadcasts make this
 * activity adopt the manager's current playlist and pass it to the playback service. The playback
 * service reports state, position, title and errors through local broadcasts. A receiver applies
 * them to the seek bar, time labels, play and pause buttons and track title, and a runnable polls
 * the position once a second while playing. Shuffle and repeat modes are stored in shared
 * preferences and copied into both the activity's playlist and the service's. Each track's context
 * menu can set ringtones after the write-settings and storage-permission steps, share text, show a
 * track info dialog and drive cache downloads.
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
 * Activity to play audio files.
 */
public class Audio628223 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts, which onStart registers for state,
     * now-playing text, position, track change and error actions. A broadcast is acted on only
     * while the service holds a playlist that matches this activity's playlist, so playback
     * started from another playlist leaves this screen's controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingCurrentPlaylist is also false while the service is not yet bound or no
            // playlist exists, so broadcasts that arrive before either is ready are dropped.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

                // The state extra must be present and must hold the exact name of a PlaybackState
                // constant. Enum.valueOf throws on a null or unknown name, and nothing here
                // catches the exception.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // The seek bar is looked up again because onStop sets the cached reference to
                    // null. The title is blanked only when some text other than the no-track
                    // message is shown, so a no-track message stays visible after a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showLoadingStatus();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While paused, the play button is shown. The blinker toggles the visibility
                    // of the current-time label until showLoadingStatus stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // the current time blinks while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // updateSeekBar reads the duration and position again, reattaches the seek
                    // listener and schedules the periodic position poll while the service reports
                    // it is playing. showLoadingStatus ends any pause blinking.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showLoadingStatus();
                        break;

                    // During preparation, the pause button is already shown and progress is reset
                    // to zero. This way the controls look as if the track is playing before the
                    // service reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showLoadingStatus();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Every handled state change redraws all rows so each row's playing or paused mark
                // follows the service. recyclerView is set in onCreate and is expected to be
                // non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar takes from getDuration. It is formatted the same way for the
                    // current-time label.
                    int seekPosition = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTrack =
                        intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track message. A real title is blanked
                // while the service is stopped, unless the no-track message is already shown,
                // which matches the Stopped case above.
                if (currentTrack == null || currentTrack.length() == 0) {
                    currentTrack = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        currentTrack = "";
                    }
                }
                setTrackTitle(currentTrack);
            } else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                // The error message replaces the track title. A broadcast without a message leaves
                // the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. Loaded and expanded results replace this
     * activity's playlist with the manager's current one. A failed load starts an expansion, and
     * an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist, before it is replaced. It is true when the
                // service has no playlist or holds one matching what this screen showed, which is
                // when the service should follow the new list.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The modes are read before the playlist is replaced, so the stored preference, or
                // the old playlist as a fallback, overrides whatever modes the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the current playlist in static state. A null result leaves the
                // screen, the service and the stored file as they were.
                Playlist p = Audio628223_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateAudioService carries the service's current track over into the new
                    // list's selection when the service holds a matching playlist. The adapter is
                    // then bound to the new list, and the indicators are redrawn from the stored
                    // modes.
                    updateAudioService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends the loaded playlist, now carrying the current modes, back to the
                    // manager so the stored file holds them.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After the seek bar is refreshed, blinking starts again when the service is
                    // paused on this playlist, as in the Paused broadcast case.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the list is expanded from the resource
                // arrays instead. startPlaylistExpand also shows the refresh spinner.
                startPlaylistExpand();
            } else if ("com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption steps as for a loaded playlist, without a save, because the
                // expand request already asks the manager to save after expanding. The spinner
                // stops even when the manager has no playlist.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio628223_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.GalreNia.Audio628223.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect, which is stopping the spinner that startPlaylistExpand started.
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


    /**
     * Background task started when the cache service connects. It walks every playlist item and
     * brings each cache entry's availability and state in line with the files on disk, the network
     * policy and what the player is doing. It returns a Boolean telling onPostExecute whether the
     * rows need redrawing. The activity field must be set before execute, and onStop cancels the
     * task, which ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio628223 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // brings the cache states of the playlist's items in line with the
            // files on disk and with what the audio service is playing
            boolean updateUI = false;
            // Both services are copied into locals once, so the null assignment to
            // audioCacheService in onStop does not affect a loop that is already running.
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService player = activity.audioService;
            if (activity.playlist != null && cacheService != null) {
                // keepCached decides whether a finished download may stay marked available.
                // autoCache decides whether queued items may start downloading during this pass.
                boolean keepCached = NetworkPolicy.isCacheAllowed();
                boolean autoCache = NetworkPolicy.isDownloadAllowed();

                if (player != null) {
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current track.
                    boolean isPlaylistReady = activity.playlist.matches(player.getPlaylist());

                    AudioItem currentItem;
                    if (isPlaylistReady) {
                        currentItem = player.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    updateUI = false;
                    // Checks isCancelled on every item so a cancel from onStop ends the walk after
                    // the current item.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesPlaying = AudioItem.areSame(item, currentItem);

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // An entry marked available loses that mark when keeping is not
                                // allowed or its file no longer exists. For example, a downloaded
                                // file deleted from disk gives enabled false, so setAvailable(uri,
                                // false) runs and the rows are redrawn.
                                if (cacheItem.available) {
                                    boolean enabled = keepCached &&
                                            activity.isCachedFileAvailable(cacheService, cacheItem.fileName);

                                    if (!enabled) {
                                        cacheService.setAvailable(uri, false);
                                        updateUI = true;
                                    }
                                } else {
                                    // A downloaded entry that is not yet marked available becomes
                                    // available when its file exists and keeping is allowed.
                                    // Otherwise its state goes back to NONE, so it is no longer
                                    // shown as downloaded.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean enabled = keepCached &&
                                                activity.isCachedFileAvailable(cacheService, cacheItem.fileName);

                                        if (enabled) {
                                            cacheService.setAvailable(uri, true);
                                        } else {
                                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateUI = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and only for downloadable items that are not live
                                // streams, the same rule the context menu uses.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not on, or on any item while the service holds another
                                    // playlist, is changed to STOPPED.
                                    if (!isPlaylistReady || !matchesPlaying) {
                                        cacheService.
                                                setState(uri, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // The item the service is on is then marked STREAMING or PLAYING by
                            // how the service plays it, or PAUSED. In any other player state its
                            // mark is left as set above.
                            if (isPlaylistReady && matchesPlaying) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (player.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only availability is reconciled. Each continue skips
                    // updateUI for an entry that needed no change, so the rows are redrawn only
                    // when some entry actually changed.
                    int trackCount = activity.playlist.size();
                    updateUI = false;
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.available) {
                                    boolean enabled = keepCached &&
                                            activity.isCachedFileAvailable(cacheService, cacheItem.fileName);

                                    if (!enabled) {
                                        cacheService.setAvailable(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean enabled = keepCached &&
                                                activity.isCachedFileAvailable(cacheService, cacheItem.fileName);

                                        if (enabled) {
                                            cacheService.setAvailable(uri, true);
                                        } else {
                                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updateUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object differsObject) {
            Boolean differs = (Boolean) differsObject;
            if (!isCancelled() && differs && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * Shared by every instance. isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private ServiceConnection playerConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    int appNameId = -1;
    /**
     * Ring type (1 to 3) and track index held while the write-settings screen or the storage
     * permission prompt is open. Both are -1 when no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls and the active indicators. applyThemeColors replaces this starting
     * value with a color taken from the theme or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the inactive indicators. applyThemeColors sets it to a blend of the toolbar theme
     * color and primaryColor.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Set when the player connection reports the service connected, and cleared on disconnect or
     * in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStop unbinds even when the connection has not
     * reported yet, and onStart does not bind a second time.
     */
    private boolean bindRequested = false;
    /**
     * The four flags below gate the ringtone, notification, alarm and share entries of the track
     * context menu and their handlers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    /**
     * Blink phase of the current-time label. It flips on every blinker tick.
     */
    private boolean textToggle = false;
    /**
     * Created on the thread that constructs the activity. showTrackInfo and the lookup error paths
     * post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private AudioService audioService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used and reset
     * once the playlist and the service are both available.
     */
    private int autoPlayTrack = -1;
    /**
     * Set from the result of bindService in onStart, and again when the connection arrives, so it
     * is already true while the connection is still pending.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    private CacheBinding pendingCacheItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The fields below hold the track info dialog's state and content. onSaveInstanceState saves
     * them and onCreate restores them when the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * Compared with a track's URI in isNewStatus to decide whether a live stream's info must be
     * fetched. It is also saved with the instance state.
     */
    volatile String lastHtml;
    /**
     * Track whose info is being looked up. It is set before showDialog(DIALOG_GET_TRACK_INFO) so
     * onPrepareDialog knows which track to query.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    private Blinker blinkTimer;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh action in the options menu. It is set when the playlist can be expanded.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean configChanging;
    /**
     * Requests playback of track 0 once the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. The receivers compare it with the no-track message, and
     * it is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * The service connections and the blinker are built per instance because their callbacks write
     * this activity's fields. When the cache service connects, the service reference is kept, the
     * cache file is selected, mergeAndDelete is called with this activity's own cache file name,
     * and only then is a new sync task started. The sync therefore runs against the state left by
     * both calls.
     */
    public Audio628223() {
        configChanging = false;
        playerConnection = createPlayerConnection();
        cacheBound = false;
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio628223_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio628223.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // The next onStart binds again because cacheBound is false. Any pending cache
                // binding is dropped.
                cacheBound = false;
                pendingCacheItem = null;
            }
        };
        // On each blinker tick the current-time label is shown or hidden depending on textToggle,
        // which is then flipped, so the label blinks while playback is paused.
        blinkTimer = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(textToggle ? View.VISIBLE : View.INVISIBLE);
                    textToggle = !textToggle;
                }
            }
        });
        autoPlayPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        boolean handled;

        // Shuffle selections set the mode and still pass the item on to the superclass. Repeat
        // selections count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // return the list to the same row when the expanded playlist arrives.
                saveListPosition();

                startPlaylistExpand();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.share: {
                // The service's now-playing text is preferred, with the remote URI appended. For
                // example, "Song A" with remote URI U becomes the listening_to string for "Song
                // A", then a space and U. Without a track in the service, the playlist's current
                // item is described. The app name is the last fallback.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.stop:
                // The stop request goes to the service as an intent with its own stop action,
                // rather than as a direct method call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Every context menu item carries the track index as its item id and an action as its group
     * id. onCreateItemContextMenu adds groups 1 to 4 and 6 and hands the menu to the cache
     * service's addMenuEntries. A handled group returns true even when a null service or playlist
     * meant nothing was done.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Setting a ringtone, notification or alarm sound first needs permission to change
                // system settings on newer platforms. requestWriteSettingsSet stores the request
                // and onActivityResult retries it. requestRingtoneSet then handles the storage
                // permission.
                case 1:     // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(RING_TYPE_RINGTONE, index);
                        } else {
                            requestWriteSettingsSet(RING_TYPE_RINGTONE, index);
                        }
                    }
                    break;

                case 2:     // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(RING_TYPE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsSet(RING_TYPE_NOTIFICATION, index);
                        }
                    }
                    break;

                case 3:     // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(RING_TYPE_ALARM, index);
                        } else {
                            requestWriteSettingsSet(RING_TYPE_ALARM, index);
                        }
                    }
                    break;

                case 4:     // share
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            // Builds the same description as the share action, with the app name
                            // as a fallback, but for the selected row instead of the current
                            // track.
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String itemText = buildNowPlayingText(selectedItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: {   // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // onPrepareDialog reads pendingItem to start the lookup, so it must be
                            // set before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                }
                break;

                // Queues a download whose completion should start playback. The PLAY intent
                // carries the index, the playlist id, the manager's action prefix, the title, and
                // a PendingIntent that reloads the stored playlist file. It is then wrapped in a
                // PendingIntent for the cache service to fire.
                case 11: {  // cache and play when downloaded
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps the system from
                            // returning an existing PendingIntent with an equal intent. Such a
                            // PendingIntent would carry another request's extras, because flags 0
                            // keeps the old extras.
                            final int requestCode = IdGenerator.next();

                            final Playlist p = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.GalreNia.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
                            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                            if (p != null) {
                                intent.putExtra("com.GalreNia.extra.PLAYLIST_ID", p.id);
                            }

                            intent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio628223_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.GalreNia.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio628223_PlaylistManager.
                                    createLoadIntent(this, "Audio628223_playlist.json");
                            intent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // When the cache service is not bound, the same request is sent as
                                // a DOWNLOAD intent. The autoplay flag and the play PendingIntent
                                // go along as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Downloads to the cache without playing. It uses the bound service when there is
                // one, otherwise a DOWNLOAD intent with autoplay false.
                case 12: {  // download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case 13: {  // cancel download
                    // Cancelling is possible only while the cache service is bound. There is no
                    // intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // Both groups start playback of the chosen row through playTrack.
                case 14:
                case 15:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:    // pause
                    if (audioService != null && playlist != null) {
                        // Acts only when the service holds this playlist and the row is its
                        // current track. Start position and autoplay are cleared before the pause
                        // intent is sent.
                        boolean matchesPlaying = playlist.matches(audioService.getPlaylist());
                        if (matchesPlaying && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:    // stop
                    if (audioService != null && playlist != null) {
                        boolean matchesPlaying = playlist.matches(audioService.getPlaylist());
                        if (matchesPlaying && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: {  // reset
                    // On the service's current track, this seeks to 0 and clears the cached
                    // progress. On any other track, only the cached progress is cleared, and only
                    // while the cache service is bound. The rows are redrawn when either path
                    // changed something.
                    if (audioService != null && playlist != null) {
                        boolean updateUI = false;

                        boolean matchesPlaying = playlist.matches(audioService.getPlaylist());
                        if (matchesPlaying && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            updateUI = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                updateUI = true;
                            }
                        }

                        if (updateUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19:    // uncache
                    // Deletes the cached copy through the bound service, or otherwise through a
                    // DELETE intent to the cache service.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.GalreNia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Groups not listed here go to the superclass. An item id of -1 does too,
                    // through the return below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds share text from an item. The title is followed by whichever of artist, album and year
     * are set, in parentheses and separated by commas. For example, title T with artist A and year
     * Y gives "T (A, Y)". Remote items also get a space and their URI. Without a title, the URI
     * alone is used. The result is always wrapped in the listening_to string, even when it is
     * empty.
     */
    private String buildNowPlayingText(final AudioItem item) {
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
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                text = title;

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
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
     * Stores the ring type and track index, then checks the storage permission. If it is granted,
     * the sound is set at once and the stored request is cleared. Otherwise the ring type itself
     * is used as the permission request code, so onRequestPermissionsResult can tell which sound
     * was asked for.
     */
    private void requestRingtoneSet(final int requestType, final int index) {
        // ringtone, notification or alarm
        pendingRequestCode = requestType;
        pendingRequestValue = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform advises showing a rationale, a confirmation dialog comes first. OK
            // asks for the permission, while Cancel or dismissal clears the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628223.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            switch (requestType) {
                case RING_TYPE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RING_TYPE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RING_TYPE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Polls the service's playback position into the seek bar and the current-time label. It
     * reposts itself every PERIODIC_UPDATE_INTERVAL while the service is playing, so polling ends
     * on its own once playback stops or pauses.
     */
    private class PeriodicUpdaterRunnable implements Runnable {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position. The bar is given -1, which the progress
                // bar clamps to its minimum, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, PERIODIC_UPDATE_INTERVAL);
                }
            }
        }
    }

    /**
     * A single instance, so every postDelayed call schedules the same Runnable object.
     */
    private final Runnable progressRunnable = new PeriodicUpdaterRunnable();


    /**
     * The pause button is shown, and the play button hidden, only when playing and the service is
     * on this playlist. The two buttons are always shown in opposite states. Views are looked up
     * lazily because onStop drops some cached views.
     */
    private void updatePlayPauseButtons(final boolean isItPlaying) {
        boolean showPauseButton = isItPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(final String title) {
        // Stored even when the title view cannot be found, because the receivers and
        // onSaveInstanceState use statusText as the shown title.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Seek listener attached in updateSeekBar. Only user drags act. The service seeks only while
     * it is on this playlist, but the time label follows the drag in either case.
     */
    private class SimpleOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop sets it to null. With the
     * service on this playlist, the bar is enabled and filled from the service's duration and
     * position. Otherwise the controls are reset to a stopped, no-track display.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, nothing was shown yet, or the no-track message is shown. This keeps
                    // an error text or a blanked title in place.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the position polling only while the service reports it is playing.
                    // PeriodicUpdaterRunnable keeps it going after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PERIODIC_UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener());

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showLoadingStatus();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Redraws the shuffle button. Sequential mode uses the shuffle icon in the inactive color.
     * Shuffle keeps the current icon and uses the active color, and any other mode falls back to
     * the inactive look.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist, reshuffling it when turned on, and then to the
     * service's playlist. The mode is stored under PLAYLIST_MODE. The toast appears only when text
     * is given, which the indicator button passes and the menu does not.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field. From here on, "playlist" is the service's list and
        // "this.playlist" is the screen's list.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the screen's
                // list, which was just reshuffled. When both names refer to the same object,
                // hasSameOrder is expected to be true, so the list is not shuffled twice.
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service and to this screen's playlist, redraws the indicator,
     * stores the mode under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is shown. Otherwise the last saved
        // trackInfoScrollY is written, as long as it was saved before.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628223_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady uses to find them.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the track info dialog was showing or an info lookup was pending before
        // recreation. It changes the age limit passed to the playlist load below.
        boolean trackInfoPending = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track should start on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio628223_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628223_track_types,
                    R.array.Audio628223_track_files);
            if (playlistExpandable) {
                // ensure the refresh action appears in the options menu
                needRefresh = true;

                // The age limit is 24 * 3600 * 1000 = 86,400,000 ms, one day, unless a track info
                // dialog is shown or pending, in which case 0 is passed.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? (24 * 3600 * 1000L) : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628223/playlist_8";
                // The non-expandable list uses the same id, load mode, stored modes and owner
                // class as startPlaylistExpand, but is built synchronously without the manager.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio628223_track_files,
                        R.array.Audio628223_track_titles,
                        R.array.Audio628223_track_descriptions,
                        R.array.Audio628223_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                // On a first launch while the manager is busy, expandability is worked out
                // directly. After recreation, the saved flags restored above are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628223_track_types,
                        R.array.Audio628223_track_files);
            }
            if (Audio628223_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys change music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and the stream player type.
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.GalreNia.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
            filter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.GalreNia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio628223_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RING_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RING_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RING_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service this screen's playlist and asks it to play the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.GalreNia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service is on this playlist, previous and next are sent to it.
                // Otherwise only the screen's selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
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
                // Each press cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                switch (getRepeatMode()) {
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

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            android.view.MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final android.view.Menu menu) {
        android.view.MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                shuffleMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        android.view.MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int whichId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        whichId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        whichId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                repeatMenuItem = subMenu.findItem(whichId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // The list's scroll position is saved on every pause, so the next refreshPlaylistAdapter
        // can restore it.
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    private SharedPreferences getPrefs() {
        // The shuffle and repeat modes live in this named preference file. The list position uses
        // the activity's own preference file instead.
        return getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. Because loadShuffleMode supplies SEQUENTIAL for a missing
        // key, the playlist, service and default fallbacks apply only when no preference file is
        // returned.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode. A missing key yields OFF from loadRepeatMode, so the other
        // fallbacks apply only without a preference file.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored string must be a ShuffleMode constant name. valueOf throws on any other
            // value.
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private static String getEventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void restoreListPosition() {
        // Scrolls the list to the row index saved by saveListPosition, or to row 0 when none was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Uses the first row that is fully visible. RecyclerView.NO_POSITION (-1), for example
            // when no row is fully shown, is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playlist's player state name and current index are stored next to the
                    // scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result;
        // The write-settings check exists from Android 6.0 (API 23). Older versions grant it with
        // the app, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private void requestWriteSettingsSet(final int requestType, final int index) {
        // Stores the request, then asks the user to open the system screen that allows this app to
        // change system settings. OK opens it with REQUEST_WRITE_SETTINGS so onActivityResult can
        // retry. Cancel or dismissal drops the request.
        pendingRequestCode = requestType;
        pendingRequestValue = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.GalreNia"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                }
        );
    }

    private void setRingtone(int index, int type) {
        // The checks run in this order: external storage mounted, playlist present, index valid,
        // track not a live stream, and a phone radio when a ringtone is being set. Each failure
        // shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder
        // and the ringtone type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneRadio() {
        boolean result;
        // A missing telephony manager is counted as having a phone radio, so the ringtone option
        // is not hidden in that case.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int type) {
        // Callers pass only the three RingtoneManager types. Any other type throws
        // IllegalArgumentException.
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * -1 means no color was given, so the contrast color of the toolbar theme becomes the primary
     * tint. If the theme attribute resolves to 0, the previous primaryColor stays. The secondary
     * tint is a blend of the theme color and the primary tint, or equal to the primary tint
     * without a theme.
     */
    private void applyThemeColors(int appColor) {

        if (appColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                appColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
                primaryColor = appColor;
            }
        } else {
            primaryColor = appColor;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, theme),
                    primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(mutedColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The three ring types double as permission request codes, so their values must not clash with
     * other request codes handled in onRequestPermissionsResult.
     */
    private static final int RING_TYPE_RINGTONE = 0x01;
    private static final int RING_TYPE_NOTIFICATION = 0x02;
    private static final int RING_TYPE_ALARM = 0x03;
    private static final int PLAYER_TYPE_STREAM = 0;
    private static final int REQUEST_WRITE_SETTINGS = 0x32;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * postDelayed takes milliseconds, so the position is polled once per second while playing.
     */
    private static final long PERIODIC_UPDATE_INTERVAL = 1000L;

    /**
     * When the player connects, the service is stored, the seek bar and blinking are updated, and
     * the two playlists are reconciled. A matching, non-empty service list replaces the screen's
     * list, so both share one object. Otherwise the screen's list is pushed to the service. Any
     * pending auto-play then runs and the indicators are redrawn.
     */
    private ServiceConnection createPlayerConnection() {
        return new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updateSeekBar();

                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        // the service already has this playlist, so adopt its copy
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // The service's list is empty or missing, so it takes this screen's list.
                        // Autoplay and start position are cleared so the push alone does not start
                        // playback.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending auto-play request is handled now that the service is known.
                    // autoPlayTrack takes precedence; autoPlayPending alone plays index 0.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
    }

    /**
     * Passes a newly adopted playlist to the service. If the service holds an unrelated list,
     * nothing is changed. If it holds a matching list that is not equal to this one, the track the
     * service is on is selected in the new list. Both callers assign the field first, so playlist
     * and newPlaylist are the same object here.
     */
    private void updateAudioService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // keep the track that the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only while the new list holds the item
                    // the service reports as current there. Otherwise the new list is searched by
                    // item, then by URI, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // For example, if the service's list is on index 3 but the new list holds
                        // that item at index 5, indexOf returns 5. If the item is not found by
                        // equality, a URI search decides, and -1 leaves the selection untouched.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows and saved state show it,
                // even when the playlists are equal.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    boolean isCachedFileAvailable(final AudioCacheService cacheService, final String fileName) {
        // True only for a non-empty file name whose path, as resolved by the cache service, exists
        // on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Called by the lookup listeners with the result. Clears the pending lookup, then posts the
     * dialog work through the handler, so it runs on the handler's thread whatever thread the
     * listener used.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // With a real result, the song title follows the track title after a blank
                    // line. Listener counts and bitrate fill the statistics section, with a status
                    // of 0 shown as offline and anything else as online. Without a result, only
                    // the track title is shown.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        int resId;
                        resId = loadResult.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;

                        trackInfoShoutcast = getString(resId) + separator +
                                getString(R.string.metadata_current_listeners,
                                        loadResult.currentListeners, loadResult.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners,
                                        loadResult.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        loadResult.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always left empty here, so onPrepareDialog hides
                    // their sections. The description comes from the playlist item, and the dialog
                    // opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatus(audioItem.uri);
                }
            });
        }
    }

    private void showToast(final String message) {
        // One Toast is reused and its text replaced, so repeated indicator presses update the
        // message on screen.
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

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the button code.
        // Dismissing the dialog another way calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    // The track-info helpers end the lookup through these.
    void endProgressTickles() { pendingTask = null; }
    void updateViewHeaderButtons() { pendingItem = null; }
    void setTrackInfoLabels() { trackInfoScrollY = 0; }

    private boolean isNewStatus(final String uri) {
        // True for a URI that differs from lastHtml. A null URI always counts as not new.
        return uri != null && !uri.equals(lastHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(final android.view.ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered for a track the cache service can download.
            if (audioItem != null && audioItem.isDownloadable() && audioCacheService != null) {
                audioCacheService.addMenuEntries(menu, index, audioItem.uri);
            }
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row, then sends a PLAY intent for it after giving the service this playlist with
     * autoplay off. The item is taken from the adapter, and nothing is sent without it or without
     * a service. titleView is set to null so the next title update looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            // After a disconnect, the same PLAY intent is used to bind again. Otherwise the
            // controls are refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void startPlaylistExpand() {
        // Asks the manager to expand the playlist from the resource arrays and save the result to
        // the playlist file. The manager's current playlist is first seeded with an expander-built
        // list that carries this screen's id, modes and owner. The refresh spinner then starts
        // until the expanded or error broadcast arrives.
        Intent intent = new Intent("com.GalreNia.Audio628223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628223_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628223/playlist_8";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio628223_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628223_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628223_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628223_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628223_track_types);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628223_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only rebinds it to the current playlist. The saved
     * scroll position is then restored, and any pending auto-play runs once the service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, playlist, R.layout.audio_list_row_audio628223));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // start a pending auto-play once the playlist is available
        if (playlist != null && audioService != null) {
            boolean isPlaylistReady;

            if (autoPlayTrack >= 0) {
                isPlaylistReady = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or while it is paused on
                // another playlist. A pending autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistReady)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isPlaylistReady = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistReady)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio628223_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    private void savePlaylist() {
        // The playlist is handed to the manager's static slot before the SAVE intent is sent.
        // startService delivers the intent later, so the playlist is already in place when the
        // intent arrives.
        Intent intent = new Intent("com.GalreNia.Audio628223.PlaylistManager.action.SAVE", null,
                this, Audio628223_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628223_playlist.json");
        Audio628223_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startPlaylistLoad(long maxAgeMillisecs) {
        // Asks the manager to load the stored playlist file with the given age limit in
        // milliseconds. The result comes back as a loaded or not-loaded broadcast.
        Intent intent = new Intent("com.GalreNia.Audio628223.PlaylistManager.action.LOAD", null, this,
                Audio628223_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628223_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // stops the current time from blinking and leaves it visible
    private void showLoadingStatus() {
        // The blinker is stopped only when the current-time view has been found. The label is left
        // visible so it does not stay hidden after a blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshProgress() {
        // With the menu item present, the spinner is shown by expanding its action view. Otherwise
        // the request is stored, and onCreateOptionsMenu starts it once the menu exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // the menu item does not exist yet, start once the menu is created
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears a stored request, so a spinner asked for before the menu existed does not
        // start later.
        refreshInProgress = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // Uses matches rather than identity, so a service list equal in content to this screen's
        // list counts as the same playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // OFF uses the repeat icon in the inactive color. ONE_TRACK uses the repeat-one icon and
        // ALL_TRACKS the repeat icon, both in the active color. The colorPrimary filter set for
        // ALL_TRACKS is replaced by the primaryColor tint at the end.
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.
                            resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        TextView valueText;
        View labelView;
        View divider;

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);

                            // restore the saved scroll position of the dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content. Scrolling earlier could be clamped to a zero-height
                                // view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams are queried over the web only when isNewStatus says the URI
                    // differs from lastHtml. Otherwise the dialog opens at once with an empty
                    // result.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewStatus(audioItem.uri)) {
                            pendingItem = audioItem;
                            Audio628223MetadataListener listener = new Audio628223MetadataListener(this, audioItem);
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        pendingItem = audioItem;

                        Audio628223TrackInfoHandler listener = new Audio628223TrackInfoHandler(this, audioItem);
                        // Packaged assets are opened as file descriptors, with the playlist folder
                        // as a prefix. For example, folder "music" and URI "a.mp3" give
                        // "music/a.mp3". On IOException, the pending lookup is cleared and a
                        // runnable is posted to the handler.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio628223ShowTrackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Other tracks are read from their URI by a stream task. Its result
                            // also comes back through the same track info handler.
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item nothing is looked up; the progress dialog is removed
                    // with a toast on the handler.
                    handler.post(new Audio628223ErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause sets the
        // flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request creates it again. Without a running lookup,
                // cancelling only closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Passes a finished web lookup result on to showTrackInfo for the track it was created with.
     */
    private class HtmlTrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener {
        AudioItem audioItem;

        HtmlTrackLoadListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onLoaded(final LoadResult loadResult) {
            showTrackInfo(audioItem, loadResult);
        }
    }

    /**
     * The TrackInfo it receives is not read. The dialog is shown with an empty result, so only the
     * playlist title and description appear.
     */
    private class AssetTrackLoadListener implements TrackInfoCallback {
        AudioItem audioItem;

        AssetTrackLoadListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo loadResult) {
            showTrackInfo(audioItem, LoadResult.empty());
        }
    }

    /**
     * Clears the activity's pending item when run.
     */
    private static class PendingItemClearRunnable implements Runnable {
        Audio628223 activity;

        PendingItemClearRunnable(Audio628223 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.pendingItem = null;
        }
    }

    /**
     * Removes the progress dialog so the next info request creates a fresh one.
     */
    private static class AssetErrorRunnable implements Runnable {
        Audio628223 activity;
        AudioItem audioItem;

        public AssetErrorRunnable(Audio628223 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
        }
    }
}
