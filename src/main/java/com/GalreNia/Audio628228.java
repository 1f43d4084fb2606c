/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle, repeat and seek controls, backed by AudioService for playback and AudioCacheService for
 * downloads. The playlist is built from resource arrays in onCreate, or, when expandable, is
 * loaded, expanded and saved by Audio628228_PlaylistManager, which answers with local broadcasts
 * that PlaylistManagerReceiver applies. onStart binds both services and registers the receivers,
 * onStop saves and undoes that, and AudioServiceReceiver mirrors playback state into the controls.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both playlist and
 * service.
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
 * One object serves three roles. It is the click listener for every transport button and both
 * indicators, and it is the item-click and context-menu listener passed into the PlaylistAdapter
 * that refreshAdapter creates. Row taps therefore end in onItemClick and then playTrack, and
 * long-press menus end in onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio628228 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //
    // Creates the proper event name
    //
    private static String getEventName() {
        String activityName = "Audio";
        // Lowercases the fixed activity name and adds the suffix, so the method always returns
        // "audio_event".
        String eventName = activityName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Theme-related and other android settings
     */
    private static boolean ready = true;
    /**
     * The helper is static, so every instance of this activity shares it. isParentReachable asks
     * it whether a parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    /**
     * This stays at its default until onToolbarSwatchReady receives a background colour other than
     * -1. That colour is then painted behind the music controls.
     */
    private int toolbarColor; // set when a toolbar palette is generated

    /**
     * The value -1 means not resolved yet; onCreate fills it from AppInfo.getAppNameId. Both share
     * paths use it to name the app when no track text is available.
     */
    int themeId = -1;
    /**
     * State flags
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text handed to setTrackTitle. It is saved across recreation. updatePlaybackUi and the
     * broadcast handlers compare it with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that quick successive mode changes replace the message on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for shuffle or repeat when they are on. applyThemeColors
     * derives it from the toolbar theme during onCreate, and again whenever a swatch arrives.
     */
    private int primaryColor = -536870913; // Note: Overwritten by generated palette style
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors sets it to primaryColor
     * blended with the toolbar theme colour.
     */
    private int secondaryColor = -536870913; // Note: Overwritten by generated palette style
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. playTrack uses
     * it to choose between binding and refreshing the controls directly.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called, so that onStart and playTrack do not bind twice while
     * the connection is pending. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindRequested = false;

    //
    // Audio Service
    //
    private AudioService audioService;
    /**
     * Feature configuration
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; otherwise
     * the item is removed.
     */
    private boolean shareInActionBar = true;
    /**
     * App fields
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Task callbacks post to it so that dialog
     * and toast work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1; // Set when Activity is created
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the refresh action was kept in onCreateOptionsMenu. Without it, start and
     * stop requests for the refresh progress have nothing to act on.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed.
     * onCreateOptionsMenu starts the progress once the item is created, and stopRefreshProgress
     * clears the flag.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh action stays in the options menu. It is set for expandable
     * playlists and carried through instance state.
     */
    private boolean needRefresh;
    /**
     * True when the track resources describe a playlist that Audio628228_PlaylistManager must load
     * or expand. onRestart and onStop consult it before reloading or saving.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false. When it is true, refreshAdapter and onServiceConnected start
     * track 0 once and then clear it.
     */
    private boolean playFirstOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Track info dialog fields
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation and reapplied when the
     * dialog is prepared with a description; new info resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text (online state, listeners, bitrate) built by showTrackInfo.
     * Other info sources set it to empty, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a request is in flight. It is saved in
     * instance state, and onCreate uses its presence to force a fresh playlist load.
     */
    AudioItem gettingInfoItem;
    /**
     * Running info task. Cancelling the progress dialog or destroying the activity cancels it, and
     * callbacks clear it when they finish.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewFailure to decide whether a live stream's status page should be fetched
     * again. It is carried through instance state.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog should be showing. onPrepareDialog fills the dialog only when it
     * is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist to play
     */
    private Playlist playlist;
    /**
     * Track index requested through the launching Intent. The first of refreshAdapter or
     * onServiceConnected that has both a playlist and a service consumes it, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    //
    // Audio Cache Service
    //
    private AudioCacheService cacheService;
    private AudioCacheApi adHelper;
    /**
     * Set from the return value of bindService in onStart, so onStop also unbinds a connection
     * that is still pending; onServiceConnected sets it again.
     */
    private boolean cacheBound;
    /**
     * Found again by updatePlaybackUi on every call and cleared in onStop. Until it is set, the
     * broadcast handlers skip seek-bar updates.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate before onStart registers the three receivers through it, and used by
     * onStop to unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache states. onServiceConnected of the cache connection
     * starts it, and onStop cancels it.
     */
    private PlaylistCacheTask cacheUpdateTask;

    /**
     * Builds the "listening to" share text for the given track
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text starts empty, so a null item or an item with neither title nor URI still yields
        // the listening_to text wrapped around an empty string.
        String stationString = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                stationString = trackTitle;
                // Parentheses are added only when at least one of artist, album and year is
                // present. Present parts are joined with ", ". For example, title Song, artist A,
                // no album and year 1999 give "Song (A, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    stationString += " (";
                    if (haveArtist) {
                        stationString += artist;
                        if (haveAlbum) {
                            stationString += ", " + album;
                        }
                        if (haveYear) {
                            stationString += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            stationString += album;
                            if (haveYear) {
                                stationString += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                stationString += year;
                            }
                        }
                    }
                    stationString += ")";
                }
                // A remote item also gets its URI appended after a space, so a shared title stays
                // playable by others.
                if (item.isRemote()) {
                    if (stationString.length() > 0) {
                        stationString += " ";
                    }
                    stationString += item.uri;
                }
            } else {
                // Without a title, only the URI is used, whether or not the item is remote.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    stationString = item.uri;
                }
            }
        }
        // Every path ends by formatting the assembled text into the listening_to resource string.
        return getString(R.string.listening_to, stationString);
    }

    private void setTrackAsSound(int ringtoneType, int index) {
        // The request is stored before any permission check because both the rationale dialog and
        // onRequestPermissionsResult resume it later from these fields.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;
        // Does this process have permission to write to storage?
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation about why the permission is needed?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before requesting it
                DialogInterface.OnClickListener proceedListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog attaches this listener to both OK and
                                // Cancel, so the default branch is the user declining, and the
                                // pending request is dropped.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio628228.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request), proceedListener, cancelListener);
                // Returns without acting; the decision now belongs to the dialog buttons and,
                // after that, to onRequestPermissionsResult.
                return;
            } else {
                // Request the permission. The result will be received in
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Permission is already held, so the code maps straight to a RingtoneManager type. An
            // unknown code does nothing but still clears the pending request below.
            switch (ringtoneType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks Audio628228_PlaylistManager to read the playlist JSON file. The answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver expands
        // from resources on the second one. The age limit is passed through unchanged.
        Intent intent = new Intent("com.GalreNia.Audio628228.PlaylistManager.action.LOAD",
                null,
                this,
                Audio628228_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628228_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when the Activity is first started, when the app is reloaded after being unloaded,
     * when the screen rotates, etc.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers with it, and
        // onCreate always runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the Toolbar
        setToolbarTitle(R.string.Audio628228_activity_title);

        // Inflate the audio controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout. If inflation yields nothing, the stub is
        // hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change; the other buttons only need this activity as
        // their click listener.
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
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton skipButton = (ImageButton) findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Rows do not change the RecyclerView's size, so it is marked fixed-size. A linear manager
        // is installed here because restoreListScroll and saveListState work through
        // layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is resolved only once. AppInfo supplies it, and it later names the app in share
        // text.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameId(this);
        }

        //
        // Initialize Audio
        //

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info dialog state, the status title and the refresh flags saved
            // by onSaveInstanceState, under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight info request marks the restart as info-related. That makes the
            // playlist load below use a maximum age of 0 instead of the usual one.
            if (gettingInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service reconnects and can supply
            // a fresh one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the refresh progress state and the playlist flags
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if an auto-play track was specified in the Intent
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 means no auto-play request. The value is consumed later by refreshAdapter or
            // onServiceConnected.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so neither loading nor building happens here.
        if (!Audio628228_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628228_track_types,
                    R.array.Audio628228_track_files);
            if (playlistExpandable) {
                // Show the refresh action for an expandable playlist
                needRefresh = true;

                // The load is asked for with a maximum age of 0 when the info dialog was showing
                // or pending, and 86,400,000 ms (24 hours) otherwise.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628228/playlist_11";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio628228_track_files,
                        R.array.Audio628228_track_titles,
                        R.array.Audio628228_track_descriptions,
                        R.array.Audio628228_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // The adapter is attached now. audioService is still null on a fresh instance
                // because binding starts in onStart, so any auto-play waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // After recreation these flags came back from the bundle; only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628228_track_types,
                        R.array.Audio628228_track_files);
            }
            // The refresh progress is only requested here, because the menu item does not exist
            // yet; startRefreshProgress leaves progressPending set for onCreateOptionsMenu.
            if (Audio628228_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the initial rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the text colour from the toolbar theme, because no
        // palette swatch has arrived yet.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Two managed dialogs are handled: 2 is the track-info dialog and 3 is the indeterminate
        // progress shown while info is fetched. Other ids fall through to the base class.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener okClickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onCreate from treating a
                                // closed dialog as still showing after recreation.
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okClickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress stops the running fetch and drops the
                                // pending item. removeDialog makes the next showDialog(3) build a
                                // new dialog and prepare it again.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    gettingInfoItem = null;
                                    removeDialog(3);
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set the theme attributes of toolbar elements when a palette swatch is generated
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch had no background colour. The music controls keep their colour, but
        // the text colour is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout table = (LinearLayout) findViewById(R.id.music_controls);
            if (table != null) {
                table.setBackgroundColor(toolbarColor);
            }
        }

        // Passing the swatch's text colour resets primaryColor and secondaryColor and retints
        // every control.
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Plays the track at the specified playlist index through the audio service, binding to
     * the service if it is not bound yet.
     */
    private void playTrack(int index) {
        // The playlist's current index is moved first, so both the adapter and the service see the
        // selection even if the steps below stop early.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item comes from the adapter, not from the playlist. Without an adapter or a valid
        // row nothing is played, although the index above has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            // Playback needs a service reference from an earlier connection. Without one the call
            // only changes the selection.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // The service receives the playlist with start position 0 and auto-play off, then
                // gets a play command for the chosen index through startService.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
                startService(intent);

                // Clear existing titles so they are repopulated
                trackTitleView = null;
                // If the connection was lost, binding again with the play intent lets
                // onServiceConnected refresh the controls; otherwise they are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    // Bind to the Service
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update user controls
                    updatePlaybackUi();
                }
            }
        }
    }

    private String getSoundTypeName(int type) {
        int res;
        // Only the three RingtoneManager types have names here. setRingtone receives only those
        // three, from setTrackAsSound and onRequestPermissionsResult, and any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    private void expandPlaylist() {
        // The application context is used so the service intent does not hold this activity.
        Intent intent = new Intent("com.GalreNia.Audio628228.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio628228_PlaylistManager.class);
        // The manager is seeded with a playlist that carries only the id, the modes and the owner
        // class, unlike onCreate's builder, which also reads the resources. The extras tell the
        // manager which four arrays to expand from, which file to write, and to save once
        // expanding is done.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628228/playlist_11";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio628228_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628228_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628228_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628228_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628228_track_types);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628228_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshProgress();
    }

    private void refreshAdapter() {
        // Without a RecyclerView there is nothing to refresh, and any pending auto-play also
        // waits.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as all three of its listeners;
        // later calls only swap in the new playlist, so scroll and view state stay attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628228));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is reapplied after the data is set; otherwise scrolling would
        // target rows that do not exist yet.
        restoreListScroll();

        // Auto-play needs both a playlist and a service. Without them autoPlayTrack and
        // playFirstOnLoad stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            // A requested track starts if the service is stopped, or if it is paused on a
            // different playlist. If it is playing, or paused on this playlist, nothing is
            // interrupted. Example: paused on another screen's playlist with autoPlayTrack 3, so
            // track 3 plays here.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else {
                    if (audioService.isPaused()) {
                        if (!isPlaying) {
                            playTrack(autoPlayTrack);
                        }
                    }
                }
                // The request is consumed whether or not it played, so a later refresh does not
                // restart playback.
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else {
                // The same rule applies to playFirstOnLoad, with track 0.
                if (playFirstOnLoad) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else {
                        if (audioService.isPaused()) {
                            if (!isPlaying) {
                                playTrack(0);
                            }
                        }
                    }
                    playFirstOnLoad = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This named file is shared by every activity that opens the same name and holds the
        // repeat and shuffle modes. The list position goes to the per-activity file returned by
        // getPreferences.
        SharedPreferences prefs = getSharedPreferences("com.GalreNia.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the repeat mode from (in descending precedent):
     * <ol>
     * <li>the saved preference
     * <li>the playlist
     * <li>the service
     * <li>the default mode (off)
     * </ol>
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
        // fallbacks are reached only if getPrefs yields null.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Returns the shuffle mode from (in descending precedent):
     * <ol>
     * <li>the saved preference
     * <li>the playlist
     * <li>the service
     * <li>the default mode (sequential)
     * </ol>
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, a stored or default SEQUENTIAL value comes first whenever preferences
        // open, so the later branches apply only when getPrefs yields null.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Returns the saved repeat mode (OFF if none was saved), or null if the preferences are unavailable
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Returns the saved shuffle mode (SEQUENTIAL if none was saved), or null if the preferences are unavailable
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The mode is stored under PLAYLIST_MODE, the key setShuffleMode writes; an unknown
            // stored name makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Updates the shuffle indicator to show the given mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // In SHUFFLE mode the current drawable is kept and only the tint changes to
            // primaryColor. Every other mode resets the shuffle drawable and uses the muted
            // secondaryColor.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the saved shuffle mode, sets the mode for both the playlist
     * and the service, and updates the indicator to match.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The activity's playlist is reordered immediately when shuffle is turned on;
            // switching back to sequential only changes the flag.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a separate playlist object, so it gets the mode too. After
        // onServiceConnected adopts the service's instance, both references are the same object.
        // That object was reordered above, so it is shuffled again only if hasSameOrder reports a
        // different order, or if the activity has no playlist.
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? pl.hasSameOrder(playlist) == false : true) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Persist the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu path passes null and stays silent; the indicator button passes a
        // message that is toasted.
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Updates the repeat indicator to show the given mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain
            // repeat drawable and differ only by tint, secondary versus primary.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the saved repeat mode, sets the mode for both the playlist
     * and the service, and updates the indicator to match.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {
        // The service gets the mode through its setter and the playlist through its field, so both
        // the current and the next playback use it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Persist the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The toast is created lazily with empty text and then
        // updated and reshown, so one toast object serves every message.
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

    private void restoreListScroll() {
        // getPreferences uses a file private to this activity class, separate from the shared mode
        // preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore the saved list position
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. -1, when no row is fully visible, for example
            // with an empty list, is stored as 0, so restoreListScroll always gets a valid start.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Persist the list position and playlist state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playlist's player state and current index are written beside the scroll
                    // position when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            // True only when a service reference exists and its playlist matches this screen's.
            // Transport buttons, seeking and incoming broadcasts all use this test to decide
            // whether the service's state belongs to this screen.
            isCurrent = playlist.matches(audioService.getPlaylist());
        }
        return isCurrent;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference is taken out of the binder's serviceRef, so audioService can
            // still be null, and later steps check it again.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // Set the UI from the state of the restored service
            updatePlaybackUi();

            if (audioService != null) {
                // If the service is paused on this playlist, the time text starts blinking as it
                // does on a Paused broadcast.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // A non-empty service playlist that matches this one replaces the activity's
                    // copy, so both work on one instance and the adapter shows the service's
                    // current track. An empty or missing service playlist is given this one
                    // instead. A non-matching, non-empty one is left untouched.
                    if (pl != null && pl.size() != 0) {
                        if (playlist.matches(pl)) {
                            playlist = pl; // Use the playlist held by the service
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(pl);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Play the auto-play item if one was specified, as refreshAdapter does
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    } else {
                        // Here playFirstOnLoad starts track 0 without checking the service's
                        // state, unlike refreshAdapter.
                        if (playFirstOnLoad) {
                            playTrack(0);
                            playFirstOnLoad = false;
                        }
                    }
                }
            }
            // The indicators are redrawn because the mode getters can now fall back to the
            // playlist or service just obtained.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference, so null checks
            // alone do not show that the service is connected.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // Once bound, the cache service selects the shared cache file and merges this screen's
            // own cache file into it. Then a PlaylistCacheTask reconciles the playlist's cache
            // states in the background.
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628228_cache.dat");
            cacheUpdateTask = new PlaylistCacheTask();
            cacheUpdateTask.activity = Audio628228.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection clears the flag, so the next onStart binds again.
            cacheBound = false;
            adHelper = null;
        }
    };
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick inverts the current-time text's visibility. Nothing changes until the time
            // view has been found by setCurrentTimeText.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows 0:00 instead of a formatted time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself every 1000 ms only while playing, so ticking
                    // stops on pause or stop. updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void applyThemeColors(int textColor) {
        // -1 means no swatch colour was given. If the toolbar_theme attribute resolves, the
        // contrast colour of that theme's colour becomes primaryColor; otherwise primaryColor
        // keeps its previous value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        // secondaryColor starts equal to primaryColor and, when a toolbar theme exists, is blended
        // with that theme's colour to give the muted tint for inactive indicators.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next, title and both time texts take primaryColor. The shuffle
        // and repeat indicators take secondaryColor until updateShuffleIcon or updateRepeatIcon
        // recolours them for their mode.
        ImageView controlIcon = (ImageView) findViewById(R.id.play);
        if (controlIcon != null) {
            controlIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.pause);
        if (controlIcon != null) {
            controlIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        controlIcon = (ImageView) findViewById(R.id.prev);
        if (controlIcon != null) {
            controlIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.next);
        if (controlIcon != null) {
            controlIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        controlIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlIcon != null) {
            controlIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlIcon != null) {
            controlIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and, for ringtones, a phone radio. Each failure ends in a long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on devices without telephony, while notification
                        // and alarm sounds are still allowed there.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The actual work is handed to SetRingtoneService with the item, the
                        // playlist's folder and the type; the outcome comes back as a RINGTONE_SET
                        // or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628228.PlaylistManager.action.SAVE",
                null,
                this,
                Audio628228_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628228_playlist.json");
        // The manager receives the playlist through its static slot before the SAVE intent is
        // sent, so the service finds it when the intent is handled.
        Audio628228_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String formattedTime) {
        // The time view is looked up lazily and cached; onStop does not clear this cache, unlike
        // the title view and seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void stopBlinking() {
        // Stopping the blinker could leave the text hidden mid-cycle, so visibility is forced back
        // on. Nothing happens until the time view has been found.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays this screen's playlist. Otherwise
            // everything is reset to the idle no-track state below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean isAvailable = audioService.hasTrack();
                if (isAvailable) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when it is unknown, never shown,
                    // or the placeholder, so text already pushed by broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // Both position and duration use -1 for unknown and show 0:00 in that case.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    // The once-a-second progress updates restart only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist. The time text follows the thumb even when no seek is sent.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                // This button state is recomputed from the service on each refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn so they stop showing a playing or paused state after this
                // screen loses playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this screen's playlist; in
        // every other case the play button shows. Exactly one of the two is visible after each
        // call.
        boolean currentCheck = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentCheck) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentCheck) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Steps of the track-info helpers: the request is over, the dialog opens at its top, and
     * dialog 2 is built afresh for the new details.
     */
    static void clearTrackInfoTask(Audio628228 activity) {
        // Clearing both fields lets onContextItemSelected and onPrepareDialog start a new info
        // request.
        activity.infoTask = null;
        activity.gettingInfoItem = null;
    }

    static void updateTrackInfoViews(Audio628228 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void resetTrackInfoDialog(Audio628228 activity) {
        // Removing dialog 2 makes the next showDialog(2) inflate a fresh info view.
        activity.removeDialog(2);
    }

    /**
     * Show the track information dialog for the supplied player item
     */

    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Reset the running request (regardless of whether it was successful or not,
        // so a future request will be unblocked).
        infoTask = null;
        // The request state is cleared before the UI work is posted because this method runs from
        // the fetch task's listener, possibly off the main thread.
        gettingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first, so the next fetch prepares a new one.
                    removeDialog(3);

                    String shoutcastInfo;

                    // Either no result or the shared empty result, checked by identity, means no
                    // status data: only the item's title is shown and the status section stays
                    // hidden.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title goes under the item title after a blank line; for
                        // example, item Radio One and song Tune give "Radio One", an empty line,
                        // then "Tune".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // The status section lists online or offline state (non-zero status means
                        // online), current and unique listeners, the peak, the maximum and the
                        // bitrate, one per line.
                        shoutcastInfo = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Streams supply no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Returns true if the URL differs from the last one whose track info failed to load
     */
    private boolean hasNewFailure(String url) {
        boolean isNew = false;
        // A null URL counts as no new failure. Any other URL differing from lastFailedUrl counts
        // as new; for example, when lastFailedUrl is null every non-null URL gives true.
        String prevUrl = lastFailedUrl;
        if (url != null && !url.equals(prevUrl)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Sets the playlist track title info
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when no title view exists yet, so onSaveInstanceState still
        // saves the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns true if the app can write settings; false otherwise
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23 the write-settings grant is checked at runtime; on older releases it is
        // granted with the manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Requests the permission to write settings (required for setting the ringtone on M+ devices).
     * This opens up the Write Settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is stored so onActivityResult can resume it after the user returns from the
        // system settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show an explanation for why the permission is needed
        DialogInterface.OnClickListener proceedListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system Write Settings page for this package, with
                            // request code 50, which onActivityResult watches for. Cancel drops
                            // the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.GalreNia"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request), proceedListener, cancelListener);
    }

    private void showPermissionDialog(
            String rationale,
            DialogInterface.OnClickListener proceedListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and callers tell them apart by the which argument. The
        // cancel listener covers dismissal by back or outside touch.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, proceedListener)
                .setNegativeButton(android.R.string.cancel, proceedListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true if the device has a phone radio (or if this cannot be determined)
     */
    private boolean hasTelephony() {
        // Defaults to true, so without a TelephonyManager ringtone options stay enabled;
        // PHONE_TYPE_NONE is the only value read as having no radio.
        boolean hasTelephony = true;
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // At both call sites playlist already refers to newPlaylist, so the isEqualTo test asks
        // whether the service already holds an equal playlist. In that case only the player state
        // is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that differs and does not match the new one is left
                    // alone: the method returns before handing the new playlist over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while newPlaylist holds the item the
                    // service reports as current there. Otherwise the item is searched for in
                    // newPlaylist, first as an item and then by uri. Example: the service plays
                    // track 4, a reload inserts two tracks before it, indexOf finds it at 6, and 6
                    // becomes the current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index as loaded.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied on the new playlist whenever the service
                // has a playlist, then the service takes the new playlist from the start position.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns true if the given cached file name resolves to an existing local file
     */
    private boolean localFileExists(AudioCacheService service, String fileName) {
        // Null service, null name and empty name all give false before any file path is built;
        // otherwise the service resolves the name to a path and the file system is checked.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getPath(fileName)).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save a pending track info request so it can be repeated after a restart
        if (gettingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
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
        // These keys match the ones onCreate reads, so refresh progress, the refresh action, the
        // expandable flag and the title survive recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628228_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when opening the Write Settings screen. If access was
        // granted and a request is pending, setTrackAsSound runs again and moves on to the storage
        // permission check.
        if (requestCode == 50) {
            // Returned from the Write Settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play resumes the playlist's current index, or 0 when there is no playlist,
                    // with player type 0, after giving the service the playlist from the start.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);

                    int playerTypeId = 0;
                    intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", playerTypeId);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to the service.
                // Otherwise only the playlist's cursor moves and rows are redrawn, without
                // starting playback.
                boolean isPlaying = isPlayingCurrentPlaylist();
                if (isPlaying) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean isPlaying = isPlayingCurrentPlaylist();
                if (isPlaying) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns it on, and any other mode turns it off.
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;

                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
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
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Add the track actions for a valid playlist position
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // title is used.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone) {
                // Ringtone is offered only on devices with a phone radio, matching the refusal in
                // setRingtone.
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache entries are offered for a track the cache service can download.
            if (item != null && item.isDownloadable() && cacheService != null) {
                cacheService.addMenuEntries(menu, position, item.uri);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id carries the row position; -1 means the item is not one of the
        // position-tagged entries, so the base class handles it.
        int position = item.getItemId();
        if (position != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only the item is recorded here. Showing dialog 3 runs
                            // onPrepareDialog, which starts the fetch for gettingInfoItem.
                            gettingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (allowRingtone) {
                        // Without write-settings access the request is parked and the system
                        // screen is offered; with it, storage permission is checked next.
                        if (canWriteSettings()) {
                            setTrackAsSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // buildNowPlayingText always wraps its text in listening_to, so
                                // the app-name fallback applies only if that format yields an
                                // empty string.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                case 11:
                    // Download the track and play it when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloading is attempted only for remote, non-live items.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. PendingIntents whose
                            // request code and Intent match are treated as the same one, so a
                            // shared code could let one download's play intent reuse another's.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628228_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.GalreNia.extra.TITLE", title);
                            }

                            // The play intent carries a PendingIntent that reloads the playlist
                            // file, plus the playlist id and manager prefix, so the service can
                            // play the item after the download without this activity.
                            Intent loadIntent = Audio628228_PlaylistManager.createLoadIntent(this, "Audio628228_playlist.json");
                            playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // Download the item, and use the pending intent to start playback when
                                // ready
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A plain download uses the bound service when available, and
                            // otherwise a DOWNLOAD intent with auto-play off.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Rewind the track to the start
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // On the current track, rewinding seeks playback to 0 and also resets the
                        // stored progress. On any other row only the stored progress is reset,
                        // which needs the cache service. Rows are redrawn only if something
                        // changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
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
                case 19:
                    // Delete the downloaded track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A cached copy is deleted through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playlist state are saved whenever the screen leaves the
        // foreground, so a reload or refresh can restore them.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for progress control. A progress request made before the menu
        // existed is started now.
        if (needRefresh) {
            // Save a reference so its progress can be started and stopped later
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Start the progress once the action becomes available
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding so refreshAdapter can scroll back
                // after PLAYLIST_EXPANDED.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // These branches leave handled false, so the base class also receives the shuffle
                // item ids.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes from the menu apply only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share prefers the service's now-playing text unless it is the placeholder, and
                // adds the URI of a remote item; otherwise the playlist's current item is
                // described, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                } else {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (heading, divider and text) is shown only when its value is
                // non-empty and is hidden otherwise, so the dialog never shows empty headings.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is shown as the track_has_no_title text.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                    } else {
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
                    } else {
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
                    } else {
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
                    } else {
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
                                // The saved scroll offset is applied after layout by posting, and
                                // only when a description is present.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Preparing dialog 3 is what starts the info fetch, so each showDialog(3) for a
                // new dialog launches one request.
                final AudioItem item = gettingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For a live stream, the status page is fetched only when the URL differs
                        // from the last failed one; otherwise the dialog opens at once with the
                        // empty result.
                        boolean isActionable = hasNewFailure(item.uri);

                        if (isActionable) {
                            gettingInfoItem = item;
                            Audio628228TrackLoadListener listener = new Audio628228TrackLoadListener(this, item);
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                            this.infoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        gettingInfoItem = item;
                        Audio628228TrackInfoCallback listener = new Audio628228TrackInfoCallback(this, item);
                        // An asset is opened under the playlist's folder when one is set and read
                        // by AssetMetadataTask; any other non-live item is probed by URI with
                        // StreamTrackInfoTask.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            this.infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // The asset lives in the playlist's audio folder
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // An unreadable asset clears the request and removes the progress
                                // dialog, through a post so it runs after the current prepare
                                // finishes, and shows an error toast.
                                e.printStackTrace();
                                infoTask = null;
                                gettingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio628228.this, R.string.error_accessing_track_file, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item, the progress dialog is removed through a posted task, so
                    // removal follows the showDialog call that triggered this prepare.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item matching the current shuffle mode is checked, and likewise for repeat, so
        // the submenus reflect the saved modes each time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                boolean isOff = mode == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem item = subMenu.findItem(isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Received permission result for setting the ringtone
        switch (requestCode) {
            // Codes 1 to 3 are the sound types setTrackAsSound used as request codes. A cancelled
            // request arrives with an empty result array and is treated as denied.
            case 1:
                // See if the permission was granted. If request is cancelled, the result array
                // is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // See if the permission was granted. If request is cancelled, the result array
                // is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // See if the permission was granted. If request is cancelled, the result array
                // is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's status decides: an expanded playlist
        // is expanded again, and a saved one is reloaded with a 24-hour maximum age.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio628228_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // Reload the saved playlist
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable) {
            if (!Audio628228_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, because bindService registered
        // the connection when it was called.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Receivers are unregistered so no UI updates arrive while stopped; onStart registers new
        // ones.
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

        // The cached title view and seek bar are dropped so the next updatePlaybackUi looks them
        // up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
            int playerTypeId = 0;
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", playerTypeId);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns true when the bind was requested, which lets onStop unbind even
            // before the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Register for the audio service broadcasts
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
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628228.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service reference on a first start, this shows the idle no-track state until
        // onServiceConnected refreshes the controls.
        updatePlaybackUi();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped before the base
        // class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    //
    // Ads
    //
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container when a delayed load becomes
        // possible.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives the metadata of an asset or stream track
     */
    final class FileAccessListener implements TrackInfoCallback {
        Audio628228 activity;
        AudioItem audioItem;

        FileAccessListener(Audio628228 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo metadata) {
            // The request state is cleared first so a new request is allowed, then the UI work is
            // posted through the outer activity's handler onto the UI thread.
            activity.infoTask = null;
            activity.gettingInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.removeDialog(3);
                        if (metadata != null) {
                            // An empty metadata title falls back to the playlist item's title.
                            // Artist, album and year come from the metadata, and the status
                            // section is emptied.
                            activity.trackInfoTitle = metadata.title != null && metadata.title.length() > 0
                                    ? metadata.title : audioItem.title;
                            activity.trackInfoArtist = metadata.artist;
                            activity.trackInfoAlbum = metadata.album;
                            activity.trackInfoYear = metadata.year;
                            activity.trackInfoShoutcast = "";
                            activity.trackInfoDescription = audioItem.description;
                            activity.trackInfoScrollY = 0;
                            activity.showingTrackInfo = true;

                            activity.showDialog(2);
                        } else {
                            // Null metadata shows an error toast instead of the dialog.
                            Toast.makeText(activity, R.string.error_unable_to_get_audio_track_info, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the result of a stream track info request
     */
    final class LoadListener implements HtmlTrackInfoTask.TrackLoadListener {
        Audio628228 activity;
        AudioItem audioItem;

        LoadListener(Audio628228 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            // The result is forwarded unchanged; showTrackInfo does the thread switch itself.
            activity.showTrackInfo(audioItem, result);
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
     * Receiver for broadcasts sent by the Audio Cache Service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GalreNia.Audio628228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Association is checked before the playlist is replaced: the service either has
                // no playlist or has one matching the old playlist.
                boolean isAssociated = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are captured before the swap so the loaded playlist keeps the user's
                // current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio628228_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    // The loaded playlist is adopted, synced with the service and shown;
                    // refreshAdapter may auto-play. The playlist is then saved back and handed to
                    // the service again if it was associated.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isAssociated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Now that the playlist is in sync, update the UI state
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.GalreNia.Audio628228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so one is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.GalreNia.Audio628228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean isAssociated = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio628228_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isAssociated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Refresh progress stops even if the manager delivered no playlist.
                stopRefreshProgress();
            } else if (!"com.GalreNia.Audio628228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.GalreNia.Audio628228.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed as a PlaylistStatus name, and valueOf throws on any
                // other string. Only ERROR_EXPANDING has an effect here, stopping the refresh
                // progress.
                String status = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Receiver for broadcasts sent by the Audio Service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateAsString = intent.getStringExtra("com.GalreNia.extra.STATE");
                    intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws if it is
                    // missing or unknown.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                    switch (state) {
                        case Stopped:
                            // The player was stopped (not paused)
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, a real title is cleared to empty while the no_track
                            // placeholder is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Clear the title
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            // Show the title of the track being prepared
                            if (audioService != null) {
                                String text = audioService.getNowPlayingText();
                                setTrackTitle(text);
                            }

                            // Preparing already shows the pause button and resets the time, so the
                            // user sees that play was accepted.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // update UI controls
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Tell the adapter to refresh its view in order to show updated status
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                        // Position updates apply only when the seek bar has been found.
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else {
                        String text;
                        if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            text = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                            // Empty text becomes the placeholder. While the service is stopped,
                            // real text is blanked unless the placeholder is already shown,
                            // matching the Stopped case.
                            if (text == null || text.length() == 0) {
                                text = getString(R.string.no_track);
                            } else {
                                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                            setTrackTitle(text);
                        } else {
                            if (!"com.GalreNia.broadcast.TRACK_CHANGED".equals(action)
                                    && "com.GalreNia.broadcast.ERROR".equals(action)) {
                                // An error message from the service replaces the title.
                                text = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                                if (text != null) {
                                    setTrackTitle(text);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items up to date in the background
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio628228 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // The fields are read once from the activity; the pass runs off the main thread and
            // stops early when cancelled.
            Playlist mainPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            if (mainPlaylist != null && cache != null) {
                // The first flag gates the local-file checks, so when it is false every available
                // item is marked unavailable. The second gates starting downloads of queued items.
                boolean acceptsDownloading = NetworkPolicy.isCacheAllowed();
                boolean requestsPlayback = NetworkPolicy.isDownloadAllowed();
                if (player != null) {
                    // Despite its name, this compares playlists: only when the service plays this
                    // playlist is its current item used; otherwise the empty item matches no row.
                    boolean itemIsCurrentItem = activity.playlist.matches(player.getPlaylist());
                    AudioItem currentCachedItem = itemIsCurrentItem ?
                            player.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    updated = false;
                    for (int index = 0; index < listSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean itemIsPlayingOrStreamingItem = AudioItem.areSame(item, currentCachedItem);
                            if (cache.hasItem(filePath)) {
                                CacheItem cacheItem = cache.getItem(filePath);
                                if (cacheItem.available) {
                                    // An item marked available whose file is missing is marked
                                    // unavailable. A DOWNLOADED item that is not available becomes
                                    // available if its file exists; otherwise its state is cleared
                                    // to NONE.
                                    boolean hasLocalPath = acceptsDownloading && activity.localFileExists(cache, cacheItem.fileName);
                                    if (!hasLocalPath) {
                                        cache.setAvailable(filePath, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasLocalPath = acceptsDownloading && activity.localFileExists(cache, cacheItem.fileName);
                                        if (hasLocalPath) {
                                            cache.setAvailable(filePath, true);
                                        } else {
                                            // The file is gone, so clear its state
                                            cache.setState(filePath, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued remote, non-live item starts downloading when allowed.
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // player's current item is marked STOPPED.
                                if (requestsPlayback && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!itemIsCurrentItem || !itemIsPlayingOrStreamingItem)) {
                                    // No longer the active item, so mark it as stopped
                                    cache.setState(filePath, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Mirror the player state on the item that is currently playing or paused
                            if (itemIsCurrentItem && itemIsPlayingOrStreamingItem) {
                                CacheItem.CacheState state = null;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (player.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                }
                                if (state != null) {
                                    cache.setState(filePath, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only availability is reconciled, using the same file checks
                    // as above.
                    int n = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.available) {
                                    boolean isFileExists = acceptsDownloading && activity.localFileExists(cache, cacheItem.fileName);
                                    if (!isFileExists) {
                                        cache.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFileExists = acceptsDownloading && activity.localFileExists(cache, cacheItem.fileName);
                                        if (isFileExists) {
                                            cache.setAvailable(uri, true);
                                        } else {
                                            cache.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled, for
            // example by onStop.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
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
    }
}
