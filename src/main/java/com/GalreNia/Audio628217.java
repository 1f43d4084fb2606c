/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, keeping the
 * activity's Playlist and the service's playlist aligned. onStart binds the audio and cache
 * services and registers three local broadcast receivers, and onStop saves an expandable playlist,
 * unbinds and unregisters them. The playlist is built from resource arrays in onCreate, or else
 * loaded, expanded and saved by a playlist manager service whose broadcasts reach
 * PlaylistManagerReceiver, which installs the result, syncs the service playlist and refreshes the
 * RecyclerView adapter. AudioServiceReceiver keeps the seek bar, time labels, title and play/pause
 * buttons in step with service broadcasts, and CacheSyncTask reconciles cache entries with files
 * on disk each time the cache service connects. Long-press menu actions set a track as a ringtone
 * through a permission chain, share it, download it, or load its details into a dialog.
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

public class Audio628217 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Tint for the transport buttons, the time and title labels and the active shuffle or repeat
     * indicator; applyThemeColors replaces the starting value from the toolbar theme or from the
     * swatch contrast color.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to primaryColor
     * and, when the toolbar theme attribute resolves, to a blend of the theme color and
     * primaryColor.
     */
    private int accentColor = 0xdfffffff;
    /**
     * The three receivers are null whenever they are unregistered; onStart creates and registers
     * each only while its field is null, and onStop unregisters and nulls it, so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is set by onServiceConnected, while bindRequested marks a bind call that may
     * still be pending; onStart skips binding when either is set, and onStop unbinds when either
     * is set so a pending bind is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * A new task is started on every cache service connection and cancelled in onStop; it reads
     * the activity's playlist and services from its own activity field.
     */
    private Audio628217.CacheSyncTask cacheSyncTask;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private CacheBinding cacheItemTask;
    /**
     * These flags decide which long-press entries are offered and which selections are acted on;
     * shareMenuEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Inflated once when dialog 2 is first created and then refilled by onPrepareDialog each time
     * the dialog is shown; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the details dialog; they are written to the saved
     * state and read back in onCreate, so the dialog can be rebuilt after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched; it is saved as a parcelable, and a non-null value
     * after restore makes onCreate treat details as pending.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by onTrackInfoLoaded.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URI equals this value gets no status fetch; onPrepareDialog goes
     * straight to the title-only details. It is kept across recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList starts track 0 once, then clears it;
     * onCreate starts it as false.
     */
    private boolean refreshPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while null, showRefreshSpinner can
     * only record the request in progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu shows the
     * spinner when it finds this set, and the value survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int toolbarThemeId = -1;
    /**
     * Holds the chosen sound type, 1 ringtone, 2 notification, 3 alarm, while permission is
     * sought; the same number is the runtime permission request code. -1 means no request is in
     * progress.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, holds the playlist index of the track being set as a sound, or -1; it is
     * passed as the index argument of setRingtone.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private String statusText;
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed by refreshList or onServiceConnected, whichever finds both a playlist and a service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the bound AudioService, reconciles its playlist with the activity's one and starts
     * any track that was requested before the binding completed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service whose get() may yield null, so each
            // later use below checks audioService before calling it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarState();
            // A service paused on this playlist starts the blinking of the current time label at
            // once, instead of waiting for the next Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // update the service's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes the activity's playlist, positioned
                // at the start with autoplay off, so binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no service playlist
                    // just copy this one to it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // there is a service playlist
                    // see if it's the same one
                    if (playlist.matches(servicePlaylist)) {
                        // When both playlists match, the activity adopts the service's instance so
                        // the list and the player share one current index and player state; the
                        // adapter is switched to that instance as well.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // if tapped in the list
                // start playback using this new playlist now
                if (autoPlayTrack >= 0) {
                    // A track tapped before the service was bound plays now if the service is
                    // stopped, or paused on another playlist. refreshPending is cleared as well, so
                    // track 0 is not started a second time.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes once it is bound.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unlike the audio connection, this callback uses cacheService without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // selectFile is given the shared cache file name before mergeAndDelete is given the
            // file name tied to this activity, so the merge runs against the selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628217_cache.dat");
            // The task's activity field must be set before execute, because doInBackground reads
            // the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio628217.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache service field itself is left in place here; onStop is what nulls it.
            cacheItemTask = null;
        }
    };
    /**
     * Each tick flips the current time label between visible and invisible, producing a blink
     * while playback is paused; stopBlinking stops the timer and leaves the label visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after the label is updated, so the first tick after construction
                // hides the label since blinkVisible starts false.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and the current time label to the service's position, then reschedules
     * itself 1000 ms later while the service is still playing; once playback stops it is not
     * reposted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar as is, but the label shows "0:00"
                    // instead of formatting the negative value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. A title with extras becomes "title (extras)" with extras
     * joined by ", " in artist, album, year order; for example title "Song", artist "Band", album
     * "Live" gives "Song (Band, Live)". The result is then wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String display = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // got a title
                // format it with artist, album and/or year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // With no artist, album or year the title is used alone, so no empty parentheses
                // are produced.
                if (gotArtist || gotAlbum || gotYear) {
                    display = title + " (";
                    if (gotArtist) {
                        // got an artist
                        // show it
                        display += artist;
                        if (gotAlbum) {
                            // got an album
                            // show it
                            display += ", " + album;
                        }
                        if (gotYear) {
                            // got a year
                            // show it
                            display += ", " + year;
                        }
                    }
                    else if (gotAlbum) {
                        // no artist
                        // got an album
                        // show it
                        display += album;
                        if (gotYear) {
                            // got a year
                            // show it
                            display += ", " + year;
                        }
                    }
                    else if (gotYear) {
                        // no artist, no album
                        // got a year
                        // show it
                        display += year;
                    }
                    display += ")";
                }
                else {
                    // no artist, no album, no year
                    // show the title as is
                    display = title;
                }
                String uri = item.uri;
                // A remote item also gets its URI appended after a space, so "Song (Band)" becomes
                // "Song (Band) " followed by the URI.
                if (item.isRemote()) {
                    if (display.length() > 0) {
                        display += " ";
                    }
                    display += uri;
                }
            }
            else {
                String uri = item.uri;
                // Without a title the URI alone is shown, and no remote check is made; with
                // neither, display stays empty before being wrapped.
                if (uri != null && uri.length() > 0) {
                    // got a uri
                    // show it in place of a title
                    display = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, display);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void setAsSoundWithPermission(int audioType, int index) {
        // The type and index are stored first, because the permission result arrives later in
        // onRequestPermissionsResult or the rationale dialog callbacks, which read them back from
        // these fields.
        this.pendingPermissionRequest = audioType;
        this.pendingRingtoneType = index;
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a dialog explains the need; its
            // OK button re-requests the permission, and Cancel, any other button or dismissal
            // clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // keep trying
                                ActivityCompat.requestPermissions(Audio628217.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                // The request code is pendingPermissionRequest, that is 1, 2 or 3,
                                // so onRequestPermissionsResult can pick the RingtoneManager type
                                // from it.
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // we're done
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                return;
                            default:
                                // we're done
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancelled
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // The audio type doubles as the request code here too, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, audioType);
            }
        }
        else {
            // have permission
            // do what we were doing
            int type = 0;
            // Maps the menu's sound type to a RingtoneManager constant; any value other than 1, 2
            // or 3 leaves type at 0, so nothing is set but the pending fields are still cleared.
            switch (audioType) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (type != 0) {
                setRingtone(index, type);
            }

            // we're done
            pendingPermissionRequest = -1;
            // Cleared after setRingtone returns, so a later permission callback finds -1 and no
            // stale request.
            pendingRingtoneType = -1;
        }
    }

    private void loadPlaylistFromCache(long timeout) {
        // Asks the playlist manager service to load the saved playlist JSON; the outcome arrives
        // later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.GalreNia.Audio628217.PlaylistManager.action.LOAD", null, this, Audio628217_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628217_playlist.json");
        // The maximum age is in milliseconds: callers pass 86400000, which is 24 hours, or 0 when
        // a track details dialog is pending.
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    void onTrackInfoLoaded(final AudioItem item, final LoadResult info) {
        // The task and pending item are cleared before posting, so a later onSaveInstanceState no
        // longer saves the item and recreation does not refetch it.
        trackInfoTask = null;
        pendingItem = null;
        // Dialog work is posted to the activity's Handler, created with the activity on the main
        // thread, so it runs there whatever thread delivered the result.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed, not just dismissed, so the next details
                    // request creates a fresh one with its cancel listener.
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // info is compared by reference, so only null or the very instance
                    // LoadResult.empty() returns selects the title-only path.
                    if (info == null || info == LoadResult.empty()) {
                        // info not available
                        // just show the title
                        String title = item.title;
                        // Title-only path: the shoutcast text is emptied, which makes
                        // onPrepareDialog hide that section.
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // got track info
                        // show it
                        String description = info.getSongTitle();
                        // A non-empty song title is appended after a blank line; for example title
                        // "Station" and song "Tune" give "Station", two line separators, then
                        // "Tune".
                        if (description.length() > 0) {
                            // got a description
                            // show it
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            // no description
                            // just show the title
                            String title = item.title;
                            trackInfoTitle = title;
                        }

                        // shoutcast info
                        String shoutcast = "";
                        // A non-zero status selects the online text, zero the offline text.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += status;
                        shoutcast += separator;
                        // Each statistic is a formatted string on its own line: listeners as
                        // current and unique counts, then peak, maximum and bitrate.
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }

                    // Artist, album and year are emptied for every item, so onPrepareDialog hides
                    // those rows and shows only title, stream status and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position is reset so a new item's details open at the top, while
                    // a restored dialog keeps its saved position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and tints it with primaryColor; every other mode
            // resets the shuffle drawable and tints it with accentColor.
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // The local playlist takes the mode first and is reshuffled right away when shuffling
            // is turned on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            // The service's playlist also takes the mode, but it is reshuffled only when it does
            // not match the local playlist, or when there is no local playlist at all.
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = playlist != null ? !servicePlaylist.matches(playlist) : true;
                if (different) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // save shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name, which loadSavedShuffleMode turns back with
                // valueOf; commit writes synchronously before continuing.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // Menu selections pass null and stay silent; the toolbar toggle passes a message and
            // gets a toast.
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter, while the local playlist's field is
            // set directly.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name is what getRepeatMode reads back first on every later call.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The flag is forced false unless the service holds this playlist, so another playlist's
        // playback shows the play button here.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            // Buttons are looked up lazily and cached; exactly one of play and pause is left
            // visible when both exist.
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

        if (pauseButton == null) {
            return;
        }

        if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
        }
        else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null URI returns false, and a URI equal to lastBadHtml also returns false;
        // onPrepareDialog then shows the title-only details.
        return html != null && !html.equals(lastBadHtml);
    }

    // brings the service playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Puts a freshly loaded playlist into the service, carrying over the player's track
        // position when the service already plays the same playlist; nothing happens without a
        // service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service playlist isEqualTo the local one, index remapping is skipped
                // and only the player state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that does not match the new one is left alone: the method
                    // returns before replacing it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // get the player playlist index into the updated playlist
                    int playListIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only while the new list holds the
                    // player's track there. Otherwise the player's item is looked up in the new
                    // list, first as an item and then by URI. With no player item the index
                    // becomes -1.
                    if (playListIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playListIndex), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            playListIndex = newPlaylist.indexOf(playerItem);
                            if (playListIndex == -1) {
                                playListIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        }
                        else {
                            playListIndex = -1;
                        }
                    }

                    // An index that is not valid for the new list, such as -1, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(playListIndex)) {
                        newPlaylist.setCurrentIndex(playListIndex);
                    }
                }

                // update the player playlist state
                newPlaylist.playerState = audioService.getState();
            }

            // update the player playlist
            audioService.setPlaylist(newPlaylist);
            // The start position is reset after every replacement; with no service playlist at
            // all, the new list is installed directly.
            audioService.startPosition = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the track index and the group id picks the action: groups 1 to
        // 4 and 6 come from onCreateItemContextMenu, the others from the cache service's entries.
        // An id of -1 goes straight to super.
        int index = menuItem.getItemId();
        if (index != -1) {
            int group = menuItem.getGroupId();
            // Group 6 is the track details entry, handled in the else branch below; every group
            // handled here returns true.
            if (group != 6) {
                Intent startIntent = null;
                switch (group) {
                    case 1:
                        // ringtone
                        if (ringtoneEnabled) {
                            // Setting a sound first needs system settings write access, which
                            // opens the settings screen and returns through onActivityResult with
                            // code 50; storage permission is checked next in
                            // setAsSoundWithPermission.
                            boolean hasPermission = canWriteSettings();
                            if (hasPermission) {
                                setAsSoundWithPermission(1, index);
                            }
                            else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        // notification sound
                        if (notificationEnabled) {
                            boolean hasPermission = canWriteSettings();
                            if (hasPermission) {
                                setAsSoundWithPermission(2, index);
                            }
                            else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        // alarm sound
                        if (alarmEnabled) {
                            boolean hasPermission = canWriteSettings();
                            if (hasPermission) {
                                setAsSoundWithPermission(3, index);
                            }
                            else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    case 4:
                        // share
                        if (shareEnabled) {
                            if (playlist != null) {
                                // got the playlist
                                AudioItem item = playlist.getItem(index);
                                // A null item, for example from an index outside the playlist,
                                // gets an error toast and no share.
                                if (item != null) {
                                    // got the item
                                    // format it
                                    String nowPlaying = formatNowPlaying(item);
                                    // A zero-length result falls back to the listening_to text
                                    // built around the app's name.
                                    if (nowPlaying.length() == 0) {
                                        String title = AppInfo.getAppName(this, toolbarThemeId);
                                        nowPlaying = getString(R.string.listening_to, title);
                                    }
                                    // share the track
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    // A plain text ACTION_SEND leaves the choice of target app to
                                    // the system chooser.
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                    startIntent = sendIntent;
                                }
                                else {
                                    // no item
                                    // tell the user there was a problem
                                    int error = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                // no playlist
                                // tell the user there was a problem
                                int error = R.string.error_no_playlist;
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                            if (startIntent != null) {
                                startActivity(startIntent);
                            }
                        }
                        break;
                    case 11:
                        // download and play
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            // Only downloadable items that are not live streams can be downloaded
                            // and played; other selections do nothing.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // since extras do not count when the system matches a new
                                // PendingIntent against an existing one.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item.title;
                                // This play intent is handed to the cache service, which fires it
                                // when the download finishes; it carries the track index, player
                                // type 0, playlist id, manager prefix and title when non-empty.
                                Intent playIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628217_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.GalreNia.extra.TITLE", title);
                                }
                                // A wrapped load intent lets the audio service reload this
                                // playlist's JSON when the play intent fires.
                                Intent loadIntent = Audio628217_PlaylistManager.createLoadIntent(this, "Audio628217_playlist.json");
                                playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A bound cache service gets the call directly; otherwise a
                                    // DOWNLOAD intent starts the service with the URI, the
                                    // autoplay flag and the play intent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.uri, false, true, service);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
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
                    case 12:
                        // download
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // The same URI is downloaded without autoplay, either through an
                                // intent that starts the cache service or through the bound
                                // instance.
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else {
                                    cacheService.download(item.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                // Cancelling needs a bound cache service; without one the
                                // selection is ignored.
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // play now
                        playTrackAt(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // pause
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Pause and stop act only when the selected row is the current track
                            // of the playlist the service is playing; other rows are ignored.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // The action string comes from the service, and the intent is sent
                            // with startService rather than a direct call.
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17:
                        // stop
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    case 18:
                        // mark unplayed
                        if (audioService != null && playlist != null) {
                            boolean srcChanged = false;
                            // The player's current track is rewound to 0 and its stored progress
                            // reset; any other track only has its stored progress reset, and that
                            // needs the cache service.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                // this is the current selectable track
                                // rewind to the beginning
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                // seekTo(0) rewinds in place without changing play or pause state.
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    // also reset the progress value
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                srcChanged = true;
                            }
                            else if (cacheService != null) {
                                // reset the progress value for this item
                                cacheService.setProgress(playlist.getUri(index), 0);
                                srcChanged = true;
                            }
                            // The whole list is redrawn so the row shows its reset progress.
                            if (srcChanged) {
                                // update the item's visual state
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // delete downloaded file
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                if (cacheService == null) {
                                    // Without a bound cache service, a DELETE intent starts the
                                    // service to remove the cached file for this URI.
                                    Intent deleteIntent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                }
                                else {
                                    cacheService.deleteCached(item.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Group ids not listed here are passed to the base class.
                        return super.onContextItemSelected(menuItem);
                }
            }
            else if (playlist != null) {
                // show track info
                AudioItem item = playlist.getItem(index);
                // The item is kept in pendingItem and the progress dialog 3 is shown;
                // onPrepareDialog for dialog 3 starts the fetch that fills the details dialog.
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            // Every group other than the default one reports the selection as handled, even when a
            // flag or a missing playlist meant nothing was done.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart, which registers the receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628217_activity_title);

        // inflate the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Play, pause, prev, next, shuffle and repeat all route to onClick, which tells them
            // apart by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarThemeId == -1) {
            toolbarThemeId = AppInfo.getAppNameId(this);
        }

        // restore the saved state
        boolean trackInfoPending;
        // Dialog and refresh state is restored here before the playlist is chosen, because whether
        // details are pending decides the cache age used below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a details fetch was interrupted; showing it again
            // counts as pending.
            if (pendingItem != null) {
                trackInfoPending = true;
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
                // The status text is put back into the title label right away instead of waiting
                // for a service broadcast.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The requested track is kept until a playlist and a service are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // With the playlist manager idle, the playlist is chosen: an expandable one is loaded from
        // the saved JSON, up to a day old or with age 0 while details are pending; otherwise it is
        // built from the resource arrays and shown at once.
        if (!Audio628217_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628217_track_types, R.array.Audio628217_track_files);
            if (playlistExpandable) {
                // load the saved playlist
                refreshNeeded = true;
                loadPlaylistFromCache(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628217/playlist_3";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio628217_track_files,
                        R.array.Audio628217_track_titles, R.array.Audio628217_track_descriptions,
                        R.array.Audio628217_track_types);
                // The resource playlist takes the saved shuffle and repeat modes and records this
                // activity's class name as its owner.
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start only works out whether the playlist is
            // expandable; the manager's pending broadcast will deliver the playlist. The spinner
            // is shown only while expanding.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio628217_track_types, R.array.Audio628217_track_files);
            }
            if (Audio628217_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady may apply them again later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track details and dialog 3 shows an indeterminate progress message while
        // they load; other ids go to the base class.
        switch (id) {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both dismissal paths clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    // getting track info
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling kills the running task, clears the pending item and
                            // removes the dialog; without a running task the cancel listener does
                            // nothing further.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // show share menu if enabled
        if (shareMenuEnabled) {
            // show the share item
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            // The share action is pinned to the toolbar with its icon when the flag is set, and
            // removed from the menu otherwise.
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

        // show refresh menu if needed
        // don't show refresh menu at all if not needed
        if (refreshNeeded) {
            // The refresh item is kept only for an expandable playlist; its reference is stored so
            // the spinner can be expanded onto it.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // if needed
            // show the refresh spinner
            if (progressPending) {
                // A spinner requested before the menu existed is shown now.
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's own overload receives the inflater and menu to finish the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then asks the manager to rebuild the playlist
            // from the resources; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                // Repeat choices are applied only while a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String nowPlaying = "";
                    // The service's now-playing text is preferred unless it is empty or the
                    // no_track text; a remote current item also adds its URI after a space.
                    if (audioService != null && audioService.hasTrack()) {
                        // share what the player has
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // share the playlist's current track
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                    // When nothing could be described, the text names the app instead.
                    String shareText = nowPlaying.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, toolbarThemeId)) : nowPlaying;
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle choices, so the item is also passed to
                // super.onOptionsItemSelected after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is reported as handled even when no service is bound and nothing was
                    // sent.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                // shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // menu id
                int shuffleMenuId;
                // Any mode other than SEQUENTIAL checks the shuffle on item.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleMenuId = R.id.shuffle_mode_on;
                }

                // select current shuffle mode
                MenuItem currentItem = shuffleSubmenu.findItem(shuffleMenuId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        // repeat
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            // repeat submenu
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                // repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                // The off item is the default, so any mode not matched below checks it.
                int repeatMenuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                // select the menu item
                // corresponding to the current repeat mode
                MenuItem currentItem = repeatSubmenu.findItem(repeatMenuId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into the content layout when the base class signals a delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the local playlist to the service and starts at its current index, or
            // index 0 with no playlist; without a bound service the tap does nothing.
            if (viewId == R.id.play) {
                // play
                if (audioService != null) {
                    // update the audio service playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // play
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // pause
                AudioService audioService = this.audioService;
                // Pause and stop are sent to the service only when it is bound.
                if (audioService != null) {
                    AudioService service = this.audioService;
                    Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                // stop
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    AudioService service = this.audioService;
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // prev button
                if (isPlayingCurrentPlaylist()) {
                    // playing the current playlist
                    // move to the previous track
                    AudioService audioService = this.audioService;
                    // When the service plays this playlist it moves the track; otherwise only the
                    // list's cursor steps back and the rows are redrawn, without playing anything.
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    // not playing the current playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView recycler = recyclerView;
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        int error = R.string.error_no_playlist;
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // next button
                if (isPlayingCurrentPlaylist()) {
                    // playing the current playlist
                    AudioService audioService = this.audioService;
                    // Like prev, next reaches the service only when it plays this playlist;
                    // otherwise the list advances as a manual step.
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    // not playing the current playlist
                    // move to the next track
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView recycler = recyclerView;
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        int error = R.string.error_no_playlist;
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // toggle shuffle
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The toggle switches between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // shuffle on
                    String shuffleOn = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOn);
                }
                else {
                    // shuffle off
                    String shuffleOff = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOff);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // toggle repeat
                Playlist.RepeatMode aRepeatMode = getRepeatMode();
                // The repeat toggle cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and the
                // toast describes the mode being switched to.
                String message;
                switch (aRepeatMode) {
                    // repeat off
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    // repeat one song
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    // repeat all songs
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running details fetch is cancelled so it cannot deliver into a destroyed activity, and
        // the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is written every time the activity leaves the foreground, so
        // restoreListPosition can return to it.
        saveListPosition();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section is shown only when its text is non-empty and hidden otherwise,
        // heading, divider line and text together.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title is replaced by the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // artist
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

                // album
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

                // year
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

                // shoutcast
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

                // description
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

                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out, when
                            // scrolling to the saved offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // For dialog 3 the loader depends on the track: live streams fetch stream status
                // unless their URI equals lastBadHtml, assets read embedded metadata, and anything
                // else reads metadata from its URI.
                if (item.type.isLiveStream()) {
                    // live stream: read the stream's status
                    if (isDifferentFromLastHtml(item.uri)) {
                        // The fetch is started with the stream URI, and its callback ends in
                        // onTrackInfoLoaded with the stream status.
                        this.pendingItem = item;
                        HtmlTrackInfoTask.TrackLoadListener streamListener = new TrackLoadCallback(this, item);
                        HtmlTrackInfoTask streamTask = new HtmlTrackInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The empty LoadResult instance sends onTrackInfoLoaded down its title-only
                    // path.
                    onTrackInfoLoaded(item, LoadResult.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback metadataListener = new TrackInfoLoadListener(this, item);
                // Metadata loaders report through a listener that carries this activity and the
                // item.
                if (item.isAsset()) {
                    // bundled track: read the metadata from the asset
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder plus "/" plus the URI, or the URI
                        // alone when the folder is null or empty; for example folder "audio" and
                        // URI "a.mp3" open "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened clears the fetch state and posts a
                        // runnable for this item instead of leaving the progress dialog waiting.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new ResetTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the unable-to-load runnable is
            // posted.
            if (handler != null) {
                handler.post(new UnableToLoadInfoRunnable(this));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            // On restart an expandable playlist is refreshed from the manager's status: EXPANDED
            // expands again, SAVED reloads the JSON with a 24 hour maximum age, and other statuses
            // leave it as is.
            PlaylistStatus status = Audio628217_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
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
        // Marks that the activity is being recreated; onPause clears the flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the track info task item
        if (pendingItem != null) {
            AudioItem item = pendingItem;
            // The pending item is saved so onCreate can refetch its details after recreation.
            outState.putParcelable("GettingTrackInfo", item);
        }

        // save the last html tried
        String lastHtml = lastBadHtml;
        outState.putString("LastBad7Html", lastHtml);

        // save whether showing track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save the track info scroll position
        if (showingTrackInfo) {
            // The scroll offset is read from the live dialog only while it is showing; otherwise
            // the last stored value is saved.
            View movieInfoView = trackInfoView;
            if (movieInfoView != null) {
                movieInfoView = movieInfoView.findViewById(R.id.scrollview);
                if (movieInfoView != null) {
                    trackInfoScrollY = movieInfoView.getScrollY();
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

        // save whether the list is refreshing
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        // save whether a refresh option is showing
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // save whether this is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the listen to status text
        outState.putString("StatusText", statusText);
    }

    private void restoreListPosition() {
        SharedPreferences savedValues = getPreferences(0);
        if (savedValues != null) {
            // Scrolls back to the index saveListPosition wrote under "listIndex", or to the top
            // when none was saved; getPreferences(0) uses this activity's private preferences
            // file.
            int index = savedValues.getInt("listIndex", 0);

            // restore the list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem;

            // save the list index
            LinearLayoutManager layout = layoutManager;
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and
            // that is stored as 0.
            int completelyVisibleItem = layout.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleItem != -1) {
                firstVisibleItem = completelyVisibleItem;
            }
            else {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // The playlist's player state and current index are written with the list
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // get the default player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once per start and marked with bindRequested; onServiceConnected
        // then completes the setup.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The bind intent carries the START action with player type 0; BIND_AUTO_CREATE
                // creates the service when it is not running.
                Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // Storing bindService's result means a failed bind is retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These actions from the audio service are all handled in AudioServiceReceiver, which
            // ignores them unless the service holds this playlist.
            IntentFilter audioFilter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.GalreNia.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.GalreNia.Audio628217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.GalreNia.Audio628217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.GalreNia.Audio628217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.GalreNia.Audio628217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.GalreNia.Audio628217.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // The seek bar and controls are brought up to date right away, even before the service
        // connects.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // expandable
            // save the playlist
            if (!Audio628217_PlaylistManager.isSavingOrExpanding(this)) {
                // An expandable playlist is saved unless the manager is already saving or
                // expanding it.
                savePlaylist();
            }
        }

        // The cache sync is cancelled because the cache service it uses is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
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

        // Cached view references are dropped so the next use looks them up again, and the spinner
        // is collapsed while the activity is stopped.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    private SharedPreferences getPrefs() {
        // One preferences file holds the shuffle and repeat modes for the audio screens.
        SharedPreferences prefs = getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String mode = prefs.getString("PLAYLIST_MODE", defaultValue);
            // The stored enum name, or SEQUENTIAL when none is stored, goes through valueOf, which
            // throws on a name the enum lacks.
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        // The fallbacks below run only when getPrefs returns null; otherwise the stored mode or
        // SEQUENTIAL is used.
        if (shuffleMode == null) {
            // no saved shuffle mode
            // check for shuffle mode
            // in the playlist
            if (playlist != null) {
                // got a playlist
                // get the shuffle mode from it
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // got no playlist
                // got the audio service
                // get the shuffle mode from it
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // got no saved shuffle mode
                // got no playlist
                // got no audio service
                // use the default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String mode = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // As with shuffle, the playlist, service and OFF fallbacks are reached only when getPrefs
        // returns null.
        if (repeatMode == null) {
            // no saved repeat mode
            // check for repeat mode
            // in the playlist
            if (playlist != null) {
                // got a playlist
                // get the repeat mode from it
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                // got no playlist
                // got the audio service
                // get the repeat mode from it
                repeatMode = audioService.getRepeatMode();
            }
            else {
                // got no saved repeat mode
                // got no playlist
                // got no audio service
                // use the default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then reused, so rapid messages replace
            // one another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // Entries are added only for an index the playlist holds; each entry's id is the track
        // index and its group id is the action onContextItemSelected reads.
        boolean forNote = playlist != null && playlist.isValidIndex(itemId);
        if (forNote) {
            // got a valid item
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                // The details entry, group 6, is offered only when the item exists; otherwise a
                // generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add ringtone option if running on a phone
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices with a phone, as reported by
                // hasPhoneService.
                boolean canPhone = hasPhoneService();
                if (canPhone) {
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered for a track the cache service can download.
            if (item != null && item.isDownloadable() && cacheService != null) {
                cacheService.addMenuEntries(menu, itemId, item.uri);
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event" by lowercasing "Audio".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and "material" to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628217_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write settings screen; with access granted the stored
        // request resumes at the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 no runtime write settings grant exists, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int audioType, int index) {
        // The request is stored before the dialog is shown so onActivityResult can resume it.
        pendingPermissionRequest = audioType;
        pendingRingtoneType = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the permission activity
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this package, and its result comes
                        // back to onActivityResult with request code 50.
                        permissionIntent.setData(Uri.parse("package:com.GalreNia"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // we're done
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        // we're done
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // cancelled
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // implement permission request callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from setAsSoundWithPermission, and
        // pendingRingtoneType supplies the track index; an empty or denied result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    // process it as if there was no permission requirement
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    // process it as if there was no permission requirement
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    // process it as if there was no permission requirement
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // we're done
        pendingPermissionRequest = -1;
        // The pending fields are cleared after every result, including codes passed to the base
        // class.
        pendingRingtoneType = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int contrast) {
        // A swatch of -1 leaves the controls background unchanged; the contrast color is still
        // applied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contrast);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyThemeColors(int themeColor) {
        // apply the theme color
        if (themeColor == -1) {
            // toolbar theme color is automatic
            // get the color from the toolbar theme attr
            int paletteTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With an automatic color, the contrast of the toolbar theme's color becomes
            // primaryColor; if the theme attribute does not resolve, primaryColor keeps its value.
            if (paletteTheme != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, paletteTheme));
                primaryColor = themeColor;
            }
        }
        else {
            // toolbar theme color is custom
            primaryColor = themeColor;
        }

        // derive and apply the accent color from the primary color
        accentColor = primaryColor;
        // accentColor starts as primaryColor and becomes a blend of the toolbar theme color and
        // primaryColor when that theme resolves.
        int paletteTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            accentColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, paletteTheme), primaryColor);
        }

        // color the play button
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // Every control and label below is tinted from the two colors; shuffle and repeat get
            // accentColor until their update methods retint them for the active mode.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // color the pause button
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // color the current song title text
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }

        // color the current time text
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        // color the prev button
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // color the next button
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // color the shuffle indicator
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // color the repeat indicator
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // color the total time text
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String name = getString(resId);
        return name;
    }

    // set the selected track as a ringtone, notification or alarm sound
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index with an item,
        // not a live stream, and either a phone or a non-ringtone type; each failure shows its own
        // toast.
        boolean canRingtone = isExternalStorageMounted();
        if (canRingtone) {
            if (playlist != null) {
                // got the playlist
                AudioItem item = null;
                boolean validIndex = playlist.isValidIndex(index);
                if (validIndex) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // got the item
                    // check for live
                    boolean live = item.type.isLiveStream();
                    if (!live) {
                        // not live
                        // check for phone
                        boolean isPhone = hasPhoneService();
                        if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // tell the set ringtone service to set it now
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type, and reports back through the broadcasts SetRingtoneReceiver
                            // listens for.
                            serviceIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                        else {
                            // not a phone
                            // show the not available message
                            int notAvailable = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, notAvailable, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // live
                        // show the can't set live stream message
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // no item
                    // show the error message
                    int error = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // no playlist
                // show the error message
                int error = R.string.error_no_playlist;
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // no external storage
            // show the error message
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        // "mounted" is the string value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(storageState);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only a phone type of NONE rules it
        // out.
        boolean have = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return have;
    }

    private void playTrackAt(int startIndex) {
        // update the playlist
        if (playlist != null) {
            // The list's current index is moved even when the adapter or service is missing and
            // nothing is played.
            playlist.setCurrentIndex(startIndex);
        }

        final AudioItem item;
        RecyclerView recycler = recyclerView;
        // The item is taken from the adapter, so playback needs refreshList to have created one.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(startIndex);
        }
        else {
            item = null;
        }

        if (item != null) {
            if (audioService != null) {
                // update the audio service playlist
                audioService.setPlaylist(playlist);
                // The service takes the local playlist from the start with autoplay off, and the
                // play intent names the track to start.
                audioService.startPosition = 0;

                // don't autoplay
                audioService.setAutoPlay(false);

                // play
                AudioService service = this.audioService;
                Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", startIndex);
                startService(playIntent);

                // Clearing the cached title view makes updateSeekBarState look it up again and
                // refresh the title.
                trackTitleView = null;

                // check for service bound
                // if not bound yet
                // bind and play now
                if (!serviceBound) {
                    // service not bound
                    // bind and play now
                    bindRequested = true;
                    // The play intent doubles as the bind intent when the service is not yet
                    // bound; onServiceConnected then updates the controls.
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    // service is already bound
                    // update the seek bar now
                    updateSeekBarState();
                }
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            // Labels are looked up lazily and cached until onStop clears the title view.
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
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

    private void setTrackTitle(String title) {
        // The text is stored even when the label is missing, because onSaveInstanceState saves
        // statusText and onCreate puts it back.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628217_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628217/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        String className = getClass().getName();
        expander.ownerClassName = className;
        // The built playlist carries the id, load mode, shuffle and repeat modes and owner class
        // that the manager fills from the resource arrays.
        Playlist playlist = expander.build();
        // The playlist goes to the manager through a static holder, while the resource ids and
        // file name travel in the intent.
        Audio628217_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628217_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628217_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628217_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628217_track_types);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628217_playlist.json");
        // The manager saves the expanded playlist to the JSON file, and the result reaches
        // PlaylistManagerReceiver as PLAYLIST_EXPANDED.
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    private void refreshList() {
        // bail if no recycler
        if (recyclerView == null) {
            return;
        }

        // create or reuse the adapter
        RecyclerView recycler = recyclerView;
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // The adapter is created once with this activity as click and menu listener; later
        // refreshes only swap its playlist.
        if (adapter == null) {
            // no adapter
            // create a new one
            int onlyKnown;
            onlyKnown = R.layout.audio_list_row_audio628217;

            // create the adapter
            RecyclerView recyclerView = this.recyclerView;
            PlaylistAdapter tempAdapter = new PlaylistAdapter(this, this, this, playlist, onlyKnown);
            adapter = tempAdapter;
            recyclerView.setAdapter(adapter);
        }
        else {
            // got an adapter
            // set the playlist
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored every time the list's contents are replaced.
        restoreListPosition();

        // player
        // check for service
        boolean trackIsLoading;
        boolean trackIsChanging;
        boolean isServicePlaylist;
        // With a playlist and a service, a requested track or a pending first-track start is
        // played now; without the service, autoPlayTrack stays set for onServiceConnected.
        if (playlist != null && audioService != null) {
            // got a local playlist
            // got an audio service
            if (autoPlayTrack >= 0) {
                // got a track selected in the list
                // play it now
                isServicePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on another playlist. Paused on this playlist, nothing new is
                // started.
                trackIsChanging = audioService.isStopped() || audioService.isPaused() && !isServicePlaylist;
                trackIsLoading = trackIsChanging;
                if (trackIsLoading) {
                    playTrackAt(autoPlayTrack);
                }

                // The requested track is consumed even if it was not started because the service
                // was paused on this playlist.
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                // start the first track playback now
                isServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Same test as above: a stopped service, or one paused on another playlist, gets
                // track 0.
                trackIsChanging = audioService.isStopped() || audioService.isPaused() && !isServicePlaylist;
                trackIsLoading = trackIsChanging;
                if (trackIsLoading) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing requested, the method returns without touching refreshPending.
                return;
            }

            // refreshPending is cleared after either start attempt so neither start repeats.
            refreshPending = false;
        }
    }

    private void updateSeekBarState() {
        // The seek bar is looked up on every call, since onStop nulls the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service holds this playlist; otherwise
            // everything is reset to "0:00" and the no_track title.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // current playlist
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // player has a track to play
                    int duration = audioService.getDuration();
                    // The maximum is the service's duration, so seek bar progress and the
                    // service's positions use the same unit that TimeFormatter formats.
                    seekBar.setMax(duration);
                    // The title is taken from the service when no label is cached yet or the
                    // current text is missing or no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String currentTime = "0:00";
                    int trackIndex = audioService.getCurrentPosition();
                    if (trackIndex != -1) {
                        seekBar.setProgress(trackIndex);
                        currentTime = TimeFormatter.format(trackIndex);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        // The progress updater is started only while playing and then keeps itself
                        // going every second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call; only user drags seek, and the time label
                // follows the drag.
                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // A drag seeks only while the service still holds this
                                    // playlist, but the label is updated either way.
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                // Play and pause visibility follows the service's playing state.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                // not playing the current playlist
                seekBar.setEnabled(false);
                // The list is redrawn so no row keeps a playing state from another playlist.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView recycler = recyclerView;
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628217.PlaylistManager.action.SAVE", null, this, Audio628217_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628217_playlist.json");
        Playlist currentPlaylist = playlist;
        // As with expanding, the playlist is passed through the manager's static holder, and the
        // SAVE intent carries only the file name.
        Audio628217_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist matching this one, whether it is playing, paused
        // or stopped.
        boolean playing = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return playing;
    }

    private void showRefreshSpinner() {
        boolean pending;
        // Without the menu item the spinner cannot be shown yet, so progressPending records it for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // the menu isn't ready yet; show the spinner once it is
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Collapsing needs the menu item, but progressPending is cleared either way.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; a valid tap plays the track at once.
        if (index < 0) {
            return;
        }

        // tapped an item in the list
        // play it now
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void stopBlinking() {
        // The timer is stopped only when the time label exists, and the label is left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On LOADED or EXPANDED the manager's playlist replaces the local one, takes the saved
            // modes, is synced into the service and shown; sameAsService is worked out before the
            // swap, against the old local playlist, and a service with no playlist counts as the
            // same.
            if ("com.GalreNia.Audio628217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded
                // check whether the player uses the same playlist
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // get the saved repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, so the stored preferences, or the old
                // playlist's modes as fallback, carry over to the loaded playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A LOADED broadcast with no playlist in the manager's holder changes nothing.
                Playlist loadedPlaylist = Audio628217_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // got a loaded playlist
                    // update the local playlist
                    playlist = loadedPlaylist;

                    // restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    // The loaded playlist's own modes are overwritten by the saved ones.
                    playlist.shuffleMode = shuffleMode;

                    // preserve current player playlist tracks
                    syncServicePlaylist(playlist);

                    // update the adapter playlist
                    refreshList();

                    // update the toolbar indicators
                    Playlist.ShuffleMode mode = getShuffleMode();
                    updateShuffleIndicator(mode);
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    updateRepeatIndicator(currentRepeatMode);

                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // The service is given this playlist when it had none or played the same one
                    // before the load.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarState();
                    // A paused service on this playlist restarts the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.GalreNia.Audio628217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                expandPlaylist();
                // When no saved playlist could be loaded it is rebuilt from the resources, which
                // ends in PLAYLIST_EXPANDED.
                return;
            }
            // EXPANDED follows LOADED without saving again, since the manager saves after
            // expanding, and it always hides the spinner.
            if ("com.GalreNia.Audio628217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist expanded
                // check whether the player uses the same playlist
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // get the saved repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio628217_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // got an expanded playlist
                    // update the local playlist
                    playlist = loadedPlaylist;

                    // restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // preserve current player playlist tracks
                    syncServicePlaylist(playlist);

                    // update the adapter playlist
                    refreshList();

                    // update the toolbar indicators
                    Playlist.ShuffleMode mode = getShuffleMode();
                    updateShuffleIndicator(mode);
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    updateRepeatIndicator(currentRepeatMode);

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
                return;
            }
            // A SAVED broadcast needs no action; only ERROR is inspected, and just the
            // ERROR_EXPANDING status hides the spinner.
            if (!"com.GalreNia.Audio628217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.GalreNia.Audio628217.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the status
                String statusString = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // got a status
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // valueOf throws for a status name the enum does not have.
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone was set
            }
            else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
                // something went wrong setting ringtone
            }
        }
    }

    /**
     * Walks the playlist off the main thread, making the cache's availability and playback states
     * agree with the files and the player, and returns a Boolean telling onPostExecute whether to
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio628217 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // doInBackground reads the activity's playlist off the main thread, seeing whatever
            // that field holds at each step. The services are read once, as onStop and onDestroy
            // null their fields.
            Playlist activityPlaylist = activity.playlist;
            // Both services are read once into locals, since onStop and onDestroy null the
            // activity's fields while the task runs.
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (activityPlaylist != null && cache != null) {
                // playlist and cache service
                // check cache
                boolean cacheAllowed = NetworkPolicy.isCacheAllowed();

                // check download
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                // update the cache
                if (player != null) {
                    // audio service
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(player.getPlaylist());
                    // When the service is not playing this playlist, an empty item stands in for
                    // its current track, so no row counts as the same track.
                    AudioItem currentItem;
                    if (isPlayingCurrentPlaylist) {
                        // currently playing
                        currentItem = player.getCurrentItem();
                    }
                    else {
                        // not currently playing
                        currentItem = AudioItem.empty();
                    }

                    // update cache items
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop stops at the next item once the task is cancelled, for example by
                    // onStop.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean sameTrack = AudioItem.areSame(item, currentItem);
                            boolean isAvailable;
                            if (cache.hasItem(itemUri)) {
                                CacheItem cached = cache.getItem(itemUri);
                                if (cached.available) {
                                    // An entry stays available only while caching is allowed, it
                                    // has a non-empty file name and that file exists; otherwise it
                                    // is marked unavailable.
                                    isAvailable = cacheAllowed && cache != null && cached.fileName != null && cached.fileName.length() > 0 && new File(cache.getPath(cached.fileName)).exists();
                                    if (!isAvailable) {
                                        cache.setAvailable(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked available becomes
                                    // available when its file passes the same test, or is reset to
                                    // NONE; the list counts as changed either way.
                                    isAvailable = cacheAllowed && cache != null && cached.fileName != null && cached.fileName.length() > 0 && new File(cache.getPath(cached.fileName)).exists();
                                    if (isAvailable) {
                                        cache.setAvailable(itemUri, true);
                                    }
                                    else {
                                        cache.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cached.state;
                                // Queued downloads are restarted when the network policy allows
                                // downloads and the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cache.download(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is left only on the player's
                                    // current track of this playlist; any other entry is marked
                                    // STOPPED.
                                    boolean stopped = !isPlayingCurrentPlaylist || !sameTrack;
                                    if (stopped) {
                                        cache.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isPlayingCurrentPlaylist && sameTrack) {
                                // The player's current track is marked STREAMING or PLAYING while
                                // playing and PAUSED while paused.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (player.isPaused()) {
                                    cache.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // no audio service
                    // check state for cached items
                    int size = activity.playlist.size();
                    // Without the audio service only file availability is reconciled; playback
                    // states are left as they are.
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (cache.hasItem(itemUri)) {
                                CacheItem cached = cache.getItem(itemUri);
                                if (cached.available) {
                                    boolean isAvailable = cacheAllowed && cache != null && cached.fileName != null && cached.fileName.length() > 0 && new File(cache.getPath(cached.fileName)).exists();
                                    if (!isAvailable) {
                                        cache.setAvailable(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // As above, a DOWNLOADED entry becomes available or is reset
                                    // to NONE, and either outcome counts as a change.
                                    changed = true;
                                    boolean isAvailable = cacheAllowed && cache != null && cached.fileName != null && cached.fileName.length() > 0 && new File(cache.getPath(cached.fileName)).exists();
                                    if (isAvailable) {
                                        cache.setAvailable(itemUri, true);
                                    }
                                    else {
                                        cache.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                // got a playlist
                // got no cache service
                AudioCacheService cacheService = activity.cacheService;
            }
            // The boolean is autoboxed into the Object result that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                // The list is redrawn on the main thread only when an entry changed and the task
                // was not cancelled.
                if (changed && activity.recyclerView != null) {
                    RecyclerView recycler = activity.recyclerView;
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
            // Broadcasts are ignored unless the service holds a playlist matching this one, so
            // another playlist's playback leaves these controls alone.
            if (!isPlayingCurrentPlaylist()) {
                // not the correct playlist
                // stop listening
                return;
            }

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                // service state changed
                String state = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState value.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                switch (audioState) {
                    case Preparing:
                        // preparing the media player
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button and resets
                            // progress to 0 before playback begins.
                            String message = audioService.getNowPlayingText();
                            setTrackTitle(message);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress and buttons and clears the title unless it
                        // already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // track started playing
                        updateSeekBarState();
                        // Playing resynchronises the seek bar with the new track, which also
                        // restarts the progress updater.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // track has paused
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts the blinking time label.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // update item visual status
                RecyclerView recycler = recyclerView;
                // Every state change redraws the list so the rows' playback marks follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                // position changed
                if (seekBar != null) {
                    // Position changes are applied only while a seek bar is cached.
                    int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing status text changed
                String nowPlaying = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text; text arriving while the service is stopped
                // and a title other than no_track is shown becomes an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    // no now playing
                    String defaultNowPlaying = getString(R.string.no_track);
                    nowPlaying = defaultNowPlaying;
                }
                else {
                    // got some now playing
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // is stopped
                        // clear now playing
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
                // track changed
            }
            else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
                // something went wrong with the audio service
                // get the message
                String error = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");

                // show the message
                if (error != null) {
                    // Error messages from the service replace the track title.
                    setTrackTitle(error);
                }
            }
        }
    }
}
