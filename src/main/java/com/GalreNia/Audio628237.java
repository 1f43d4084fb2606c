/*
 * Runs an audio player screen. It gets a playlist in one of two ways: it builds one from resource
 * arrays, or it has Audio628237_PlaylistManager load or expand one. The playlist is shown in a
 * RecyclerView. Play, pause, stop, seek and skip requests go to a bound AudioService as start
 * intents, and the service's state is read back to drive the seek bar, the time labels and the
 * play/pause buttons. onStart binds the audio and cache services and registers three local
 * broadcast receivers; onStop saves an expandable playlist, unbinds both services and unregisters
 * those receivers, so the service and view references are checked for null throughout. The
 * playlist manager's broadcasts replace the shown playlist and reconcile it with the service's own
 * playlist. A per-track context menu covers sound settings (behind write-settings and storage
 * permission steps), sharing, a track info dialog and cache actions, while shuffle and repeat
 * modes persist in shared preferences.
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

import com.GalreNia.AudioService.PlaybackState;
import com.GalreNia.Playlist.LoadMode;
import com.GalreNia.Playlist.PlaylistExpander;
import com.GalreNia.Playlist.RepeatMode;
import com.GalreNia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks. refreshList
 * passes this activity to PlaylistAdapter for its context and for both listener roles.
 */
public class Audio628237 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * pendingRequestCode holds the sound type flag (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType holds the track index. Both carry a sound request across the permission
     * and settings callbacks, and -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Reassigned from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors are recomputed by applyThemeColors. Active shuffle and repeat indicators use
     * tintColor, and inactive ones use indicatorColor.
     */
    private int tintColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound becomes true only when the connection is delivered. bindRequested records that
     * bindService was called, so onStart does not bind twice and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates one context menu group (1 ringtone, 2 notification, 3 alarm, 4 share).
     * onContextItemSelected checks the flag again before acting. shareMenuEnabled decides whether
     * the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private static boolean sEnabled = true;
    /**
     * Flipped on every blinker tick; the current time label is hidden when this is false and shown
     * when it is true.
     */
    private boolean blinkVisible = false;
    /**
     * The same file name is sent with the manager's load, save and expand-then-save requests, so
     * all three work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio628237_playlist.json";
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, which is the
     * main thread for an activity. Work posted here from the track info tasks therefore runs on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Static, so one helper is shared by every instance; isParentReachable queries it.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
        new AndromoActivity.ActivityHelper();
    /**
     * Set true when a configuration-change instance is being retained and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the track resources need expansion by the playlist manager. It selects the
     * load-or-expand path in onCreate and onRestart and the save in onStop, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra (-1 when absent). It is
     * consumed by onServiceConnected or refreshList, whichever first runs with both a playlist and
     * a service, and is reset to -1 whether or not playback starts.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /*package*/ int defaultIcon = -1;
    /**
     * Read from the binder's serviceRef in onServiceConnected and cleared in onDestroy. The
     * connection code checks it for null right after reading it, and every other use guards
     * against null too.
     */
    private AudioService audioService;
    /**
     * cacheBound first holds the result of bindService in onStart and is set again when the
     * connection arrives. cacheTask is the sync run started on each cache connection and cancelled
     * in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null receiver means it is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Connection to AudioService. On connect it reconciles the two playlists, honours any pending
     * auto-play and redraws the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; any other IBinder would make this cast
            // throw ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist starts the time-label blinking straight
            // away, as the Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }
            // Reconciliation needs both sides; without a local playlist, the later
            // PlaylistManagerReceiver handler does this work instead.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Has service been killed and restarted?
                if (svcPlaylist == null ||
                    svcPlaylist.size() == 0) {
                    // Playlist was lost so sync it with ours.
                    audioService.setPlaylist(playlist);
                    // The service gets no start offset and no auto-play flag here, as in
                    // playTrackAt, so handing it the playlist does not start playback by itself.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(svcPlaylist)) {
                    // Take over the service's playlist.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Sync the track list with the current playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A requested track starts only when the service is stopped, or paused on a
                // different playlist. Example: the service is paused on this playlist and
                // autoPlayTrack is 3, so nothing plays and autoPlayTrack still drops to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The modes come from preferences first, so the indicators show the stored choice even
            // if the service's playlist differs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; onStop still unbinds when bindRequested is set.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Once connected it prepares the cache files and launches a
     * CacheSyncTask that reconciles the cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete, and both run before the sync task starts, so
            // the task sees the cache entries these calls set up.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628237_cache.dat");
            // The task reads the services and the playlist through its activity field, so that
            // field must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio628237.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingCache is cleared with the flag; cacheService itself stays set until onStop
            // nulls it.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Lower-cases "Audio" and appends a suffix, so the result is always "audio_event".
     */
    private static String buildEventName() {
        String actName = "Audio";
        return actName.toLowerCase() + "_event";
    }
    /**
     * Builds "title (artist, album, year)" from whichever of the three extras are non-empty,
     * appends the URI for remote items and wraps the text in the listening_to string. With no
     * title it uses the URI alone; with neither, the empty text is still wrapped.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null &&
            audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one extra is present. Example: title "Song",
            // no artist, album "LP", year "1999" gives "Song (LP, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                description = title + " (";
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    description += album;
                    if (hasYear) {
                        description += ", " + year;
                    }
                }
                else {
                    // Reached only when the year is the sole extra, giving "title (year)".
                    description += year;
                }
                description += ")";
            }
            else {
                description = title;
            }
            // Remote items get a space and their URI after the description.
            if (audioItem.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.uri;
            }
        }
        else if (audioItem != null &&
            audioItem.uri != null && audioItem.uri.length() > 0) {
            // Untitled items fall back to the bare URI, which is not marked as remote here.
            description = audioItem.uri;
        }
        // The text passed in fills the listening_to format argument.
        return getString(R.string.listening_to, description);
    }
    // Fills the track info fields from the stream metadata, if any.
    private void fillTrackInfo(AudioItem audioItem, LoadResult metadata) {
        String shoutcast;
        // Compares by reference with LoadResult.empty(), so only that exact instance counts as no
        // metadata; any other result object takes the stream-statistics branch.
        if (metadata != null && metadata != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title follows the item title after a blank line. Example: item
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            // A non-zero status selects the online label. The listener counts, peak, maximum and
            // bitrate follow on separate lines.
            shoutcast = new StringBuilder()
                .append(getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those rows. Only the title,
        // the stream block and the description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    /**
     * Finishes a track info request. It clears the pending task and item first, so a later
     * onSaveInstanceState does not store a finished request, then posts the dialog swap to the
     * main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult metadata) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it rebuilds it and onPrepareDialog starts a fresh task.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, metadata);
                    // A new result always opens scrolled to the top; only saved and restored state
                    // carries a non-zero offset.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog: onPrepareDialog fills the view only when this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * True only for a non-null URI that differs from lastErrorHtml. A null URI gives false, which
     * sends a live stream straight to the empty-metadata path.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }
    /**
     * Requires a cache, a non-empty file name and an existing file at the path the cache reports;
     * any missing piece yields false.
     */
    private boolean isCacheFileAvailable(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0 &&
            new File(cache.getPath(fileName)).exists();
    }
    /**
     * Sets a sound once WRITE_EXTERNAL_STORAGE is granted. Without it, the method asks (with a
     * rationale dialog when the system suggests one) and returns, leaving the pending values for
     * onRequestPermissionsResult. The sound flag doubles as the permission request code, so that
     * callback can map it back to a sound type.
     */
    private void setRingtoneWithPermission(int soundTypeFlag, int itemIndex) {
        // Stored first, because the permission result comes back in a separate callback that needs
        // the track index.
        pendingRequestCode = soundTypeFlag;
        pendingRequestType = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // With a rationale, the request is sent only after the user confirms; declining or
            // cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both dialog buttons share this listener and are told apart by the
                            // which argument.
                            switch (which) {
                                case Dialog.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                case Dialog.BUTTON_POSITIVE:
                                    // pendingRequestCode still equals soundTypeFlag here, so the
                                    // result reaches the matching case 1 to 3.
                                    ActivityCompat.requestPermissions(Audio628237.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
                );
            }
            else {
                // Without a rationale, the request goes straight out with the flag as its request
                // code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    soundTypeFlag);
            }
            // Returns with the pending values set, so the permission callback knows which track
            // and type to apply.
            return;
        }
        // Flags map to RingtoneManager types; any other flag sets nothing but still clears the
        // pending state below.
        switch (soundTypeFlag) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clearing here prevents onActivityResult or a later callback from repeating a request
        // that has just been carried out.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
    /**
     * Asks the playlist manager service to load the stored playlist file, passing the maximum age.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter falls
     * back to expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
            "com.GalreNia.Audio628237.PlaylistManager.action.LOAD", null,
            this, Audio628237_PlaylistManager.class);
        intent.putExtra(
            "com.GalreNia.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
           "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS",
           maxAgeMillisecs);

        // The UI gets updated via broadcast notification.
        startService(intent);
    }
    /**
     * Named preference file shared with any activity using the same name. It holds REPEAT_MODE and
     * PLAYLIST_MODE. The list position uses getPreferences instead, which is private to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The stored preference wins. loadRepeatMode returns a value (OFF when unset) whenever
     * preferences exist, so the playlist and service fallbacks apply only when getPrefs returns
     * null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same precedence as getRepeatMode: the stored shuffle mode, defaulting to SEQUENTIAL, then
     * the playlist, then the service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored text must be an exact constant name; valueOf throws
            // IllegalArgumentException otherwise. setRepeatMode writes name(), so its own values
            // round-trip.
            return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        else {
            return null;
        }
    }
    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same round-trip rule as the repeat mode, under the PLAYLIST_MODE key written by
            // setShuffleMode.
            return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            return null;
        }
    }
    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (for example, an empty list), which is stored as 0.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Stored under the state's enum name, with the current index alongside it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when the service exists and its playlist matches ours. Most controls and all audio
     * broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }
    /**
     * From API 23 (M) the WRITE_SETTINGS grant must be checked at run time with
     * Settings.System.canWrite; older releases grant it with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    /**
     * The playlist being shown. It is replaced by the manager broadcasts, by the resource build in
     * onCreate, or by the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager counts as
     * telephony, which keeps the ringtone entry available.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            return true;
        }
    }
    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount gives a different state string and
     * therefore false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingCache;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * refreshItem exists only while the options menu keeps the refresh item. progressRunning
     * remembers an animation request made before that item existed, and needRefresh decides
     * whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean progressRunning;
    private boolean needRefresh;
    /**
     * When the refresh item exists, its action view is expanded now; otherwise progressRunning is
     * set, so onCreateOptionsMenu starts the animation when it creates the item.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }
    /**
     * Also clears progressRunning, so a later menu creation does not restart an animation that was
     * stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }
    /**
     * Brings the controls in line with the service. When the service plays our playlist, the seek
     * bar is enabled with the duration as its maximum, the times are shown and the once-a-second
     * progress updater is started while playing. Otherwise the controls reset to the disabled "no
     * track" state and the list is redrawn. The seek bar is looked up again because onStop drops
     * the cached one.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enable the seek bar.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached or no real status is shown. Error text or text set by a broadcast is
                    // therefore not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the bar and label show zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The same variable now holds the duration; -1 again shows "0:00".
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the 1000 ms update chain that progressUpdater keeps alive while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        // Start the timer for progress display.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Reset the seek bar.
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                        int position, boolean fromUser) {
                        // fromUser keeps the programmatic setProgress calls from the updater and
                        // broadcasts from seeking. A drag still updates the label when the service
                        // plays another playlist, but it seeks only on our own.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                });
                // Update the user interface to reflect our current state,
                // in case it wasn't updated.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disable the seek bar.
                seekBar.setEnabled(false);
                // The disabled state zeroes the bar and both times, shows the no_track text and
                // stops any blinking.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Reset the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Shows exactly one of the play and pause buttons: pause while playing, play otherwise. Both
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service plays our playlist, so another playlist's playback
        // still shows the play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Negative ids are ignored; any other id is a row index passed straight to playTrackAt.
     */
    @Override
    public void onItemClick(int itemId) {
        if (itemId < 0)
            return;
        playTrackAt(itemId);
        buildEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Moves the local current index, then starts the track through the service with a PLAY intent
     * that carries TRACK_INDEX. It binds if no connection exists yet. Without an adapter row or a
     * service, only the local index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The track is taken from the adapter rather than the playlist, so a row index the adapter
        // cannot resolve starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ?
            adapter.getItem(trackIndex) : null;
        // The service gets our playlist before the start intent, so the index in the intent refers
        // to it.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            // Add track info for the service to start playback.
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", trackIndex);
            // Play the selected track.
            startService(intent);
            // Reset the title view so it is looked up again.
            titleView = null;
            // Binding with the same play intent delivers onServiceConnected, which then refreshes
            // the controls; an existing binding refreshes them directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * Request code for the system write-settings screen. It is kept apart from the permission
     * request codes 1 to 3 used for storage.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Retries only when both pending values are set; a cancelled dialog has
                    // already reset them to -1.
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Checks that external storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream and, for ringtones only, that the device has telephony. It then hands the
     * track, the playlist folder and the type to SetRingtoneService. Each failed check shows a
     * long toast instead.
     */
    private void setAsSound(int trackIndex, int ringTonetype) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    // getSoundTypeName accepts only the ringtone, notification and alarm types,
                    // which are the only ones passed here.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringTonetype)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringTonetype != RingtoneManager.TYPE_RINGTONE) {
                        // Runs as a started service; its outcome is broadcast with the
                        // RINGTONE_SET and ERROR actions that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringTonetype);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringTonetype)),
                Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // Item id -1 does not belong to a track row, so the superclass handles it.
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        // Groups 1 to 3 each need the write-settings grant first, then the storage grant in
        // setRingtoneWithPermission. The flag passed along (1, 2 or 3) is the sound type.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // When writing settings is already allowed, the flow goes straight to the
                    // storage check; otherwise the settings screen comes first and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;
            case 4:
                // Group 4 shares the row's description as plain text.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuItemIndex);
                        if (track != null) {
                            String title = describeTrack(track);
                            if (title.length() == 0) {
                                // Fall back to listening to the app.
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIcon));
                            }
                            // ACTION_SEND with text/plain lets the system offer any app that
                            // accepts shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            // Can't share what we don't have!
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Can't share no playlist!
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Group 6 opens the track info flow. pendingItem must be set before showDialog(3), the
            // progress dialog, because onPrepareDialog reads it to choose and start the loading
            // task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        // Have metadata request show up as a dialog while working.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent here gets a fresh IdGenerator request code.
                        // PendingIntents that differ only in extras would otherwise resolve to one
                        // existing instance, and flags 0 keep that instance's old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the track index, player type 0, the playlist id
                        // and the manager's action prefix. It is deferred through a PendingIntent
                        // so that playback starts only after the download.
                        Intent playIntent = new Intent("com.GalreNia.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio628237_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.GalreNia.extra.TITLE", title);
                        }
                        // A nested PendingIntent lets whoever fires the play intent also reload
                        // this playlist file through the manager.
                        Intent loadIntent = Audio628237_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // This is what the cache fires once the download completes, per the
                        // autoplay flag sent with it.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD start
                            // intent carries the URI, the autoplay flag and the play intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a binding, the cache service is started with a DOWNLOAD intent
                        // and AUTOPLAY false; the bound case calls download directly.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound service; with no binding nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row, like a tap on it.
            case 14:
            case 15:
                playTrackAt(menuItemIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pauses only when the row is the current track of the playlist the service is
                // playing; otherwise nothing happens.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop follows the same rule as pause: it acts only on the current row of the playlist
            // the service plays.
            case 17:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: {
                // Rewind the track to its beginning.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // On the playing track it seeks the service to 0 and also zeroes the stored
                    // cache progress. On any other track only the stored progress is reset, and
                    // that needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        // Even without playback, a stored progress of 0 makes the track count as
                        // rewound.
                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        rewound = true;
                    }
                    // The list is redrawn only when a reset happened, so the row shows the new
                    // progress.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached copy of the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        // Unbound, a DELETE start intent carries the URI; bound, deleteCached is
                        // called directly.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.GalreNia.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Groups not listed here fall through to the superclass, which decides the return
            // value.
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports consumption, even when a gate or null check did nothing.
        return true;
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int menuItemIndex) {
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
            AudioItem playlistItem = playlist.getItem(menuItemIndex);
            if (playlistItem != null) {
                contextMenu.setHeaderTitle(playlistItem.title);
                // Group 6 shows the track info dialog.
                contextMenu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered for a track the cache service can download.
            if (playlistItem != null && playlistItem.isDownloadable() && cacheService != null) {
                // Cache entries are added by the cache service for the same row index and the
                // track's URI.
                cacheService.addMenuEntries(contextMenu, menuItemIndex, playlistItem.uri);
            }
        }
    }
    /**
     * Supply the activity's analytics title and type.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628237_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Parent class names come from a string array resource.
     */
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
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Last text shown as the track title. It is compared against the no_track string to tell a
     * placeholder from real text, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Records the text even when the title view cannot be found, so the status stays known for
     * later comparisons.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }
    /**
     * Finds the current time label once and reuses it; the blinker and the progress updater write
     * through the same cached view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Cached title view, nulled in playTrackAt and onStop so the next setTrackTitle looks it up
     * again.
     */
    private TextView titleView;
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the service our playlist and starts it at the playlist's current
                    // index, or 0 without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Without a playlist the service is given a null playlist and asked for track
                    // 0.
                    int trackIndex = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.GalreNia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays our playlist, it steps back itself. Otherwise only the
                // local index moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // previous() changes only the local playlist; the service is not told.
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
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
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
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LocalBroadcastManager is needed before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628237_activity_title);
        // Inflate the player controls.
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            playerControls.setInflatedId(-1);
            if (playerControls.inflate() == null) {
                playerControls.setVisibility(View.GONE);
            }
        }
        // The buttons are cached, so updatePlayPauseButtons needs no lookup later.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The list is linear and vertical; restoreListPosition and saveListPosition depend on this
        // manager.
        recyclerView.setLayoutManager(layoutManager);
        // Filled once, so a recreated instance reuses the AppInfo lookup only if the field
        // survives.
        if (defaultIcon == -1) {
            defaultIcon = AppInfo.getAppNameId(this);
        }
        // Get a stored state, if any.
        boolean restoredTrackInfo = false;
        // The track info fields restore what the details dialog showed, so a rotation keeps its
        // content and scroll position.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // "LastBad7Html" is the key used by onSaveInstanceState for lastErrorHtml.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // Resume getting track info if we stopped while doing so.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-flight request later makes the playlist load use a maximum age of 0.
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Reapplies the restored status text to the new title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh-animation request and whether the refresh item is kept, so
            // onCreateOptionsMenu rebuilds the same state.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Have we been explicitly asked to play a track in the playlist?
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no specific track was requested.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through it, and otherwise one
        // is built here from the resource arrays. When the manager is busy, the result comes back
        // by broadcast.
        if (!Audio628237_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio628237_track_types,
                R.array.Audio628237_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 when a track info dialog is showing or being restored; otherwise 86,400,000
                // ms, which is one day.
                loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0 :
                    86400000L);
            }
            else {
                // A playlist without expansion is built synchronously from the files, titles,
                // descriptions and types arrays, so refreshList can show it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628237/playlist_19";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Audio628237_track_files,
                    R.array.Audio628237_track_titles,
                    R.array.Audio628237_track_descriptions,
                    R.array.Audio628237_track_types);
                tracks.loadMode = LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // Records this activity's class name as the playlist owner.
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here. After recreation the saved
            // value stands, because the manager may be mid-job.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628237_track_types,
                    R.array.Audio628237_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running restarts the refresh animation; it stops when
            // PLAYLIST_EXPANDED or ERROR arrives.
            if (Audio628237_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContainer);
        // The WINDOW_SERVICE cast assumes the service exists; only the display is checked for
        // null.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the theme path in applyThemeColors.
        applyThemeColors(-1);
    }
    // A color of -1 means the toolbar theme decides the tint color.
    private void applyThemeColors(int initialColor) {
        // An argument of -1 derives the tint from the contrast of the toolbar theme color. If the
        // theme attribute does not resolve (0), tintColor keeps its previous value. Since -1 is
        // also opaque white as an int color, a swatch text color of opaque white takes this path
        // too.
        if (initialColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this,
                com.GalreNia.R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
            }
        }
        else {
            tintColor = initialColor;
        }
        // The indicator color starts equal to the tint and becomes a blend of the theme color and
        // the tint when the theme resolves. Active mode indicators use the tint and inactive ones
        // the blend.
        indicatorColor = tintColor;
        int theme = ThemeUtils.resolveResourceId(this,
            com.GalreNia.R.attr.toolbar_theme);
        if (theme != 0) {
            // Resolves the same theme attribute again, independently of the branch above.
            indicatorColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, theme), tintColor);
        }
        // Tints the play, pause, previous and next icons and colors the title and both time texts
        // with tintColor; SRC_IN keeps each icon's shape and replaces its color.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        titleView = (TextView)findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the tint for active modes.
        ImageView mixing = (ImageView)findViewById(R.id.indicator_shuffle);
        if (mixing != null) {
            mixing.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeating = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeating != null) {
            repeating.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        titleView = (TextView)findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
    }
    /**
     * True while the details dialog is open. It is saved across recreation and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Managed dialog ids; the context menu's group 6 calls showDialog with the literal 3, the
     * progress dialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog and reused by every onPrepareDialog for the details dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details text, captured on save and reapplied after the text is
     * set.
     */
    int trackInfoScrollY;
    /**
     * Dialog content filled by fillTrackInfo or restored from the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable under "GettingTrackInfo", so a
     * recreated activity still knows the request.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI to decide whether to fetch HTML metadata; volatile makes
     * each write visible to readers on other threads.
     */
    volatile String lastErrorHtml;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                // The support AlertDialog uses the inflated view as its content, and
                // onPrepareDialog fills that view.
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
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
                // An indeterminate spinner shows while the task runs; no progress value is
                // reported.
                ProgressDialog trackInfo = new ProgressDialog(this);
                dlg = trackInfo;
                trackInfo.setMessage(getString(R.string.getting_track_info));
                trackInfo.setIndeterminate(true);
                // Back-cancelling stops the task and removes the dialog, so the next request
                // rebuilds it and starts a new task. With no task pending, the dialog just closes.
                trackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User can hit back and cancel if desired.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu XML supplies the share, refresh, mode submenu, stop and current-track items
        // handled by onOptionsItemSelected.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed through the manager. A
        // request remembered in progressRunning starts its animation now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContainer);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // A null description passed to setShuffleMode suppresses its toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Without a playlist, a repeat choice from the menu neither changes nor persists the
            // mode.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            // Saves the scroll position before expansion replaces the list, so refreshList can
            // restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // Sharing prefers the service's now-playing text. If the service has no track, the
                // playlist's current item is described instead, and the app name is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    // The placeholder no_track text counts as empty. Example: now-playing "Song"
                    // gives the listening_to text for "Song", and a remote item adds a space and
                    // its URI.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    }
                    else {
                        title = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already includes the listening_to wrapping and any remote URI.
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    // Fall back to listening to the app.
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIcon));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            // Only shows a no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            // Filled only while showingTrackInfo is set; otherwise the view keeps its previous
            // content.
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty or null title shows the track_has_no_title text.
                            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        // The same show-or-hide pattern repeats for each section: heading, divider
                        // and text are either all visible or all gone.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text is laid out;
                                // an immediate scrollTo would be limited by the old content
                                // height.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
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
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Create the metadata task or tag task as
                // appropriate.
                final AudioItem item = pendingItem;
                // A null item (for example, a dialog restored with no request) posts an error
                // toast instead.
                if (item != null) {
                    // Live streams fetch HTML metadata only when their URI differs from
                    // lastErrorHtml; otherwise the details open at once with an empty result,
                    // showing only the title and description.
                    if (item.type.isLiveStream()) {
                        // pendingItem is set again so a save during the fetch can restore it.
                        if (differsFromLastHtml(item.uri)) {
                            pendingItem = item;
                            HtmlTrackInfoTask.TrackLoadListener callback = new MetadataLoadListener(this, item);
                            HtmlTrackInfoTask metadataTask = new HtmlTrackInfoTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                        else {
                            // The empty LoadResult instance makes fillTrackInfo skip the stream
                            // statistics.
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        // Non-live tracks read their tags: assets through a file descriptor,
                        // everything else by URI with StreamTrackInfoTask.
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;
                            try {
                                // Get the audio asset resource.
                                String asset = item.uri;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    asset = assetFolder + "/" + asset;
                                }
                                // openFd throws for assets stored compressed in the package. That
                                // error ends in the title-only dialog below, not in a crash.
                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                // On failure the pending state is cleared before posting, so a
                                // save in between does not retry the failed asset.
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new BlankTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Any non-asset, non-live item goes to the tag task, which gets the
                            // URI as its only argument.
                            StreamTrackInfoTask tagTask = new StreamTrackInfoTask(callback);
                            pendingTask = tagTask;
                            tagTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // No pending item means nothing to load, so an error toast is posted instead.
                    if (mainHandler != null) {
                        mainHandler.post(new ToastErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleMode = shuffleMenu.findItem(
                    getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at the OFF item, so a repeat mode missing from the switch still checks
                // OFF.
                int menuItemIndex = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemIndex = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemIndex = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(menuItemIndex);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int grantResults[]) {
        // grantResults is empty when the request was interrupted, so the length is checked before
        // reading the first entry.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, so a stale index cannot be applied later.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            // Read from the manager, so the decision reflects work done while the activity was
            // stopped.
            PlaylistStatus status = Audio628237_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a request is in flight; without the key, the restored pendingItem is
        // null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the scroll position if possible.
        if (showingTrackInfo) {
            // The offset is read live only while the details dialog shows. Otherwise the key is
            // left out and onCreate restores 0.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh-animation request and menu flags are saved so onCreateOptionsMenu rebuilds
        // the same refresh state.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second bind from being issued while the first connection is still
        // pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Holds bindService's result, so a bind that failed is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver hears the state, now-playing text, position, track change and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.GalreNia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist receiver hears the manager's loaded, not-loaded, saved, expanded and error
        // broadcasts for this activity's prefix.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.GalreNia.Audio628237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.GalreNia.Audio628237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.GalreNia.Audio628237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.GalreNia.Audio628237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.GalreNia.Audio628237.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before either connection is likely delivered, so it usually shows the disabled
        // state; onServiceConnected redraws later.
        refreshPlaybackUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since that job
        // writes the file itself.
        if (playlistExpandable &&
            !Audio628237_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling makes the task's loop stop at the next track and skip its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that was requested but not yet connected is also released.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheService is nulled here, so menu actions taken after this point use the start-intent
        // fallbacks.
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
        // Drop the cached views.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * Cached seek bar, dropped in onStop; this ends the progress update chain because
     * progressUpdater skips a null bar.
     */
    private SeekBar seekBar;
    /**
     * Asks the manager service to write the playlist to PLAYLIST_FILENAME. The playlist itself is
     * passed through the manager's static setter, not as an extra, and the PLAYLIST_SAVED
     * broadcast needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.GalreNia.Audio628237.PlaylistManager.action.SAVE", null,
            this, Audio628237_PlaylistManager.class);
        intent.putExtra(
            "com.GalreNia.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // Give the currently loaded playlist to the PlaylistManager.
        Audio628237_PlaylistManager.setLoadedPlaylist(playlist);

        // setLoadedPlaylist runs first, so the service finds the playlist when it handles the
        // intent.
        startService(intent);
    }
    /**
     * Starts a manager expansion from the four resource arrays and asks it to save the result to
     * PLAYLIST_FILENAME. It seeds the manager with an expander playlist carrying the id and
     * current modes, and starts the refresh animation until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        // Intent that will launch the service.
        Intent intent = new Intent(
            "com.GalreNia.Audio628237.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio628237_PlaylistManager.class);
        // Populate the playlist with entries for each of our audio assets.
        PlaylistExpander expander = new Playlist
            .PlaylistExpander(this);
        // Same id as the playlist built in onCreate, so both paths produce playlists with the same
        // identity.
        expander.id = "Audio628237/playlist_19";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The seed playlist goes through the manager's static setter before the intent starts the
        // service.
        Audio628237_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio628237_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio628237_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio628237_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio628237_track_types);
        // Save the playlist once it is expanded.
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag the manager writes the file itself, so the PLAYLIST_EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Started after the intent is sent; stopRefreshAnimation runs when the expanded or error
        // broadcast arrives.
        startRefreshAnimation();
    }
    /**
     * Background reconciliation of the cache entries. For each playlist track it checks whether
     * the cached file exists and whether network policy allows caching, re-requests queued
     * downloads, and rewrites the playing or stopped states from what the player does. It returns
     * whether any entry changed so the UI thread can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute. doInBackground reads the activity's playlist and services through it
         * on the worker thread.
         */
        Audio628237 activity;

        @Override
        protected void onCancelled() {
            // Nothing.
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true when any cache entry changes, which decides whether onPostExecute
            // redraws.
            boolean resetList = false;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            if (activity.playlist != null && cache != null) {
                // Caching availability comes from isCacheAllowed, and re-issuing queued downloads
                // from isDownloadAllowed.
                boolean canCacheDownload = NetworkPolicy.isCacheAllowed();
                boolean canCacheQueue = NetworkPolicy.isDownloadAllowed();
                // Without the audio service the current track is unknown.
                if (player != null) {
                    // Whether the player's playlist matches ours decides which item counts as
                    // currently playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(player.getPlaylist());
                    // When another playlist plays, the current item is AudioItem.empty(), so
                    // AudioItem.areSame compares each row against that.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    int trackIndex;
                    // The bound is read once before the loop, and a cancellation stops it at the
                    // next track.
                    for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = AudioItem.areSame(item, currentItem);
                            // Only tracks with a cache entry are synced; others can still get a
                            // state in the current-track step below.
                            if (cache.hasItem(uri)) {
                                // Sync the cached amount.
                                CacheItem cacheItem = cache.getItem(uri);
                                // An available entry whose file is gone, or whose caching is
                                // disallowed, becomes unavailable. A downloaded but unavailable
                                // entry becomes available again when the file exists and caching
                                // is allowed, and otherwise drops to NONE.
                                if (cacheItem.available) {
                                    if (!(canCacheDownload && activity.isCacheFileAvailable(cache, cacheItem.fileName))) {
                                        cache.setAvailable(uri, false);
                                        resetList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Turn on cache support if downloaded and enabled.
                                    if (canCacheDownload && activity.isCacheFileAvailable(cache, cacheItem.fileName)) {
                                        // Example: state DOWNLOADED, caching allowed, file
                                        // present, so the entry becomes available and the list is
                                        // redrawn.
                                        cache.setAvailable(uri, true);
                                    }
                                    else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    resetList = true;
                                }
                                // Sync the cached queued state.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are sent to download again, but only
                                // downloadable, non-live tracks.
                                if (canCacheQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Show stopped when this track is no longer the one playing.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        // A row still marked PLAYING or STREAMING that is no
                                        // longer the current track shows STOPPED.
                                        cache.setState(uri, CacheItem.CacheState.STOPPED);
                                        resetList = true;
                                    }
                                }
                            }
                            // Correct display of the currently playing track.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // The current track gets STREAMING or PLAYING while playing (by
                                // whether the player streams) and PAUSED while paused.
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (player.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // Neither playing nor paused leaves the entry as it is and
                                    // moves on to the next track.
                                    continue;
                                }

                                // Written even when the state is unchanged, which also marks the
                                // list for redrawing.
                                cache.setState(uri, state);
                                resetList = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only file availability is synced; the playback states are
                    // left alone.
                    int trackCount = activity.playlist.size();
                    int trackIndex;
                    for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.hasItem(uri)) {
                                // Sync the cached amount.
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.available) {
                                    if (!(canCacheDownload && activity.isCacheFileAvailable(cache, cacheItem.fileName))) {
                                        cache.setAvailable(uri, false);
                                        resetList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Turn on cache support if downloaded and enabled.
                                    if (canCacheDownload && activity.isCacheFileAvailable(cache, cacheItem.fileName)) {
                                        cache.setAvailable(uri, true);
                                    }
                                    else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    resetList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // False unless an entry changed or a current track's state was written.
            return resetList;
        }

        @Override
        protected void onPostExecute(Boolean resetList) {
            if (!isCancelled() && resetList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Toggles the current time label while playback is paused. It is started by the paused
     * branches in three handlers and stopped through stopBlinking.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView!=null)
            {
                // blinkVisible starts false, so the first tick hides the label and the next shows
                // it again.
                currentTimeView.setVisibility(blinkVisible ?
                    View.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Stops the blinker and leaves the label visible, so a stop never leaves the time hidden;
     * nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView !=null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Updates the seek bar and time label from the service, then reschedules itself every 1000 ms
     * while the service plays. The chain ends when playback stops, the service reference is
     * cleared or onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run() {
            if (audioService != null) {
                if(seekBar != null) {
                    // -1 means no position is known.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // ProgressBar clamps -1 to its minimum, so the bar shows the start while
                        // the label reads "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Continue updating progress if still playing.
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the repeat depends on that view staying
                        // attached.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int swatchTextColor) {
        if (defaultBackgroundColor != -1) {
            toolbarColor = defaultBackgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator,
     * persists the mode under REPEAT_MODE and shows the description as a toast when it is
     * non-empty.
     */
    private void setRepeatMode(RepeatMode value, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIndicator(value);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getRepeatMode sees the new value right away.
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }
    /**
     * Applies the shuffle mode to both the local and the service's playlist, reshuffling when
     * shuffle is turned on. It then updates the indicator, stores the mode under PLAYLIST_MODE and
     * shows any description as a toast.
     */
    private void setShuffleMode(ShuffleMode value, String description) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            // Turning shuffle on always reshuffles, even when the playlist was already in SHUFFLE.
            if (value == ShuffleMode.SHUFFLE) {
                // Reshuffle if toggling shuffle on.
                playlist.shuffle();
            }
        }
        // Update the service's playlist as well so the change applies right away.
        Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;
        // The service's playlist gets the mode too, so the change takes effect without reloading
        // it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            // A second shuffle happens only when there is no local playlist or hasSameOrder
            // returns false. This covers the case where both sides hold one shared object that was
            // shuffled just above.
            if (value == ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(value);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color, and SHUFFLE keeps the icon but
     * tints it active; any other mode is drawn as inactive.
     */
    private void updateShuffleIndicator(ShuffleMode value) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (value) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Only the color changes here; the drawable stays whatever was set before.
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending in the active tint.
     */
    private void updateRepeatIndicator(RepeatMode value) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (value) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // The repeat-one drawable is the only visual difference between ONE_TRACK and
                    // ALL_TRACKS.
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Shows an OK/Cancel dialog. Both buttons go to one click listener that tells them apart by
     * which, and the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String description,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio628237.this)
            .setMessage(description)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }
    /**
     * Stores the pending sound request, then asks to open the system write-settings screen for
     * this package. The answer returns through onActivityResult with REQUEST_WRITE_SETTINGS;
     * declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(final int soundTypeFlag, final int itemIndex) {
        pendingRequestCode = soundTypeFlag;
        pendingRequestType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's entry.
                            intent.setData(Uri.parse("package:com.GalreNia"));
                            // Intent result comes back via onActivityResult.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            }
        );
    }
    /**
     * Reuses a single Toast and replaces its text, so rapid mode toggles update one message
     * instead of queueing several. Null or empty text is ignored.
     */
    private void showToast(String title) {
        if (title != null && title.length() > 0) {
            // Created lazily with empty text; setText fills it on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(title);
                toast.show();
            }
        }
    }
    /**
     * Shows the current playlist, creating the adapter once and afterwards swapping in the new
     * playlist, then restores the scroll position. It also consumes any pending auto-play with the
     * same rule as onServiceConnected. Because each path needs both the playlist and the service,
     * whichever arrives second starts playback.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // The activity is passed as the context and as both listeners, with the row layout for
        // this screen.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio628237);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after setting the playlist makes the stored row index refer to the new
        // content.
        restoreListPosition();
        // Play the requested track if that was requested.
        if (playlist != null && audioService != null) {
            // Starts the requested track only if the service is stopped, or paused on another
            // playlist, and consumes the request either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(
                    audioService.getPlaylist());
                // Start unless the service is busy with this playlist.
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.matches(
                    audioService.getPlaylist());
                // Start unless the service is busy with this playlist.
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Mirrors the service's broadcasts in the controls. Every broadcast is ignored unless the
     * service plays our playlist, so another playlist's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before the action, so errors and position updates from other playlists are
            // dropped too.
            if (!isPlayingCurrentPlaylist())
                return;

            // Handle the intent.
            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                    "com.GalreNia.extra.STATE");
                intent.getIntExtra(
                    "com.GalreNia.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name; valueOf throws on a null or
                // unknown value.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Show the track title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zeroed bar and time
                        // before playback begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // Show that we are playing.
                        refreshPlaybackUi();
                        // refreshPlaybackUi restarts the progress chain; the buttons are set again
                        // with a playing state.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // A pause starts blinking the frozen time.
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again if onStop dropped it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Real title text is cleared on stop, but a no_track placeholder is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Refresh the list display to ensure the state is up to date.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra(
                        "com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Song title.
                String nowPlaying = intent.getStringExtra(
                    "com.GalreNia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped with real status text
                // showing, the new text is blanked instead of shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    // Show nothing while stopped.
                    nowPlaying = "";
                }
                // The chosen text also becomes statusText for later comparisons.
                setTrackTitle(nowPlaying);
            }
            else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.GalreNia.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null) {
                    // Replace the title with the error message.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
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
     * Maps the RingtoneManager types 1, 2 and 4 to their names and throws IllegalArgumentException
     * for any other type, such as TYPE_ALL.
     */
    private String getSoundTypeName(int ringType) {
        String soundTypeName;
        switch(ringType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringType);
        }
        return soundTypeName;
    }
    /**
     * Applies the manager's results. Load and expand replace the playlist, reapply the preferred
     * modes, reconcile it with the service, refresh the list and indicators, and hand it to the
     * service when allowed. A failed load falls back to expansion, and expansion errors stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle the intent.
            if ("com.GalreNia.Audio628237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or
                // already plays this one.
                boolean autoPlay =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist));
                // The modes are read before the playlist is replaced, because getRepeatMode and
                // getShuffleMode fall back to the playlist field.
                RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null loaded playlist leaves the current playlist and the UI untouched.
                Playlist loadedPlaylist = Audio628237_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore user preferences in case the loaded playlist
                    // contains default settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles the current track and player state with the service before the
                    // list is redrawn.
                    syncPlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once; the expanded branch leaves saving
                    // to the manager.
                    savePlaylist();
                    // autoPlay was computed against the previous playlist, so the service gets the
                    // new one only if it had none or was playing the old one.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only the load branch redraws the controls and may restart the paused
                    // blinking.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                if(blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.GalreNia.Audio628237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expansion, whose result returns as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.GalreNia.Audio628237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as the load branch, also decided before the playlist field
                // changes.
                boolean autoPlay =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio628237_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No savePlaylist here: the expansion request asked the manager to save after
                    // expanding.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the animation even when no expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.GalreNia.Audio628237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.GalreNia.Audio628237.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                    "com.GalreNia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's state into a newly loaded playlist. At both call sites the
         * parameter and the activity's field are the same object. A service playing a non-matching
         * playlist is left alone; otherwise the new playlist gets the service's current index and
         * player state and is handed to the service.
         */
        private void syncPlaylistState(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service without a playlist simply receives the new one below.
                if (svcPlaylist != null) {
                    Playlist.checkState();
                    // When the service's playlist is not equal to ours, the current track is
                    // located again; an equal one only copies the player state.
                    if (!svcPlaylist.isEqualTo(Audio628237.this.playlist)) {
                        // Leave the service alone if it plays another playlist.
                        if (!svcPlaylist.matches(playlist)) {
                            // Returning here skips setPlaylist, so the service keeps its own,
                            // different playlist.
                            return;
                        }
                        // The service's own index is trusted only if it is set and the new
                        // playlist holds the item the service is playing there. Otherwise the item
                        // is looked up in the new playlist, first as an item and then by its URI.
                        int trackIndex = svcPlaylist.getCurrentIndex();
                        // Fall back to locating the service's current item in the new playlist.
                        if(trackIndex == -1 || !AudioItem.areSame(
                            playlist.getItem(trackIndex), audioService.getCurrentItem())) {
                            // Example: the service's index is 5, but item 5 of the new playlist is
                            // not the playing item. The item is then searched for directly, and
                            // then by URI; if neither finds it, the index becomes -1.
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                trackIndex = playlist.indexOf(audioItem);
                                if (trackIndex == -1) {
                                    // By track URI.
                                    trackIndex = playlist.indexOfUri(audioItem.uri);
                                }
                            }
                            else {
                                trackIndex = -1;
                            }
                        }
                        // -1 or an out-of-range index leaves the new playlist's current index
                        // unchanged.
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The service's playback state is copied into the playlist; saveListPosition
                    // later stores it by name.
                    playlist.playerState = audioService.getState();
                }
                // The service gets the new playlist with no start offset; the early return above
                // is the only way this handover is skipped.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }
}
