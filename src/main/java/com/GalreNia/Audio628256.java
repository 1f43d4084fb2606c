/*
 * Runs the audio playlist screen: a list of tracks with a control bar for play, pause, previous,
 * next, seek, shuffle and repeat. Playback is done by AudioService and downloads by
 * AudioCacheService, both bound in onStart and unbound in onStop, while their
 * LocalBroadcastManager broadcasts are handled by inner receivers that keep the views in step. The
 * playlist is either built directly from resource arrays or produced by
 * Audio628256_PlaylistManager (load, expand, save), whose PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts replace the shared playlist field and hand it to the player. Shuffle and repeat
 * choices are stored in shared preferences and copied onto both this list and the service's list.
 * Row context menus lead to track info dialogs, sharing, cache actions and setting a track as a
 * system sound, which first passes through the write-settings and storage permission steps.
 */
package com.GalreNia;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Is its own click target for the control buttons (onClick), for row taps (onItemClick) and for
 * building row context menus (onCreateItemContextMenu), so the adapter only needs this one object.
 */
public class Audio628256 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private LocalBroadcastManager broadcastManager;
    private static boolean firstLaunch = true;

    /**
     * Static, so it is shared by every instance; in this class it is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

    /**
     * Created once by showToast and then reused with setText, so a quick run of shuffle or repeat
     * toggles updates one toast instead of queueing a new one per tap.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Start values only; applyThemeColors replaces both from the toolbar theme in onCreate and
     * again when onToolbarSwatchReady delivers a contrast color.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on the two values gettingInfoDialog and infoDialog.
     */
    private static final int gettingInfoDialog = 3;

    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Text and scroll position of the info dialog. They are saved in onSaveInstanceState and read
     * back in onCreate so a recreated activity can rebuild the same dialog. showTrackInfo sets
     * artist, album and year to empty strings, which keeps those rows hidden.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    final static private int infoDialog = 2;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int themeId = -1;

    /**
     * Builds the share line for one item: the title, then any non-empty artist, album and year
     * inside parentheses, then the uri for remote items, and when there is no title the uri alone.
     * The result is always passed through R.string.listening_to, so a null item is formatted with
     * an empty string.
     */
    private String getListeningText(AudioItem item) {
        String listening = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                listening = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of the three parts is present, and the
                // nested branches join the parts that exist with ", ". For example, title "Song"
                // with artist "A" and year "1999" but no album gives "Song (A, 1999)"; with only
                // an album it gives "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    listening += " (";
                    if (hasArtist) {
                        listening += artist;
                        if (hasAlbum) {
                            listening += ", " + album;
                            if (hasYear) {
                                listening += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            listening += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        listening += album;
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listening += year;
                    }
                    listening += ")";
                }
                // Remote items also carry their uri after a single space, so the shared text
                // points at the stream itself.
                if (item.isRemote()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // With no title there are no parentheses; the uri stands alone, and an item with
                // neither title nor uri leaves the string empty.
                listening = item.uri;
            }
        }
        listening = getString(R.string.listening_to, listening);
        return listening;
    }

    // Context menu group ids
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;

    /**
     * Groups 11 to 19 are handled in onContextItemSelected, but onCreateItemContextMenu adds none
     * of them itself. Groups 1 to 3 are also used as the request codes for the storage permission,
     * which is why onRequestPermissionsResult switches on the same values.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_NEW = 14;
    private static final int PLAY_TOP = 15;
    private static final int PAUSE_CACHED = 16;
    private static final int STOP_CACHED = 17;
    private static final int RESET_CACHED = 18;
    private static final int DELETE_FROM_CACHE = 19;

    // Sound types handed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Remember which sound action and which track are waiting on a permission round trip (the
     * rationale dialog, the system permission prompt or the write-settings screen). -1 in either
     * means nothing is pending, and every cancel, denial or completed dispatch resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the write-settings screen in startActivityForResult; it differs from the
     * permission request codes 1 to 3 so onActivityResult can tell the two flows apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Second permission step for setting a sound. It stores the pending action, then either shows
     * a rationale dialog, asks for WRITE_EXTERNAL_STORAGE at once, or dispatches to
     * setAsSystemSound if storage access is already granted. A requestCode other than the three
     * sound groups dispatches nothing but still clears the pending state.
     */
    private void setAsSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has already declined once, so the explanation dialog comes first
            // and its OK button repeats the request; otherwise the system prompt is raised
            // directly, and its answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the stored
                                // pendingRequestCode rather than the method argument; both hold
                                // the same value unless another request overwrote the field in
                                // between.
                                ActivityCompat.requestPermissions(Audio628256.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Maps the menu group to the sound type passed to the service: ringtone 1 to 1,
            // notification 2 to 2, alarm 3 to 4.
            switch (requestCode) {
                case SET_AS_RINGTONE:
                    setAsSystemSound(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    setAsSystemSound(itemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case SET_AS_ALARM_SOUND:
                    setAsSystemSound(itemIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            // Cleared after a direct dispatch so a later onActivityResult or permission callback
            // cannot run the same action a second time.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * All true here. They gate both the entries built in onCreateItemContextMenu and the actions
     * in onContextItemSelected, so turning one off removes the entry and ignores a stale
     * selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is pinned as an icon or
     * removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Set from the binder in playbackConnection and null until then; onDestroy drops it. Every use
     * checks it for null because clicks and broadcasts can arrive before the connection.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives, while bindRequested turns true as
     * soon as bindService is called; onStart checks both to avoid binding twice, and onStop
     * unbinds when either is set so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The list this screen shows. It is replaced by PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcasts or built in onCreate, and after onServiceConnected it can be the same object the
     * service plays.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefresh is true and null otherwise, so
     * startRefreshSpin and stopRefreshSpin skip the menu when there is no refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * When true and no autoPlayIndex is waiting, the service connection or refreshTrackList starts
     * track 0; both clear it once handled.
     */
    private boolean refreshPending;

    /**
     * View references looked up lazily and reused. onStop clears titleView and seekBar, and
     * playTrackAt clears titleView, so the next use looks them up again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Flipped by the blinker on each tick; the current-time label is shown when it is true and
     * hidden when it is false.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity; track-info
     * callbacks use it to touch dialogs and views from there.
     */
    private final Handler handler = new Handler();

    /**
     * Finds the view on first use and does nothing if the layout lacks it, so callers need no null
     * checks; setCurrentTime and setTrackTitle follow the same pattern.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Stops the blinker and forces the current time visible. It is called when playback is
     * preparing, playing or stopped, and does nothing until currentTimeView has been looked up.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service's playlist matches this screen's list, whatever the playback state;
     * most control updates and every AudioServiceReceiver action depend on it, so broadcasts about
     * another activity's list are ignored.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return playing;
    }

    /**
     * Mirrors the text last put in the title view. It is saved across recreation and compared with
     * R.string.no_track to decide whether a new title may replace it.
     */
    private String statusText;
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
     * Syncs the control bar with the service. When this list is the one being played, it enables
     * the seek bar, sets its maximum to the duration, fills the title, position and total time,
     * and installs the seek listener; otherwise it resets everything to 0:00 and the no-track
     * title. It finds the seek bar anew on each call because onStop clears the cached reference.
     */
    private void updatePlayerViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int loadedMaxPosition = audioService.getDuration();
                    seekBar.setMax(loadedMaxPosition);
                    // The title is replaced only when none has been set yet or the placeholder is
                    // showing, so an error or now-playing text already delivered by a broadcast
                    // stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    // The service reports -1 when no position is known, which is shown as progress
                    // 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalTimeText);
                    // While playing, progressRunnable is posted to run in one second; it reposts
                    // itself from there until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Replaced on each call; it reads the current audioService field when a change
                // arrives rather than capturing the service at install time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the setProgress calls from progressRunnable
                        // and the broadcasts pass fromUser false, so they never feed back into
                        // seekTo. When another list is playing, the label still follows the thumb
                        // but nothing seeks.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            else {
                // This branch also covers a service that is not yet bound, so the bar stays
                // disabled at 0:00 until the connection calls this method again.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                // The list is redrawn so rows reflect that this playlist is no longer the one
                // being played.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Blinker runs this repeatedly while started, toggling the current-time label each time;
     * paused playback starts it and startBlinking stops it.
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

    /**
     * Runs once the service binds: it records the service, refreshes the controls, starts the
     * blinker if this list is paused, reconciles playlists, handles a pending autoplay or refresh,
     * and finally paints the shuffle and repeat icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() can yield null, so every later step checks audioService before
            // using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerViews();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service has no tracks, it takes this list without starting. If its list
            // matches this one, the activity adopts the service's object so both share one current
            // index and state, and the adapter is pointed at it. A different non-empty list in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(audioPlaylist)) {
                    // After this assignment, playlist and the service's playlist are the same
                    // object, so index changes on one side are seen by the other.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioPlaylist);
                    }
                }
                // An autoplay request from the launching intent starts only if the service is
                // stopped, or paused on a different list, so ongoing playback is not cut off. The
                // index is consumed either way, and the refresh request is dropped with it.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is left as it was.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * When the cache service binds, it selects the shared cache file, passes the older per-screen
     * file name to mergeAndDelete, then starts a CacheSyncTask to reconcile cache entries with
     * this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            String oldCacheFilename = "Audio628256_cache.dat";
            cacheService.mergeAndDelete(oldCacheFilename);
            // The task gets its activity through a field rather than a constructor, and onStop
            // cancels it through cacheTask.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio628256.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoader is dropped along with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Starts playback of one row. It moves this list's current index, then, only when the adapter
     * has an item there and the service is known, hands the list to the service and sends a play
     * intent carrying the index. If not yet bound, it binds; otherwise it refreshes the controls.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (playlistAdapter != null) {
            selectedItem = playlistAdapter.getItem(trackIndex);
        }

        // An index outside the adapter, or no service yet, leaves only the index change on the
        // playlist and starts nothing.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio628256.this, audioService.getClass());
            playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", trackIndex);
            // The play request is sent with startService, so the service keeps playing after
            // onStop unbinds.
            startService(playIntent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerViews();
            }
        }
    }

    /**
     * Track index from EXTRA_AUTO_PLAY_TRACK in the launching intent; -1 means none. It is
     * consumed by the first of onServiceConnected or refreshTrackList that finds both a playlist
     * and a service.
     */
    private int autoPlayIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Counts a device as a phone unless TelephonyManager reports PHONE_TYPE_NONE, so a missing
     * TelephonyManager is treated as a phone. It hides the ringtone entry and blocks setting a
     * ringtone on devices without telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628256_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the base name and appends a suffix, so it returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached, passing "material" as the
     * parameter.
     */
    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps one of the three sound type constants to its label for toasts; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                nameId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Final step for setting a sound, reached only after the permission steps. It needs mounted
     * external storage, a playlist, a valid index, an item that is not a live stream and, for
     * ringtones, a phone device; then it starts SetRingtoneService with the item, the playlist
     * folder and the type. Each failed check shows a toast and stops.
     */
    private void setAsSystemSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                // An invalid index leaves selectedItem null, which leads to the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }

                if (selectedItem != null) {
                    // A live stream has no fixed file to install, so the toast names the sound
                    // type that could not be set.
                    if (selectedItem.type.isLiveStream()) {
                        String cancelText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, cancelText, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isPhoneDevice() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        // Ringtones need telephony; notification and alarm sounds pass this check
                        // on any device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the type as extras
                    // and does the work apart from this activity; its result broadcasts reach
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(Audio628256.this, SetRingtoneService.class);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True while the info dialog should be up; the dialog's OK and cancel listeners clear it. It
     * is saved across recreation, and onCreate then asks for a fresh playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Stream url for which the HTML lookup is skipped; it is volatile because track-info work may
     * touch it off the main thread. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false, so that
     * stream also skips the HTML lookup.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Item whose information is being fetched; it is saved across recreation so onCreate knows a
     * lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; it is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    // The steps the track-info helpers take: the finished lookup is dropped, the info dialog is
    // built anew, and it opens at its top.
    static void clearTrackInfoState(Audio628256 owner) { owner.infoTask = null; owner.pendingItem = null; }
    static void refreshTrackInfoDialog(Audio628256 owner) { owner.removeDialog(infoDialog); }
    static void updateTrackInfoViews(Audio628256 owner) { owner.trackInfoScrollY = 0; }

    /**
     * Completion path for every track-info lookup, possibly called off the main thread, so the
     * dialog work is posted to the handler. It clears the task, closes the progress dialog, fills
     * the dialog fields from the item and any stream metadata, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        infoTask = null;
        pendingItem = null;
        // The handler is final and set at construction, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it anew and onPrepareDialog starts a fresh lookup.
                    removeDialog(gettingInfoDialog);

                    String shoutcast;
                    // Compared by reference, so only the exact object returned by
                    // LoadResult.empty() counts as no data; any other result, even one with blank
                    // fields, builds the station block.
                    if (metadata != null && metadata != LoadResult.empty()) {
                        String property = System.getProperty("line.separator");
                        // The song title goes after a blank line. For example, item title
                        // "Station" and song title "Tune" give "Station", an empty line, then
                        // "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + property + property + metadata.getSongTitle() : item.title;

                        // One line per figure: online when status is non-zero, offline when it is
                        // zero, then current and unique listeners, peak, maximum and bitrate, each
                        // through its own format string.
                        shoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + property +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Empty artist, album and year make onPrepareDialog hide those rows, so only
                    // the title, station block and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // dialog's views.
                    showDialog(infoDialog);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing is true and this list is the
     * service's, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hide = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hide) {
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
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass optional toast text straight
     * through.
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

    private boolean configRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    int displayRotation = -1;

    /**
     * Saves what onCreate needs to rebuild the screen: the interrupted lookup item, the skipped
     * stream url, the info dialog contents and scroll position, the refresh flags and the title
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable(STATE_PENDING_ITEM, pendingItem);
        }
        state.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        state.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // progressRunning carries a spin that was requested before the menu existed, so
        // onCreateOptionsMenu can start it after recreation.
        state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        state.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Scrolls the list to the first row saved by saveListScroll in this activity's private
     * preferences, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * so refreshTrackList can return to the same place.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning, so the value is on disk before
                    // onRestart or a new instance reads it.
                    editor.commit();
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the service's state, position, now-playing, track and error broadcasts, but only
     * while this screen's list is the one being played; any other action is ignored after that
     * check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list would otherwise overwrite this screen's controls with
            // that list's state.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name: Enum.valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing: show the new title, switch to the pause button, stop any
                    // blinking, and reset progress until the track has a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: the seek bar is looked up again if needed because onStop may have
                    // cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // A real title is blanked, but the no-track placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused: the play button returns and the current time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Runs after every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until the seek bar has been found by
                // updatePlayerViews or a Stopped broadcast.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A non-empty text arriving while the service
                // is stopped and a real title is showing blanks the title instead, matching the
                // Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.GalreNia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.GalreNia.broadcast.ERROR".equals(action)) {
                // Of the remaining actions only ERROR does anything here; TRACK_CHANGED is
                // registered but changes nothing. The error text replaces the title and stays
                // until another broadcast sets it.
                String errorText = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Polls the service once a second while playing. It is posted on the seek bar, and it stops
     * rescheduling once playback stops, the service is gone, or onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position; the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a value changed in one place must
     * match in the other, or restored state reads as null, false or 0.
     */
    private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_PENDING_ITEM = "GettingTrackInfo";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys for the refresh-spin, refresh-action and expandable flags, which decide how the menu
     * and the playlist loading behave after recreation.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Reads the stored repeat mode from the player preferences and defaults to OFF when none is
     * stored. It returns null only if no preferences object is available, and Enum.valueOf throws
     * if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Priority order: stored preference, then this playlist, then the service, then OFF. Because
     * the preference read supplies OFF as a default, the later fallbacks apply only when it
     * returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode for shuffle, under the key "PLAYLIST_MODE" with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Same priority order as getEffectiveRepeatMode: stored preference, playlist, service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences store used for
     * the list scroll, so the shuffle and repeat choices live in their own file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.GalreNia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Decided in onCreate from the track type and file arrays. It controls whether onStop saves
     * the playlist and whether onRestart reloads or re-expands it, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    // Hands the playlist to the service, keeping the service's current track selected when both lists match.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list this does nothing; the list is handed over at the next
        // connection instead.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                // When the service already holds the current playlist object, no index matching is
                // needed; a different list that does not match the new one makes the method
                // return, so the service keeps its own list.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The current index is kept only if the new list holds the item the service is
                    // playing there. Otherwise the item is looked up by identity, then by uri, and
                    // -1 leaves the new list's own index unchanged.
                    int oldIndex = audioPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // Worked case: the service plays item X at index 3 of its list, but in the new
                    // list index 3 holds Y and X sits at 5. areSame fails, indexOf finds 5, and
                    // the new list's current index becomes 5. If X is missing by both identity and
                    // uri, oldIndex is -1, isValidIndex fails, and the index is left unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The playback state is copied so the new list reports what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // The service takes the new list in every case that reaches here, even when it had no
            // list before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles Audio628256_PlaylistManager results. A loaded or expanded list replaces this
     * screen's list, takes the effective shuffle and repeat modes, goes to the service and the
     * adapter, and refreshes the icons. A list that was not loaded triggers an expansion, and an
     * expansion error stops the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaylist = true;
            // The loaded list is read from the manager's static current playlist rather than from
            // the intent.
            if ("com.GalreNia.Audio628256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the list counts as foreign when there is no
                // service, or when the service holds a list that does not match this one; a
                // service with no list at all counts as current.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isCurrentPlaylist = false;
                }
                // The modes are read before playlist is replaced, so the stored preferences, not
                // the loaded file, decide shuffle and repeat.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio628256_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This keeps the service's current track selected in the new list; the direct
                    // setPlaylist below then runs only when the list was already current.
                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The loaded list, with its new modes, is written back through the manager at
                    // once.
                    savePlaylistFile();
                    if (isCurrentPlaylist) {
                        // isCurrentPlaylist stays true only when audioService is non-null, so this
                        // call cannot see a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerViews();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.GalreNia.Audio628256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so it is built again from the resource arrays; the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.GalreNia.Audio628256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Same steps as the loaded case except the file save, since expandPlaylist already
                // asked the manager to save after expanding.
                Playlist expandedPlaylist = Audio628256_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spin stops even when the manager returned no list, so the refresh action
                // cannot stay spinning.
                stopRefreshSpin();
            }
            else if (!"com.GalreNia.Audio628256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.GalreNia.Audio628256.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; PLAYLIST_SAVED is registered but needs no handling.
                String statusName = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name, or Enum.valueOf throws; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //not used
            }
            else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
                //not used
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies a repeat mode to the service, to this list and to the icon, then stores it so
     * getEffectiveRepeatMode returns it from now on. The toast appears only for non-empty text,
     * which the options menu passes as null.
     */
    private void setRepeatType(final Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);

        // commit writes synchronously, so the next getSavedRepeatMode already sees the new mode.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color; the default branch applies
     * its own filter and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int iconColor = 0;
            switch (newRepeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = activeIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // The shared color filter for the three named modes, applied last so it sets the final
            // tint.
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reorders this list, and also the service's list unless the two are
     * already in the same order; that check keeps a shared object from being shuffled twice and
     * keeps the two orders the same. Turning shuffle off only changes the mode and does not
     * reorder either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as playlist, it was just shuffled above,
                // hasSameOrder is true, and the second shuffle is skipped.
                boolean isCurrentPlaylist = playlist != null && audioPlaylist.hasSameOrder(playlist);
                if (!isCurrentPlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same scheme as updateRepeatIcon: SEQUENTIAL shows the shuffle icon in the inactive color,
     * SHUFFLE keeps the current drawable and only takes the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int iconColor = 0;
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveIconColor;
                    break;
                case SHUFFLE:
                    iconColor = activeIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 means none was found, so the control bar keeps its background; the icon
     * colors are updated in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contrastColor);
    }

    /**
     * Chooses the icon and text colors. The active color is the given contrast color, or with -1
     * the contrast of the toolbar theme color; the inactive color is that theme color blended with
     * the active one. The play, pause, previous and next icons and the time and title texts take
     * the active color, and shuffle and repeat take the inactive color.
     */
    private void applyThemeColors(int themeContrastColor) {
        if (themeContrastColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
                activeIconColor = themeColor;
            }
        }
        else {
            activeIconColor = themeContrastColor;
        }

        // Without a toolbar theme the inactive color stays equal to the active one. When the
        // contrast argument is -1 and there is no theme either, the active color keeps its
        // previous value.
        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, themeResId), activeIconColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * A cache entry counts as present only if its file exists at the path the service gives for
     * it; a null or empty file name gives false without asking the service.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getPath(fileName)).exists();
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with what the
     * player is doing, then returns whether anything was changed so onPostExecute redraws the list
     * once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist, cache
         * service and player from its background thread.
         */
        Audio628256 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // If there is no playlist or no cache service, the pass changes nothing and returns
            // false.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && cacheService != null) {
                // When caching is not permitted every file counts as missing, so available entries
                // are marked unavailable and downloaded entries drop back to NONE.
                boolean permitsCaching = NetworkPolicy.isCacheAllowed();
                boolean autoDownload = NetworkPolicy.isDownloadAllowed();

                if (audioService != null) {
                    boolean isActivePlaylist = activity.playlist.matches(audioService.getPlaylist());
                    // When this list is not the service's, a placeholder item stands in, and the
                    // playing-state updates below are skipped because isActivePlaylist is false.
                    AudioItem playingItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesPlayingItem = AudioItem.areSame(item, playingItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry marked available whose file is gone becomes
                                // unavailable; an entry that is not available but marked
                                // DOWNLOADED becomes available if its file is there, and is reset
                                // to NONE if not.
                                if (cacheItem.available) {
                                    boolean fileExists = permitsCaching && activity.isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setAvailable(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = permitsCaching && activity.isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded only when automatic downloads are
                                // allowed and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !matchesPlayingItem)) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the track being played is set to STOPPED.
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The playing item's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it as it
                            // is.
                            if (isActivePlaylist && matchesPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only file availability is reconciled; no playback states
                    // are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                boolean fileExists = permitsCaching && activity.isCachedFileAvailable(cacheService, cacheItem.fileName);
                                if (cacheItem.available) {
                                    if (fileExists) {
                                        // Entries that already agree with the disk are skipped
                                        // without setting modified, so an unchanged cache does not
                                        // trigger a redraw.
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileExists) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // Runs on the main thread and redraws only when something changed and the task was not
            // cancelled; onStop cancels it.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Kept so onStop can cancel a pass still running.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Asks the manager service to load the saved playlist file. onCreate passes 0 when track info
     * was showing or pending, otherwise 86400000 ms (24 hours), and onRestart passes 24 hours. The
     * result comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.GalreNia.Audio628256.PlaylistManager.action.LOAD", null, this, Audio628256_PlaylistManager.class);
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628256_playlist.json");
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private AudioCacheApi pendingLoader;

    /**
     * Builds the two managed dialogs. The info dialog wraps a freshly inflated trackInfoView, and
     * its OK and cancel both clear showingTrackInfo. The progress dialog is indeterminate, and
     * cancelling it aborts the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case infoDialog:
                LayoutInflater factory = LayoutInflater.from(this);
                // Each build inflates a new view, which is why refreshTrackInfoDialog removes the
                // dialog before the next showing: the new view is then the one onPrepareDialog
                // fills.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dlg = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                // Clearing the flag keeps a later recreation from reopening the
                                // dialog.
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
            case gettingInfoDialog:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and forgets the item, so no late result
                        // reopens the info dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Removing the dialog means the next showDialog builds it anew and
                            // onPrepareDialog starts a new lookup instead of reusing this one.
                            removeDialog(gettingInfoDialog);
                        }
                    }
                });
                dlg = progressDialog;
                break;
            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored fields into their rows;
     * for the progress dialog it starts the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case infoDialog:
                // Views are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty or null title shows the no-title string instead of a blank
                        // line.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View lineView;
                    TextView infoText;
                    // Each section is a heading, a divider line and a text view: all three are
                    // shown with the value when it is non-empty and hidden otherwise. The same
                    // pattern repeats for artist, album, year, station details and description.
                    String value = trackInfoArtist;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(value);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    value = trackInfoAlbum;
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(value);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    value = trackInfoYear;
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(value);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    value = trackInfoShoutcast;
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(value);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    value = trackInfoDescription;
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(value);
                            infoText.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll position, since it
                            // is the part that can make the dialog scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the ScrollView has laid out its
                                // new content; scrolling before that would have no room to move.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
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
            case gettingInfoDialog:
                // Chooses one of three lookups: an HTML status lookup for live streams whose url
                // differs from lastBadHtml, a metadata read for assets bundled with the app, and a
                // stream read for everything else. Each gets a listener tied to this activity and
                // the item, and the results come back through showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose url equals lastBadHtml, or is null, skips the network
                    // call and shows the item's own fields at once.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            HtmlTrackInfoTask.TrackLoadListener streamListener = new Audio628256MetadataListener(this, item);
                            HtmlTrackInfoTask streamTask = new HtmlTrackInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }
                        // The empty sentinel makes showTrackInfo show the item's title alone with
                        // no station block.
                        showTrackInfo(item, LoadResult.empty());
                        break;
                    }
                    pendingItem = item;
                    TrackInfoCallback infoListener = new Audio628256TrackInfoListener(this, item);
                    // Assets are read locally through an AssetFileDescriptor rather than fetched
                    // by uri.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus "/" plus the uri: folder
                            // "music" with uri "a.mp3" gives "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup is dropped and the info
                            // dialog is still shown from the item's own fields via the posted
                            // runnable.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio628256ShowInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(infoListener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
                else {
                    if (handler != null) {
                        // With no pending item, for example after the progress dialog is restored
                        // without one, a toast is posted instead of a lookup.
                        handler.post(new Audio628256ToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Sets up everything onStop tears down: it binds the player unless a bind is done or pending,
     * binds the cache service, registers the three local receivers, and refreshes the controls.
     * broadcastManager was set in onCreate, which runs first.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioIntent = new Intent("com.GalreNia.audio.action.START", null, Audio628256.this, AudioService.class);
            audioIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind stays false and is
            // retried at the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a receiver is never registered twice.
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
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628256.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, this shows the unbound state; onServiceConnected calls it
        // again with the real state.
        updatePlayerViews();
    }

    /**
     * Undoes onStart in order: it may save the playlist, cancels the cache pass, unbinds both
     * services, unregisters the receivers, clears cached views and stops the refresh spin.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is still saving or expanding, so the file is not
        // written by two requests at once.
        if (playlistExpandable && !Audio628256_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in flight, since bindRequested is set before the
        // connection arrives.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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

        // Cleared so updatePlayerViews and the receivers look the views up again in whatever
        // layout exists after restart; progressRunnable also stops once seekBar is null.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * The list goes to the manager through its static setter, not through the intent; the intent
     * carries only the file name.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.GalreNia.Audio628256.PlaylistManager.action.SAVE", null, this, Audio628256_PlaylistManager.class);
        saveIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628256_playlist.json");
        Audio628256_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Cancelling the lookup keeps a late result from reaching a destroyed activity; the service
     * reference is dropped before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Whether the menu keeps the refresh action, set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True when a spin was requested but not yet shown because the refresh item did not exist yet.
     */
    private boolean progressRunning;

    /**
     * Collapsing the action view ends the spin; clearing progressRunning keeps onCreateOptionsMenu
     * from starting it again.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    // Spins the refresh action now, or once the menu item exists.
    private void startRefreshSpin() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared once the spin is on the item; while it stays true, onCreateOptionsMenu
            // applies the spin when it finds the item.
            progressRunning = false;
        }
    }

    /**
     * Inflates the options menu, pins or removes the share action, keeps or removes refresh, and
     * replays a spin requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareActionEnabled) {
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

        // Without refresh support the item is removed and refreshMenuItem nulled, so the spin
        // methods leave the menu alone.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed, including one restored after recreation,
            // starts here.
            if (progressRunning) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the effective modes, so the menu agrees with the icons
     * whichever way the mode was last changed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem;

        shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem checkedItem = shuffleMenu.findItem(effectiveShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem;
        repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                int repeatModeID = R.id.repeat_mode_off;
                // OFF, and any mode not listed, keeps the default of repeat off.
                switch (effectiveRepeatMode) {
                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(repeatModeID);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches a row context menu choice. The item id carries the track index and the group id
     * carries the action, as set in onCreateItemContextMenu; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();

        // An id of -1 belongs to no row, so the superclass handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Cache groups 11 to 19 are handled here alongside the groups this class adds itself.
        int menuNumber = menuItem.getGroupId();
        switch (menuNumber) {
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        // The item is stored first, because onPrepareDialog reads it when
                        // showDialog opens the progress dialog and starts the lookup there.
                        pendingItem = item;
                        showDialog(gettingInfoDialog);
                    }
                }
                break;

            case SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    // System write-settings access is checked first; storage permission comes next
                    // inside setAsSoundWithPermission, and the write-settings screen leads back
                    // there through onActivityResult.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SET_AS_RINGTONE, itemIndex);
                    }
                    else {
                        showWriteSettingsDialog(SET_AS_RINGTONE, itemIndex);
                    }
                }
                break;

            case SET_AS_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SET_AS_NOTIFICATION_SOUND, itemIndex);
                    }
                    else {
                        showWriteSettingsDialog(SET_AS_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;

            case SET_AS_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SET_AS_ALARM_SOUND, itemIndex);
                    }
                    else {
                        showWriteSettingsDialog(SET_AS_ALARM_SOUND, itemIndex);
                    }
                }
                break;

            case SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // Builds the same line as the per-item share text; the app-name
                            // fallback applies only when that line is empty.
                            String title = getListeningText(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads a track and plays it when the download completes. A play intent for the
            // service is wrapped in a PendingIntent and given to the cache service, either through
            // its binder or through a DOWNLOAD start intent when it is not bound. Live streams and
            // items that are not downloadable are ignored.
            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent takes a new request code from IdGenerator, because
                        // PendingIntents with equal intents and the same code would be merged and
                        // the extras of an earlier one reused.
                        int playIntentId = IdGenerator.next();

                        Playlist cachedPlaylist = playlist;
                        String trackTitle = item.title;

                        Intent playIntent = new Intent("com.GalreNia.audio.action.PLAY", null, Audio628256.this, AudioService.class);
                        playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                        if (cachedPlaylist != null) {
                            playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", cachedPlaylist.id);
                        }
                        playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628256_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.GalreNia.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio628256_PlaylistManager.createLoadIntent(this, "Audio628256_playlist.json");
                        // The play intent also carries a PendingIntent that reloads the playlist
                        // file, so the playback request can recover the list when this activity is
                        // gone.
                        playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);

                        if (playPendingIntent != null) {
                            // With the service bound, the download starts directly with the play
                            // intent; otherwise the same request goes out as a started-service
                            // intent.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadService = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
                                downloadService.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                downloadService.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadService);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // An unbound cache service is started with a DOWNLOAD intent; a bound one
                        // takes the call directly. Live streams and items that are not
                        // downloadable are ignored.
                        if (cacheService == null) {
                            Intent downloadService = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("com.GalreNia.extra.FROM_URI", downloadItem.uri);
                            downloadService.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                            startService(downloadService);
                        }
                        else {
                            cacheService.download(downloadItem.uri);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemIndex);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case PLAY_NEW:
            case PLAY_TOP:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_CACHED:
                // Pause and stop apply only when this list is the service's and the chosen row is
                // its current track; any other row is left alone.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case STOP_CACHED:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case RESET_CACHED:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is also rewound in the player; any other row only has its
                    // stored progress reset. The list is redrawn when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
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

            case DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem removedItem = playlist.getItem(itemIndex);
                    if (removedItem != null) {
                        // Like downloads, deletion goes through the bound service when available
                        // and through a started-service intent otherwise.
                        if (cacheService == null) {
                            Intent deleteCacheService = new Intent("com.GalreNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheService.putExtra("com.GalreNia.extra.FROM_URI", removedItem.uri);
                            startService(deleteCacheService);
                        }
                        else {
                            cacheService.deleteCached(removedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true, even when its checks skipped the action.
        return true;
    }

    /**
     * Handles toolbar and menu actions. Shuffle items leave processed false, so the superclass
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The scroll is saved before expanding so the rebuilt list can return to the same row.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatType(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatType(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatType(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share:
                String title = "";
                // While the service has a track, its now-playing text is used, unless it is the
                // placeholder, followed by the uri for remote items; otherwise the current row of
                // this list is described with getListeningText.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying;

                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem listeningItem = audioService.getCurrentItem();
                    if (listeningItem != null && listeningItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += listeningItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem listeningItem = playlist.getCurrentItem();
                    title = getListeningText(listeningItem);
                }
                // With nothing to describe, the text names the app through the same listening-to
                // format.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Attaches this activity as the click listener for the six control buttons, skipping any the
     * layout lacks; play and pause are also cached for updatePlayPauseButtons.
     */
    private void setClickListeners() {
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
        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
    }

    /**
     * Order matters here: the broadcast manager must exist before onStart registers receivers, the
     * control bar must be inflated before listeners and colors are applied, and saved state is
     * restored before deciding how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628256_activity_title);

        // The control bar is a ViewStub that is inflated here; if inflation yields nothing, the
        // stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            controls.setInflatedId(View.NO_ID);
            View result = controls.inflate();
            if (result == null) {
                controls.setVisibility(View.GONE);
            }
        }

        setClickListeners();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means not yet set.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameId(this);
        }

        boolean missingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            // A lookup interrupted by recreation makes onCreate load the playlist with max age 0
            // instead of 24 hours.
            missingTrackInfo = (pendingItem != null);
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressRunning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read once from the launching intent; -1 means no autoplay.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        refreshPending = false;
        // While the manager is already loading or expanding, this instance waits for its broadcast
        // instead of starting another request.
        if (!Audio628256_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628256_track_types, R.array.Audio628256_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; 0 is used when track info was showing or pending.
                loadPlaylist(showingTrackInfo || missingTrackInfo ? 0L : 86400000L);
            }
            else {
                // A list that needs no expanding is built directly from the resource arrays. Its
                // id is the one expandPlaylist uses, and its owner the class, so both paths yield lists
                // that can be matched.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628256/playlist_25";

                Playlist.PlaylistExpander playlistExpander = expander.fromResources(this, R.array.Audio628256_track_files, R.array.Audio628256_track_titles, R.array.Audio628256_track_descriptions, R.array.Audio628256_track_types);

                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getEffectiveShuffleMode();
                playlistExpander.repeatMode = getEffectiveRepeatMode();

                String playlistId = this.getClass().getName();
                playlistExpander.ownerClassName = playlistId;
                // A list built here never passes through the manager, so it is neither saved nor
                // reloaded later.
                playlist = playlistExpander.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628256_track_types, R.array.Audio628256_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows the spin now, or once the menu exists.
            if (Audio628256_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch contrast is known yet, so colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Puts the current playlist into the list view, creating the adapter on first use and swapping
     * its list afterwards, restores the scroll, then handles a pending autoplay or refresh the
     * same way onServiceConnected does.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click and context menu listener
        // and reused after that.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628256));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The saved row is applied after the adapter has its list, so the position exists.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Autoplay and refresh start playback only when the service is stopped, or paused on
            // another list; both requests are consumed once a service and a playlist are present.
            if (autoPlayIndex >= 0) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays by the manager service, which
     * saves the result to the playlist file and sends PLAYLIST_EXPANDED; the refresh spin runs
     * until that broadcast or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.GalreNia.Audio628256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628256_PlaylistManager.class);

        // The seed list carries the same id and owner class as the list onCreate builds directly,
        // so lists from either path can be matched; its modes come from the effective settings.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio628256/playlist_25";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;

        playlistExpander.shuffleMode = getEffectiveShuffleMode();
        playlistExpander.repeatMode = getEffectiveRepeatMode();
        String playlistId = this.getClass().getName();
        playlistExpander.ownerClassName = playlistId;
        // The seed goes to the manager through its static setter before the intent is sent.
        Audio628256_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628256_track_files);
        expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628256_track_titles);
        expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628256_track_descriptions);
        expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628256_track_types);
        expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628256_playlist.json");
        // Saving after expansion is why the EXPANDED branch of PlaylistManagerReceiver does not
        // save the file again.
        expandIntent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpin();
    }

    /**
     * Saves the list position on every pause; configRetained goes back to false until the next
     * retain call.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        configRetained = false;
    }

    /**
     * On return to a stopped activity with an expandable playlist, it follows the manager's last
     * status: an expanded list is built again, a saved one is loaded with a 24-hour max age, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio628256_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Public key for a track index that the launching intent asks to autoplay.
     */
    public final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Setting a system sound requires mounted external storage; any other state makes
     * setAsSystemSound show an error toast.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(storageState));
    }

    /**
     * First permission step: it stores the pending action and asks the user to grant
     * write-settings access. OK opens the system screen for this package, and the result returns
     * in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void showWriteSettingsDialog(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent startIntent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The write-settings screen is opened for this app's package, so the user
                        // lands on its own toggle.
                        String settingsAction = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        startIntent = new Intent(settingsAction);
                        startIntent.setData(Uri.parse("package:" + "com.GalreNia"));
                        startActivityForResult(startIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * After the write-settings screen, access is checked again. If granted and an action is still
     * pending, the flow continues to the storage step; if not, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below Android 6.0 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * The same click listener serves both buttons and reads the which argument to tell them apart;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The answer to the storage request. The track comes from pendingTrackIndex and the sound type
     * from the request code; an empty grantResults, as when the request was interrupted, counts as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case SET_AS_RINGTONE:
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSystemSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSystemSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case SET_AS_ALARM_SOUND:
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSystemSound(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop go to the service as
     * started-service intents; previous and next go to the service when this list is playing and
     * otherwise only move the local selection; shuffle and repeat step through their modes with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;

            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The play button hands this list to the service first, so it plays this
                    // screen's tracks even when another list was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of this list is sent, or 0 when there is no list.
                    intent.putExtra("com.GalreNia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // With another list playing, or no service, previous and next only move this
                    // list's selection and redraw the rows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String title;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();
                if (effectiveShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    title = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(newShuffleMode, title);
                } else {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    title = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(newShuffleMode, title);
                }
            } else if (viewId == R.id.indicator_repeat) {
                String title;
                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                Playlist.RepeatMode newRepeatMode;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (effectiveRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        title = getString(R.string.repeating_current_song);
                        setRepeatType(newRepeatMode, title);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        title = getString(R.string.repeating_all_songs);
                        setRepeatType(newRepeatMode, title);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        title = getString(R.string.repeat_is_off);
                        setRepeatType(newRepeatMode, title);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(final int trackIndex) {
        // Negative indexes, such as a position that is no longer bound to a row, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the action as its group id and the
     * track index as its item id, which is how onContextItemSelected recovers both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        // A missing playlist or an index outside it produces no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem popupItem = playlist.getItem(trackIndex);

        int menuNumber;
        if (popupItem != null) {
            menu.setHeaderTitle(popupItem.title);
            menuNumber = TRACK_INFO;
            // Track info is offered only when the row has an item, and its title becomes the menu
            // header.
            menu.add(menuNumber, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony, matching the check in
        // setAsSystemSound.
        if (ringtoneAllowed && isPhoneDevice()) {
            menuNumber = SET_AS_RINGTONE;
            menu.add(menuNumber, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menuNumber = SET_AS_NOTIFICATION_SOUND;
            menu.add(menuNumber, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menuNumber = SET_AS_ALARM_SOUND;
            menu.add(menuNumber, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menuNumber = SHARE;
            menu.add(menuNumber, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // The cache entries are offered for a track the cache service can download.
        if (popupItem != null && popupItem.isDownloadable() && cacheService != null) {
            cacheService.addMenuEntries(menu, trackIndex, popupItem.uri);
        }
    }
}
