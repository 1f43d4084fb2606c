/*
 * Runs an audio playlist screen. A Playlist is built from resource arrays or obtained from
 * Audio628240_PlaylistManager, shown in a RecyclerView through PlaylistAdapter, and played by
 * sending command intents to a bound AudioService. A second binding to AudioCacheService serves
 * cache entries in the row menu and a background CacheSyncTask that reconciles cache flags.
 * Playback state, position and title changes and playlist manager results arrive as local
 * broadcasts. onStart binds and registers, and onStop undoes it; shuffle and repeat modes persist
 * in preferences, and track info runs from a menu choice through progress dialog 3 and a task to
 * dialog 2.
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

public class Audio628240 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 until onCreate looks up the app name resource. It is also the fallback for share texts.
     */
    int appNameResId = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedForConfig;

    /**
     * Also read by CacheSyncTask through its activity field, which redraws the rows after a run
     * that changed cache flags.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown and played by this activity. onCreate builds it from resources, the
     * playlist manager's broadcasts replace it, and onServiceConnected may swap in the service's
     * own instance; it is null until one of these happens.
     */
    private Playlist playlist;

    /**
     * Play and pause share one place in the controls: updatePlayPauseButtons makes exactly one of
     * them visible.
     */
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView;
    /**
     * Looked up in refreshPlaybackUi and dropped in onStop. progressRunnable and the
     * POSITION_CHANGED broadcast update it only while it is set.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved as StatusText and compared with the no-track
     * text to decide whether a refresh or a stop may overwrite the title.
     */
    private String statusText;
    /**
     * Status page URL restored from LastBad7Html and compared by hasTrackChanged: a live stream
     * whose URI equals it gets no HTML fetch. It is volatile, so a write from another thread is
     * visible to the main thread.
     */
    volatile String lastHtml;

    /**
     * Vibrant swatch color set by onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is set in onStart when it registers and set back to null in onStop after
     * it unregisters, so a non-null field means a live registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Service connections
    private boolean serviceBound = false;
    /**
     * True from a bindService call in onStart or playTrack until onStop unbinds. The connection
     * callbacks never clear it, so both flags stay true while bound.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceRef when connected. Only onDestroy sets it back to null, so
     * after onStop unbinds it can still refer to the service, and most uses check it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Callbacks for the AudioService binding requested in onStart or playTrack. Like other
     * ServiceConnection callbacks, they run on the main thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Adopts or hands over the playlist, refreshes the controls, and then serves at most one
        // pending request: a track from the AutoPlayTrack extra or a refresh to track 0.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService may be null after this line. Every step below that uses it checks
            // first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Set before refreshPlaybackUi and playTrack run, so playTrack does not bind a second
            // time.
            serviceBound = true;

            // Refresh UI elements that give status corresponding to playback activity.
            refreshPlaybackUi();

            // A service already paused on this playlist starts the blinking current time, just as
            // the Paused broadcast would.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // Playlist reconciliation and the pending play requests both need a playlist and a
            // live service reference.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Either the service has no playlist and takes ours, or it already holds the same
                // one and the activity adopts the service's instance, so both share one index and
                // state. A different playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the audio service does not have a playlist, send ours
                    audioService.setPlaylist(playlist);
                    // startPosition and auto-play are reset each time the activity hands the
                    // service a playlist or a command.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // The service has the same playlist as the UI, so use the service's one.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter has to follow the swap, or its rows would keep reading the
                        // replaced instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested through the AutoPlayTrack extra takes precedence over a
                // pending refresh. Both flags are cleared so playback starts only once.
                if (autoPlayTrack >= 0) {
                    // Example: service stopped, so the requested track plays; paused on another
                    // playlist, so it plays too; playing anything, or paused on this playlist, so
                    // the request is only dropped.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // A pending refresh starts track 0 here without looking at the service state,
                    // while refreshPlaylistView checks that state first.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are refreshed even when the service reference came back null.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset. audioService keeps its last reference and bindRequested
            // stays set, so onStop still calls unbindService.
            serviceBound = false;
        }
    };
    /**
     * Holds the result of bindService from onStart and becomes true again when connected. onStop
     * unbinds and drops cacheService only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheCheck;
    /**
     * Cache binding: once connected it selects the shared cache file, passes this activity's cache
     * file name to mergeAndDelete, and starts a CacheSyncTask to bring the rows up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // selectFile runs before mergeAndDelete, which is given this activity's own cache file
            // name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628240_cache.dat");
            // A new task replaces the field on every connect; onStop is where the running one gets
            // cancelled.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio628240.this;
            // execute runs doInBackground on a background thread and onPostExecute back on the
            // main thread.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and cacheCheck are reset here. cacheService is cleared in onStop, so
            // it may still be non-null after a disconnect.
            cacheBound = false;
            cacheCheck = null;
        }
    };

    // For setting ringtones
    private int pendingRequestCode = -1;
    /**
     * -1 in both pending fields means no ringtone request is waiting. pendingRequestCode holds the
     * menu group and this field holds the track position.
     */
    private int pendingRingtoneType = -1;

    // Refreshed from the podcast preferences in onStart()
    private PlayerType playerType = PlayerType.STREAM;

    // Whether certain options are enabled or not
    private boolean ringtoneEnabled = true;
    /**
     * These flags, like ringtoneEnabled above, start true and are not reassigned in this class, so
     * the checks made on them always pass.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // Reused for short messages
    private Toast toast = null;

    /**
     * Content view of dialog 2, inflated in onCreateDialog(2). It is null until that dialog is
     * first created, which is why onSaveInstanceState and onPrepareDialog check it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in dialog 2. onSaveInstanceState reads it from the
     * ScrollView, onPrepareDialog(2) scrolls back to it, and fresh info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. They are saved and restored under the TrackInfo keys, and an empty
     * or null optional field hides its rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be on screen. The OK button and a cancel clear it, and
     * onPrepareDialog(2) fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running track info task, an HtmlTrackInfoTask, AssetMetadataTask or StreamTrackInfoTask.
     * showTrackInfo, clearTrackInfoState, a failed asset open, a cancel of dialog 3 and onDestroy
     * set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Visibility the blinker applies on its next run; it is flipped after each run.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Item whose info dialog 3 should fetch. It is set just before showDialog(3), saved under
     * GettingTrackInfo so a rotation can resume it, and cleared once a result or failure is
     * handled.
     */
    AudioItem pendingTrackItem;

    /**
     * The cache reconciliation started on each cache connect; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each run flips the current time view between visible and invisible, so a paused track makes
     * the time blink. showStatusText stops it and leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag is read before it flips. Example: it starts false, so the first run
                // hides the time and sets the flag, and the second run shows it again.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created on the main thread together with the activity, so runnables posted here run on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate, or -1 when no default display exists.
     */
    private int lastRotation = -1;
    /**
     * -1 means no track is waiting to be played.
     */
    private int autoPlayTrack = -1;

    // Static declarations
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this activity for isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // When a track is selected from the list, start the Audio Service to start playback.
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position); // Start audio service for the selected track

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the row context menu. Every entry uses the row position as its item id and an action
     * number as its group id, which onContextItemSelected decodes; groups 1 to 4 and 6 are added
     * here, and the cache service may add its own entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // An invalid position gets no header and no entries.
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // The header shows the item's title; a row without an item gets the generic
                    // menu title instead.
                    menu.setHeaderTitle(audioItem.title);
                    // Track info (group 6) is offered only when the row holds an item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // The ringtone entry is hidden on devices without a phone radio.
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
                if (audioItem != null && audioItem.isDownloadable() && cacheService != null) {
                    cacheService.addMenuEntries(menu, position, audioItem.uri);
                }
            }
        }
    }

    /**
     * Handles a context menu choice. The position comes back as the item id and the group id picks
     * the action, so both must stay in step with onCreateItemContextMenu and the cache service's
     * entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id carries the action, as set up
        // in onCreateContextMenu. Id -1 is left to the superclass.
        final int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int position = menuId;

            // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info,
            // 11 download then play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
            // stop, 18 restart from the beginning, 19 delete the cached file.
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow: the system write-settings permission first, then
                // the storage permission, then setRingtone. Example: the ringtone entry on row 5
                // leads to applyWithStoragePermission(1, 5).
                case 1: {
                    if (ringtoneEnabled) {
                        // Set ringtone
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, position);
                        } else {
                            // Without the settings permission the group and position are
                            // remembered and the user is asked first; onActivityResult resumes the
                            // request when the permission was granted.
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                // Same flow as the ringtone entry, with group 2.
                case 2: {
                    if (notificationEnabled) {
                        // Set notification sound
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                // Same flow with group 3, which later maps to sound type 4.
                case 3: {
                    if (alarmEnabled) {
                        // Set alarm sound
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                // Shares a text about the row that was long-pressed, not about the track the
                // service is playing; the share option in the toolbar uses the playing track.
                case 4: {
                    if (shareEnabled) {
                        // Share audio link
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    // Fall back to the app name.
                                    String name = AppInfo.getAppName(this, appNameResId);
                                    shareText = getString(R.string.listening_to, name);
                                }

                                // ACTION_SEND with text/plain lets the user choose any app that
                                // accepts plain text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                // When a lookup fails, a toast names the problem and no share
                                // sheet opens.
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
                }

                case 6: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                    }

                    // The item is kept in pendingTrackItem and progress dialog 3 is shown.
                    // onPrepareDialog(3) then starts the fetch.
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and non-downloadable items are ignored without a message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service, the download is requested by starting
                            // the service with an intent. AUTOPLAY is false here, unlike group 11.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                // With a bound service the same download request goes straight to
                                // it.
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Download then play: the cache service is given a PendingIntent holding a PLAY
                // command for this row of this playlist.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep these PendingIntents
                            // apart. With flags 0, Android returns an existing PendingIntent for a
                            // matching intent and request code, and extras do not count toward the
                            // match, so a reused code would keep an older track index.
                            int nextId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String autoplayTitle = audioItem.title;

                            // Build intent to autoplay the selected item after download
                            Intent autoplayIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", position);
                            // Player type 0, the same value that onStart and the play button send.
                            autoplayIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio628240_PlaylistManager.getActionPrefix());
                            // An empty or missing title is left out of the PLAY command.
                            if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.GalreNia.extra.TITLE", autoplayTitle);
                            }

                            // The load intent names the same file that savePlaylist writes and
                            // loadPlaylist reads.
                            Intent loadPlaylistIntent = Audio628240_PlaylistManager.createLoadIntent(this, "Audio628240_playlist.json");
                            // The play request also carries a PendingIntent that loads the saved
                            // playlist file. It gets its own request code for the same reason.
                            autoplayIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            // nextId, drawn first, is the request code of this PLAY PendingIntent;
                            // the load PendingIntent above drew the following one.
                            PendingIntent pendingIntent = PendingIntent.getService(this, nextId, autoplayIntent, 0);
                            // PendingIntent.getService can return null. In that case no download
                            // starts and a toast reports it.
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise the
                                // cache service is started with the same data as intent extras,
                                // with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Have cache service download the file and autoplay it
                                    Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service. Unlike download and delete, there is
                // no intent fallback.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Both groups do what a row tap does, except that onItemClick also rejects
                // negative positions.
                case 14:
                case 15: {
                    playTrack(position); // Start audio service for the selected track

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    if (audioService != null) {
                        // Pause is sent only when the service holds this playlist and the chosen
                        // row is its current track. Any other row does nothing.
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // The action name and class come from the running service object, so
                            // the command is addressed to that same service class.
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio628240.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null) {
                        // Same guard as pause: stop applies only to the current track of this
                        // playlist in the service.
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio628240.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: {
                    boolean doUpdate = false;
                    if (audioService != null && playlist != null) {
                        // For the current track, the service seeks to 0 and the cached position is
                        // reset too. For any other track, only the cached position is reset, and
                        // only if a cache service is bound. The list is redrawn only if something
                        // changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0); // Seek to beginning
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            doUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            doUpdate = true;
                        }

                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting works whether or not the cache service is bound: a bound
                            // service is called directly, otherwise it is started with a DELETE
                            // intent.
                            if (cacheService == null) {
                                // No cache service: ask it to delete the cache item
                                Intent intent;
                                intent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                // Cache service running: use it to delete the item
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the superclass. Every handled group returns true below,
                // even when its guard let nothing happen.
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores the track info and refresh state from a saved
     * Bundle, reads the AutoPlayTrack extra, and then either asks the playlist manager for the
     * playlist or builds it from resources. Playback waits for the service binding made in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain broadcast manager for registering broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio628240_activity_title);

        // The controls layout is inflated in place of the stub. With NO_ID, the inflated root
        // keeps the id from its own layout file, and onToolbarSwatchReady later looks up
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // Kept in fields because updatePlayPauseButtons toggles their visibility later.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        // Each button is optional in the layout; a missing one simply gets no listener.
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle and repeat indicators
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // There is no null check, so the layout must contain R.id.recycler. Later code uses
        // recyclerView the same way.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not change the list's own size,
        // so it can skip some layout passes.
        recyclerView.setHasFixedSize(true);

        // A vertical list. saveListScroll reads the first fully visible row from this layout
        // manager and restoreListScroll scrolls back to it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }

        // True when the saved state shows track info was open or being fetched. It then replaces
        // the one-day max age of the playlist load below with 0.
        boolean restoredPendingTrackInfo = false;
        // A Bundle exists only when the activity is recreated, as after a rotation.
        if (savedInstanceState != null) {
            // Restore track info display after screen rotation
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredPendingTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the audio item whose track info was being fetched
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredPendingTrackInfo = true;
            }

            // Track info texts are restored even when dialog 2 was closed; they are shown only
            // while showingTrackInfo is true.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once; refreshPlaybackUi may replace it once the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags control the refresh menu item and its spinner, and whether onRestart and
            // onStop work with the playlist file.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to play automatically once the service is connected
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation. onServiceConnected and refreshPlaylistView read it.
        refreshPending = false;
        // While the playlist manager is busy, its broadcast delivers the playlist, so nothing is
        // loaded or built here.
        if (!Audio628240_PlaylistManager.isLoading(this)) {
            // An expandable playlist goes through the playlist manager and its JSON file; a plain
            // one is built here on every creation.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628240_track_types,
                    R.array.Audio628240_track_files);
            // Example: a fresh start, or a rotation with dialog 2 closed and nothing pending,
            // loads with 86400000; a rotation while dialog 2 was open loads with 0.
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed instead when track info
                // state was restored.
                loadPlaylist(!showingTrackInfo && !restoredPendingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its playlist the same id.
                expander.id = "Audio628240/playlist_22";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio628240_track_files,
                        R.array.Audio628240_track_titles,
                        R.array.Audio628240_track_descriptions,
                        R.array.Audio628240_track_types);
                // A non-expandable list is built synchronously with the saved modes and shown at
                // once.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // The built playlist is handed to the adapter by refreshPlaylistView right below.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is worked out here. After a rotation it came
            // from the saved state.
            if (savedInstanceState == null) {
                // Both flags receive the same result in one chained assignment.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio628240_track_types,
                        R.array.Audio628240_track_files);
            }
            // If the manager is still expanding, the spinner shows now; the PLAYLIST_EXPANDED
            // broadcast or an ERROR_EXPANDING status stops it.
            if (Audio628240_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad makes this same call again later.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        lastRotation = getDisplayRotation();

        // -1 means no muted swatch, so the accent comes from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);  // Apply theme colors using the toolbar color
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628240_activity_title);
    }

    /**
     * Handles the return from the system write-settings screen started by
     * requestWriteSettingsPermission, then lets the superclass see every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write settings screen. The user can come
        // back without granting, so the permission is checked again instead of relying on
        // resultCode.
        if (requestCode == 50) {
            // Returned from the write settings screen
            if (canWriteSettings()) {
                // Both values are still set when the positive button opened the settings screen; a
                // dialog cancel would have cleared them.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    // Same argument order as the first call: menu group first, track position
                    // second.
                    applyWithStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // Still not allowed: the request is dropped without a message.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the context menu group that was passed to requestPermissions: 1 ringtone,
        // 2 notification, 3 alarm. Group 3 maps to sound type 4. At this point pendingRingtoneType
        // holds the track position, not a sound type.
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, whether granted or not and whatever the
        // request code, so a later grant cannot act on a stale track.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE reports no telephony,
     * which hides the ringtone menu entry and blocks ringtone type 1.
     */
    private boolean hasTelephony() {
        boolean retVal = false;
        TelephonyManager telephonyMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyMan == null) {
            retVal = true;
        } else {
            int phoneType = telephonyMan.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * The manager receives a playlist built without track resources, carrying name, modes and
     * owner, plus the resource arrays and the target file name. The result is handled in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Have the playlist manager build the playlist and save it to file
        Context context = getApplicationContext();

        // PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast for this request and
        // stops the spinner started below.
        Intent intent = new Intent("com.GalreNia.Audio628240.PlaylistManager.action.EXPAND", null, context, Audio628240_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628240/playlist_22";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanded_playlist = expander.build();
        // The playlist reaches the manager through this static setter, not through the intent, so
        // it is set before startService.
        Audio628240_PlaylistManager.setCurrentPlaylist(expanded_playlist);
        // The resource ids name the same arrays that onCreate reads for a direct build.
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628240_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628240_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628240_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628240_track_types);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628240_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the adapter, restores the saved scroll row, and then serves
     * one pending auto-play or refresh request if the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, row click listener and context menu listener,
            // with a row layout of its own.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628240));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after every playlist swap, so a reload returns to the row saved in onPause or
        // before a refresh.
        restoreListScroll();

        // Without a connected service nothing is cleared. onServiceConnected handles the pending
        // requests later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean audioServicePlayingSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play never interrupts playback: it starts only when the service is stopped,
                // or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlayingSamePlaylist)) {
                    // Play selected track
                    playTrack(autoPlayTrack);
                }

                // Cleared even when the service was busy, so the request is not retried later.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // A refresh request is cleared below even when the service was busy and track 0
                // did not play.
                boolean audioServicePlayingSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlayingSamePlaylist)) {
                    // Play first track
                    playTrack(0);
                }
            } else {
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * The playlist index moves even when the service is not connected. Playback starts only if the
     * adapter has the item and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is asked for the item; a null answer leaves the service untouched.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            // The service receives this activity's playlist before the play command, so the index
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track index travels as an extra of the play intent.
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so setTrackTitle looks the view up again.
            trackTitleView = null;

            // For a first play before binding, the activity binds with the play intent and
            // returns. onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Already bound: the controls are updated right away.
            refreshPlaybackUi();
        }
    }

    /**
     * Reads the row saved by saveListScroll from the activity's own preferences, or 0 when nothing
     * was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Example: a list saved with row 12 at the top reopens at row 12; with nothing saved
            // it opens at row 0.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Only the list scrolls; the current track is not changed.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The view is looked up once and cached; without time_total in the layout nothing is shown.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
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

    /**
     * Writes the first fully visible row, the playlist's player state name and its current index
     * into this activity's own preferences from getPreferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no fully visible row, as with an empty list) is stored as 0.
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit() writes synchronously, so the values are on disk before the activity
                    // can be killed in the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The main guard for controls and broadcasts: it needs a service, a playlist, and a service
     * playlist that matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Save list scroll in onPause because the activity moves to background.
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        // Reset on each pause. onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainedForConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity is restarted, expand the playlist again or reload it from file.
        if (playlistExpandable) {
            // Only expandable playlists are refreshed. Status EXPANDED expands again, and SAVED
            // reloads the file with the same one-day max age (86400000 ms) as onCreate.
            AdLoader.resume();
            // Any status other than EXPANDED or SAVED leaves the current playlist as it is.
            PlaylistStatus status = Audio628240_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The latter
     * triggers a full expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.GalreNia.Audio628240.PlaylistManager.action.LOAD", null, this, Audio628240_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628240_playlist.json");
        // The max age is in milliseconds, as the extra name says. Callers pass 86400000, one day,
        // or 0 from onCreate when track info state was restored.
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back, so the two must change together.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Without a pending item no GettingTrackInfo entry is written, and onCreate reads null for
        // it.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);

        // Save track info display state when screen rotates
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is shown. Otherwise nothing is written
        // under TrackInfoScrollY, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position in the scrollview of the track info dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated too, so a later onPrepareDialog(2) in this instance scrolls
                // to the same place.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a spinner requested before the menu existed still starts after rotation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Bind to the Audio Service, register the broadcast receivers,
    // and populate the UI with status from the audio player.
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bindService while the first is still pending. onStop
        // clears both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 serves only as the intent used for binding.
            Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, so cacheBound stays
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // them, so start and stop cycles never register one twice.
        if (audioReceiver == null) {
            // Playback broadcasts from AudioService, all handled by AudioServiceReceiver.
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
            // Results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Results of the playlist manager for this activity's playlist, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628240.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This also runs before the service connects, so the controls show the idle state until
        // onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    /**
     * Handles the control buttons. Play, pause and stop go straight to the service, prev and next
     * reach it only when it holds this playlist, and the two indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service plays from this activity's playlist, whatever it held before.
                audioService.setPlaylist(playlist);

                // Unlike playTrack, the auto-play flag is left as the service had it.
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Without a playlist the service is asked for track 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.GalreNia.extra.TRACK_INDEX", trackIndex);

                intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop are sent without checking which playlist the service holds.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing something else, prev and next only move this playlist's
            // index locally. The service is told only when it holds this playlist.
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    // Only the local index moves, and the rows are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.next) {
            if (!isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (repeatMode) {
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

    /**
     * Undoes onStart: saves an expandable playlist, cancels cache sync, unbinds both services,
     * unregisters the receivers and drops cached views, so the next onStart binds and registers
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If the playlist is expandable and the playlist manager is not saving or expanding it,
        // save the playlist to file when we close the activity.
        if (playlistExpandable && !Audio628240_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelled with interrupt. CacheSyncTask checks isCancelled for each item, and
            // onPostExecute does nothing after a cancel.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding. bindRequested is reset together with serviceBound
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is dropped here, while audioService is kept until onDestroy.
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

        // Views are dropped so the next refreshPlaybackUi or setTrackTitle looks them up again.
        trackTitleView = null;
        seekBar = null;

        // A shown spinner is collapsed and a deferred one is forgotten.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A track info fetch that is still running is cancelled before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The menu group (1 to 3) goes into pendingRequestCode and the track position into
     * pendingRingtoneType, so both survive the permission dialogs. The group is also the
     * permission request code that onRequestPermissionsResult switches on.
     */
    private void applyWithStoragePermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = index;

        // This runs only once the write-settings permission is present; both permissions are
        // needed before setRingtone.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Check if we should display an explanation first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission if they accept.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the menu group here, so
                                        // the result comes back under code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio628240.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel, or any other button, drops the pending request so no
                                    // sound is set.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // A cancel through back does the same as the Cancel button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted. Set ringtone.
            switch (ringtoneType) {
                case 1: {
                    setRingtone(index, 1);
                    break;
                }

                case 2: {
                    setRingtone(index, 2);
                    break;
                }

                case 3: {
                    setRingtone(index, 4);
                    break;
                }

                default:
                    break;
            }

            // Pending state is cleared right away only on this path. The request paths above keep
            // it until onRequestPermissionsResult or a dialog button clears it.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Remembers the group and position, then asks in a confirm dialog before opening the system
     * write-settings screen for this package. Cancel, back or any other button forgets the
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen for granting the write settings permission
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // Opens the system screen for this package. The outcome arrives in
                                // onActivityResult with request code 50.
                                intent.setData(Uri.parse("package:com.GalreNia"));
                                // The action string used here is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            // As in the storage dialog, the pending request is forgotten.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name for the error toasts in setRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                // Only 1, 2 and 4 are valid here, so context menu group 3 has to be mapped to 4
                // before it reaches this method.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted volume counts, so a read-only one is rejected as well.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Checks run in this order: storage mounted, item exists, not a live stream, and a phone radio
     * for ringtones (type 1). Each failure shows a toast and returns without starting
     * SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Make sure external storage is mounted
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // A position outside the playlist gives the could-not-get-item toast instead of a
            // lookup.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                // A live stream cannot be used as a sound
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Check if user wants to set ringtone on a non-phone device
                if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                // The service receives the item itself, the playlist's folder and the sound type;
                // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist and the PLAYLIST_MODE
     * preference, then updates the indicator. The options menu passes a null message, so only the
     * indicator tap shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE calls shuffle(). SEQUENTIAL just sets the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when it is a different
                // instance. The same instance was already shuffled above and would otherwise be
                // shuffled twice.
                if (playlist == null || !servicePlaylist.isEqualTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf, so renaming a constant breaks
                // saved values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Mirrors setShuffleMode for the repeat mode, except that nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The service gets the mode through its setter, the local playlist through its field,
            // and the preferences last.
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
                // Same enum-name rule as PLAYLIST_MODE.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds and shows an OK and Cancel dialog. cancelListener runs when the dialog is cancelled,
     * for example with back, rather than through a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener is passed to both calls. Callers tell the buttons apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A named preference file, separate from getPreferences, where the list scroll position is
     * kept.
     */
    private SharedPreferences getPrefs() {
        // The shuffle and repeat mode names are stored in this file under PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int mutedSwatchColor) {
        // -1 means no vibrant swatch, and the controls then keep their background.
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(mutedSwatchColor);
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh according to the flags, and
     * remembers the refresh item so the spinner can be shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle menu item visibility based on flags for turning them on and off
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Always show the share action
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int id = R.drawable.ic_share_black_24dp;
                    item.setIcon(id);
                }
            }
        } else {
            // With sharing off the item is removed from the menu, not just hidden.
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when a refresh is needed. If a spinner was requested before
        // the menu existed, progressRunning is set and the spinner starts now.
        if (needsRefresh) {
            // Remembered so startRefreshSpinner and stopRefreshSpinner can expand and collapse its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            // With the item gone the reference is cleared, so a later startRefreshSpinner only
            // sets the deferred flag.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match getShuffleMode and getRepeatMode each time the menu is
     * about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Example: SHUFFLE checks shuffle_mode_on; only SEQUENTIAL checks
                // shuffle_mode_off.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode the switch does not list check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled, and only items left unhandled reach the superclass through the final
     * or.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so restoreListScroll can bring the list back
                // once the expanded playlist is shown.
                saveListScroll();
                // expandPlaylist starts the spinner, and the PLAYLIST_EXPANDED broadcast later
                // brings the new list.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items count as handled only while a playlist is loaded. Otherwise they go
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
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

            case R.id.share: {
                String shareText = "";
                // The service's now-playing text comes first, skipping the no-track placeholder,
                // followed by the URI of a remote item. Without a current track in the service,
                // the activity playlist's current item is used. The app name is the last resort.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        // Example: now-playing text "Song" gives listening_to filled with "Song";
                        // a remote item then adds a space and its URI.
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText returns its text already wrapped in listening_to.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    // Fall back to the app name.
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returns false, so the superclass also receives the shuffle items.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Counted as handled even when no service is there and nothing is sent.
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The refresh menu item, null when the menu has none or has not been created yet; both spinner
     * methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept. It follows the expandable flag in onCreate and is
     * restored from NeedRefreshAction.
     */
    private boolean needsRefresh;
    /**
     * playlistExpandable decides whether the playlist goes through the manager's JSON file:
     * onRestart reloads or expands it and onStop saves it.
     */
    private boolean playlistExpandable, refreshPending;

    /**
     * -1 ^ (1 << 29) is 0xFFFFFFFF with bit 29 cleared, giving 0xDFFFFFFF. It stays the color
     * until applyThemeColors assigns one.
     */
    private int accentColor = -1 ^ (1 << 29);
    /**
     * Same starting value as accentColor. The shuffle and repeat indicators use it for their
     * inactive state.
     */
    private int secondaryColor = -1 ^ (1 << 29);

    private boolean progressRunning;

    // Shows the progress spinner on the refresh action, or remembers to do so once the menu exists.
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag is cleared once the spinner is shown, so onCreateOptionsMenu does not start
            // it again.
            progressRunning = false;
        } else {
            // With no menu item yet, the request is remembered and carried out in
            // onCreateOptionsMenu. The flag is also saved across rotation.
            progressRunning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared whether or not the item existed, which also cancels a deferred start.
        progressRunning = false;
    }

    /**
     * Fills the controls from the service when it plays this playlist. Otherwise it resets them to
     * the idle state and stops the blinking. Position and duration share one unit for the seek bar
     * max, its progress and seekTo, and -1 is shown as "0:00".
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // If there is current track, use the saved information.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when none is shown yet or it reads the
                    // no-track text, so a message set by a broadcast survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int mapMsec = audioService.getCurrentPosition();
                    String time;
                    if (mapMsec != -1) {
                        seekBar.setProgress(mapMsec);
                        time = TimeFormatter.format(mapMsec);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    mapMsec = audioService.getDuration();
                    time = mapMsec != -1 ? TimeFormatter.format(mapMsec) : "0:00";
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        // The progress runnable reposts itself every 1000 ms while the service
                        // keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // If there is no current track, the time and total time just defaults
                    // to the initial values.
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. A user drag seeks only while this
                // playlist plays, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is known to be non-null in this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // The no-track title replaces any message a broadcast had set, including an error.
                setTrackTitle(getString(R.string.no_track));
                showStatusText();

                // Rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the file that loadPlaylist later
     * reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628240.PlaylistManager.action.SAVE", null, this, Audio628240_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628240_playlist.json");
        // As in expandPlaylist, the playlist travels through the static setter and is set before
        // the service starts.
        Audio628240_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Merges the position and state of the service's playlist into the loaded playlist,
    // then hands the loaded playlist to the service.
    private void mergeWithServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or a loaded playlist nothing is merged and nothing is handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service still holds the activity's current playlist, its index is not
                // realigned and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is neither the current one nor a match for the
                    // loaded one is left alone, and the loaded playlist is not handed to the
                    // service.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Example: the service is on index 3 and the loaded list holds the same item
                    // at 3, so 3 is kept; if the loaded list has it at 5, indexOf finds 5.
                    int trackNum = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the loaded list holds the item the
                    // service is actually playing there. Otherwise the current item is looked up in
                    // the loaded list, first with the item, then with its URI.
                    if (trackNum == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // First try to find the item itself, then by its URI
                            trackNum = loadedPlaylist.indexOf(serviceItem);
                            if (trackNum == -1) {
                                trackNum = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            // With no current item there is nothing to align. -1 fails
                            // isValidIndex, so the loaded playlist keeps its own index.
                            trackNum = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(trackNum)) {
                        loadedPlaylist.setCurrentIndex(trackNum);
                    }
                }

                // The loaded playlist takes the service's playback state before being handed to
                // the service.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist, so the loaded one becomes the
            // service's playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private int getDisplayRotation() {
        int rotation = -1;

        // -1 is returned when no default display is available.
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        return rotation;
    }

    /**
     * Order of precedence: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Example: with preferences available, a playlist set to SHUFFLE still yields the stored
        // PLAYLIST_MODE, or SEQUENTIAL when none is stored, because the saved value wins.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode, with OFF as the last fallback.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The SEQUENTIAL default means a mode is returned whenever preferences exist, so the
            // playlist and service fallbacks apply only when getPrefs returns null. An unknown
            // stored name makes valueOf throw IllegalArgumentException.
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rules as the shuffle mode, with OFF as the default.
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    private boolean canWriteSettings() {
        boolean can = true; // No runtime permission needed before Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Marshmallow on, writing system settings needs per-app approval. Without it, the
            // ringtone flow goes through requestWriteSettingsPermission first.
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Updates the position once and reschedules itself 1 s later only while the service is
     * playing, so a pause or stop ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int mapMsec = audioService.getCurrentPosition();
                    if (mapMsec != -1) {
                        seekBar.setProgress(mapMsec);
                        setCurrentTime(TimeFormatter.format(mapMsec));
                    } else {
                        seekBar.setProgress(mapMsec);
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
     * Creates the two managed dialogs: 2 shows trackInfoView and 3 is the indeterminate progress
     * shown while info is fetched. Android keeps each dialog until removeDialog is called and runs
     * onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Kept in trackInfoView so onPrepareDialog(2) can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Dialog 2 is not removed anywhere in this class, so the same dialog and view are
                // refilled on each show.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Either the button or a cancel ends the track info state, so the
                                // dialog is not restored after a rotation.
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
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                // A ProgressDialog is cancelable by default, so back triggers the cancel listener
                // below.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleans up only while a fetch is running. removeDialog(3) makes the next
                        // showDialog(3) create a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Preparing dialog 2 fills its views from the track info fields, and preparing dialog 3 starts
     * the fetch for pendingTrackItem. showTrackInfo then removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each optional field hides its heading, divider line and text when empty. That is
                // why showTrackInfo clears album, artist and year.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to track_has_no_title.
                        String text = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        textView.setText(text);
                    }

                    // The same show-or-hide pattern follows for artist, album, year, Shoutcast and
                    // description.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out its
                                // content. The offset is the saved one, or 0 for freshly fetched
                                // info.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3: {
                // A fetch starts each time dialog 3 is prepared. trackInfoTask holds the running
                // task so a cancel or onDestroy can stop it.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams may get an HTML status lookup; other items get their metadata
                    // read from the asset or the stream. Example: when the stream URI equals
                    // lastHtml, no task starts and showTrackInfo receives an empty result, so only
                    // the item's title and description appear.
                    if (audioItem.type.isLiveStream()) {
                        // For a live stream, fetch the info from the stream's status page.
                        // The task runs on a separate thread and reports back through the listener.
                        if (hasTrackChanged(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            HtmlTrackInfoTask.TrackLoadListener listener = new Audio628240TrackLoadListener(this, audioItem);
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{audioItem.uri});
                        } else {
                            // showTrackInfo clears the task state at once and posts the dialog
                            // switch to handler.
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        // Otherwise read the metadata from the audio file itself.
                        pendingTrackItem = audioItem;
                        TrackInfoCallback callback = new Audio628240TrackInfoCallback(this, audioItem);

                        // Assets are read through a file descriptor; every other item goes to
                        // StreamTrackInfoTask with its URI.
                        if (audioItem.isAsset()) {
                            // From asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = audioItem.uri;
                                String folder = playlist.folder;
                                // Example: folder "audio" and uri "intro.mp3" open the asset
                                // "audio/intro.mp3". A null or empty folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }

                                // openFd also throws for an asset stored compressed, not only for
                                // a missing one; both cases land in the catch below.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                // execute runs the task's reading work on a background thread.
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // openFd failed. The state is cleared and the item is shown alone on
                                // a later pass of the main loop, because this code runs while the
                                // dialog is being prepared.
                                e.printStackTrace();

                                // Reset the task state so another task may start
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio628240BlankTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // From network
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No item to fetch, so the progress dialog is dismissed and a toast tells so.
                    if (handler != null) {
                        handler.post(new Audio628240TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * True when the URI is present and differs from lastHtml; a null URI counts as unchanged.
     */
    private boolean hasTrackChanged(String badHtml) {
        return badHtml != null && !badHtml.equals(lastHtml);
    }

    /**
     * Called from a task listener. The task state is cleared at once, and the dialog work is
     * posted to handler, which was created on the main thread with the activity.
     */
    // The track-info helpers call these around filling the dialog's fields: the lookup is over,
    // the dialog starts again at its top, and the pending item is done.
    void clearTrackInfoState() {
        trackInfoTask = null;
    }

    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
    }

    /**
     * Turns an HTML status result into dialog 2 content for a live stream: the song title is added
     * under the item title and the listener statistics go into the Shoutcast field.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        // A task just completed
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String loadResultString;

                    // Compared by identity with LoadResult.empty(), the value the no-fetch path
                    // passes in.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // When a song title is present, it goes under the item title after two
                        // line separators, for example "Radio One", a blank line, then "Some
                        // Song".
                        trackInfoTitle = (loadResult.getSongTitle().length() > 0) ? (audioItem.title + newline + newline + loadResult.getSongTitle()) : audioItem.title;
                        // Any nonzero streamStatus counts as online.
                        String statusString = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Example with a nonzero status: the online text, then current and unique
                        // listeners, peak listeners, max listeners and bitrate, one per line.
                        loadResultString = statusString + newline +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        loadResultString = "";
                    }

                    // Non-empty text makes onPrepareDialog(2) show the Shoutcast row; the
                    // empty-result path hides it.
                    trackInfoShoutcast = loadResultString;
                    // Cleared so onPrepareDialog(2) hides these rows.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    // The description comes from the item in both branches.
                    trackInfoDescription = audioItem.description;

                    // New info always starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasTrackChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Stops the blinking started on pause and leaves the current time visible. Before
     * setCurrentTime has looked up the time view, it does nothing.
     */
    private void showStatusText() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single Toast is reused, so quick repeated mode changes replace its text instead of queuing
     * several toasts.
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
     * Called after every mode change and when the service connects, so the tint follows the
     * current accentColor and secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // SHUFFLE keeps the current drawable and only tints it with the accent color. The
                // other modes reset to the shuffle icon in the secondary color.
                case SHUFFLE: {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are told apart by their icons. OFF uses the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Example: title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)", and a
     * remote item gets " " plus its URI appended. With no title, only the URI is used. The result
     * always passes through R.string.listening_to, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Intro" with only year "1999" gives "Intro (1999)"; with album
                // "Live" and that year it gives "Intro (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * -1 means no muted swatch. The accent then comes from the toolbar theme if that attribute
     * resolves, otherwise the previous accent stays.
     */
    private void applyThemeColors(int mutedSwatchColor) {
        if (mutedSwatchColor != -1) {
            accentColor = mutedSwatchColor;
        } else {
            // Example: no muted swatch and a toolbar theme that resolves, so the accent becomes
            // the contrast color of that theme's color.
            int colorScheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorScheme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, colorScheme));
            }
        }
        // The secondary color starts as the accent and is replaced by the theme's secondary color
        // when the toolbar theme resolves.
        secondaryColor = accentColor;

        int colorScheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorScheme != 0) {
            secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, colorScheme), accentColor);
        }

        // Play, pause, title, times, prev and next take the accent color; the shuffle and repeat
        // indicators take the secondary color until their update methods run.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean shouldHidePlayButton) {
        // Only hide the play button if the service is playing the playlist of this activity.
        final boolean hidePlay = shouldHidePlayButton && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so it can be saved and compared with the
     * no-track text.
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
     * Applies AudioService broadcasts to the controls. Preparing and Playing show the pause button
     * and stop the blinking, Paused starts it, and Stopped resets position, buttons and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback never touches these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the position to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // A full refresh picks up the duration and starts the progress updates
                        // again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusText();

                        break;

                    // Pausing starts the blinking time. Preparing, Playing and Stopped stop it
                    // through showStatusText.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    // The seek bar may need a new lookup, because onStop drops the reference.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();

                        // After a stop the title is blanked unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    // The position uses the same scale as the seek bar maximum set in
                    // refreshPlaybackUi.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing extra is treated like an empty text.
                String text = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    // No text: show the no-track message.
                    text = getString(R.string.no_track);
                } else {
                    // While the service is stopped and a title is on screen, the title is blanked
                    // instead of taking the new text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
                // The error message stays as the title until a later text or state change replaces
                // it.
                String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart and unregistered in onStop, so results sent while the activity is
     * stopped are not received here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Example: when the service holds no playlist, or one matching the list shown so far,
            // startPlay is true and the loaded list is handed to the service below.
            if ("com.GalreNia.Audio628240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Before refreshing the activity with the new playlist, save the
                // existing repeat and shuffle modes.
                boolean startPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are captured before the swap because getRepeatMode and getShuffleMode fall
                // back to the playlist's own modes when no preferences are available.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager's result comes through a static getter, the same channel that
                // savePlaylist and expandPlaylist use in the other direction.
                Playlist loadedPlaylist = Audio628240_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Update playlist with current repeat and shuffle modes
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The loaded playlist has no position info. Merge it with the service's playlist.
                    mergeWithServicePlaylist(playlist);

                    // refreshPlaylistView then pushes the list to the adapter and serves any
                    // pending auto-play request.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the newly loaded playlist
                    savePlaylist();

                    if (startPlay) {
                        // startPlay already requires a service, so audioService is non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed last, once the service may already hold the new
                    // list.
                    refreshPlaybackUi();

                    // Same as onServiceConnected: a service paused on this playlist makes the
                    // current time blink.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.GalreNia.Audio628240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Cannot load the playlist JSON
                expandPlaylist();
            } else if ("com.GalreNia.Audio628240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Decided before playlist is replaced, as in PLAYLIST_LOADED. This branch does not
                // call savePlaylist, because the expand request already carried
                // SAVE_AFTER_EXPANDING.
                boolean isPlayingThisAudioItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio628240_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Update playlist with current repeat and shuffle modes
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The loaded playlist has no position info. Merge it with the service's playlist.
                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisAudioItem) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist stops here even when no playlist was
                // available.
                stopRefreshSpinner();
            } else if ("com.GalreNia.Audio628240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.GalreNia.Audio628240.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have. Only ERROR_EXPANDING has an effect, and it stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            } else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads it without a null check, off the main
         * thread.
         */
        Audio628240 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean.
            Boolean changed = (Boolean) result;
            // Skipped after cancel(true), as called from onStop. The Boolean only reports whether
            // any cache flag changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean dataSetChanged = false;

            // References to the playlist and both services are taken once when the run starts.
            Playlist p = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (p != null && cacheService != null) {
                // Read once per run, so a policy change takes effect on the next run.
                boolean allowCaching = NetworkPolicy.isCacheAllowed();
                boolean allowDownloads = NetworkPolicy.isDownloadAllowed();

                if (audioService != null) {
                    boolean playing = activity.playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, playing is false and the
                    // now-playing branch below is skipped for every item.
                    AudioItem nowPlaying = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    // A cancel from onStop ends the loop at the next item; changes made so far
                    // stay.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean nowPlayingTrack = AudioItem.areSame(item, nowPlaying);

                            // Items the cache service does not know skip the file checks and only
                            // reach the now-playing step below.
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // A cached file counts as available only while caching is allowed,
                                // the item has a file name and the file still exists.
                                if (cacheItem.available) {
                                    // Example: caching allowed and a file name set, but the file
                                    // was deleted, so available is false, the flag is cleared and
                                    // the list is marked changed.
                                    boolean available = allowCaching && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getPath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        cacheService.setAvailable(url, false);
                                        dataSetChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED item whose available flag is off is either
                                    // marked available again or, if its file is gone, reset to
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = allowCaching && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getPath(cacheItem.fileName)).exists();
                                        if (available) {
                                            cacheService.setAvailable(url, true);
                                        } else {
                                            cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }

                                // QUEUED items restart their download, and PLAYING or STREAMING
                                // ones are checked against what the service plays.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when the network policy allows
                                // downloads.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on any item other than the one the
                                    // service is playing is downgraded to STOPPED.
                                    if (!playing || !nowPlayingTrack) {
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // This item is playing now
                            if (playing && nowPlayingTrack) {
                                AudioCacheService service = null;
                                CacheItem.CacheState newState;
                                // The playing item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    newState = null;
                                }

                                if (service != null) {
                                    service.setState(url, newState);
                                    // Set on every run while this item plays or is paused, so the
                                    // list is redrawn each time.
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only file availability is reconciled, and
                    // playback states are left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                if (cacheItem.available) {
                                    boolean available = allowCaching && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getPath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        cacheService.setAvailable(url, false);
                                        dataSetChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = allowCaching && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getPath(cacheItem.fileName)).exists();
                                        if (available) {
                                            cacheService.setAvailable(url, true);
                                        } else {
                                            cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // TRUE makes onPostExecute redraw the list unless the task was cancelled.
            return Boolean.valueOf(dataSetChanged);
        }
    }
}
