/*
 * Runs the audio playlist screen. It shows a list of tracks with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloads. The playlist is either built directly from resource arrays
 * or loaded, expanded and saved by Audio628219_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters, so every callback that touches mAudioService or
 * mCacheService must cope with them being absent. Before any control acts on the service, matches
 * checks confirm that mPlaylist and the service's playlist are the same list.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio628219 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabledByDefault = true;
    /**
     * Static, so one helper serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper sParentReachability = new AndromoActivity.ActivityHelper();
    /**
     * Background colour last reported by onToolbarSwatchReady and applied to the music_controls
     * layout. It is only set when that callback supplies a value other than -1.
     */
    private int mControlsBackgroundColor;
    /**
     * Text last written to the track title view. updateControls and the receivers compare it with
     * the no_track string to tell the placeholder from a real title. onSaveInstanceState keeps it,
     * so onCreate can restore the title after recreation.
     */
    private String mStatusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Code that uses it first checks for
     * null, either directly or through a condition that includes such a check, such as
     * isServicePlaylistCurrent.
     */
    private AudioService mAudioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection. onStop unbinds only
     * while it is true, so a bind that failed is never unbound.
     */
    private boolean mCacheServiceBound;
    /**
     * Bound cache service, used directly for menu entries, downloads and progress when present.
     * While it is null, most cache actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; only the most recently
     * started task is tracked.
     */
    private CacheRefreshTask mCacheRefreshTask;
    /**
     * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Scroll offset of the track info text. onSaveInstanceState captures it, onCreate restores it,
     * showTrackInfo resets it to 0 for a new track, and onPrepareDialog applies it.
     */
    int mTrackInfoScrollY;
    /**
     * Track info texts filled by setTrackInfo. They are stored in the bundle on save and read back
     * in onCreate, so dialog 2 can be rebuilt with the same content after recreation.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo, by cancelling and in onDestroy. It is saved as "GettingTrackInfo", so the
     * fetch starts again after recreation.
     */
    AudioItem mTrackInfoItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Compared with a live stream uri by differsFromLastBadHtml; when they are equal the HTML
     * fetch is skipped and empty info is shown. volatile makes a write visible to other threads at
     * once.
     */
    volatile String mLastBad7Html;
    /**
     * True when the track resource arrays describe a playlist that Audio628219_PlaylistManager
     * must load and expand. In that case onStop saves the playlist and onRestart reloads or
     * re-expands it.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready. onCreate sets it
     * false, and the auto-play paths clear it after use.
     */
    private boolean mAutoPlayFirstTrack;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean mRetainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh menu item whose action view is expanded as the progress indicator. It is null until
     * onCreateOptionsMenu runs, and it stays null when the menu has no refresh action.
     */
    private MenuItem mRefreshItem;
    /**
     * Remembers a progress request made before the refresh item existed. onCreateOptionsMenu
     * honours it, and it survives recreation through the bundle.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Set together with mPlaylistIsExpandable in onCreate or restored from the bundle. When it is
     * false, onCreateOptionsMenu removes the refresh item.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while dialog 2 should be on screen. Its OK button and cancelling clear it, and
     * onPrepareDialog only fills the view while it is set.
     */
    boolean mShowingTrackInfo;
    /**
     * Playlist shown by the list. After onServiceConnected adopts the service's playlist, this
     * field and the service can hold the same object, so a change made here also reaches the
     * service.
     */
    private Playlist mPlaylist;
    private CacheBinding mCacheObserver;
    private SeekBar mSeekBar;
    private TextView mTimeCurrentText;
    private TextView mTimeTotalText;
    private TextView mTrackTitleText;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * -1 means the app label resource has not been looked up yet; onCreate resolves it once.
     */
    int mAppLabelResId = -1;
    /**
     * Request type (1 ringtone, 2 notification sound, 3 alarm sound) and track waiting on a
     * permission dialog or the settings screen. Both return to -1 when the flow ends, whatever its
     * outcome.
     */
    private int mPendingRequestType = -1;
    private int mPendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in every onStart.
     */
    private PlayerType mAudioSourceMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast mToast = null;
    /**
     * Tint for buttons and texts. This initial value holds only until applyControlColors runs from
     * onCreate or onToolbarSwatchReady.
     */
    private int mControlColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyControlColors derives it
     * from mControlColor.
     */
    private int mIndicatorColor = -536870913;
    /**
     * mAudioServiceBound turns true on connection, and mBindingAudioService is set when a bind is
     * requested. onStart binds only if both are false, and onStop unbinds if either is true, so a
     * bind that is still pending is also released.
     */
    private boolean mAudioServiceBound = false;
    private boolean mBindingAudioService = false;
    /**
     * Switches for the long-press menu entries and the share action. Nothing in this class changes
     * them; the ringtone entry additionally needs telephony.
     */
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationSoundEnabled = true;
    private boolean mAlarmSoundEnabled = true;
    private boolean mShareTrackEnabled = true;
    private boolean mShareActionEnabled = true;
    /**
     * Phase of the blink. The runnable shows the time when this is true and hides it otherwise,
     * then flips it.
     */
    private boolean mTimeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * where views may be changed.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int mRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. The first path that sees both the
     * playlist and the service plays it if allowed and then resets it, so it fires at most once.
     */
    private int mAutoPlayTrack = -1;

    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, so the service instance is read straight
            // from its reference.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mAudioServiceBound = true;
            // Controls are drawn before the playlists are reconciled, so they show whatever the
            // service was doing when it connected.
            updateControls();
            isSeekBarVerbose();
            // A track of this playlist that was left paused makes the time start blinking at once.
            if (mAudioService != null && isServicePlaylistCurrent()
                    && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // With no playlist yet, nothing is reconciled here; the playlist broadcast later calls
            // syncServicePlaylist.
            if (mPlaylist != null && mAudioService != null) {
                Playlist playlist = mAudioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's object with its current index and player state, and points the
                    // adapter at it. A non-matching service playlist is left alone, so the service
                    // keeps playing it while the list shows the activity's own.
                    if (mPlaylist.matches(playlist)) {
                        mPlaylist = playlist;
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(isVerbose());
                        isVerbose();
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the activity's, starting
                    // at position 0.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(isVerbose());
                }
                isVerbose();
                if (mAutoPlayTrack >= 0) {
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on another playlist. A paused track of this same playlist
                    // is not interrupted, and neither is anything that is playing.
                    if (mAudioService.isStopped() || mAudioService.isPaused() && !mPlaylist.matches(mAudioService.getPlaylist())) {
                        playTrack(mAutoPlayTrack);
                    }
                    // Cleared whether or not it played, so a later reconnection does not replay
                    // it; the first-track request is dropped with it.
                    mAutoPlayTrack = -1;
                    mAutoPlayFirstTrack = false;
                } else if (mAutoPlayFirstTrack) {
                    playTrack(0);
                    mAutoPlayFirstTrack = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops. mAudioService keeps its last value, and onStop still
            // unbinds because mBindingAudioService stays set.
            mAudioServiceBound = false;
        }
    };

    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Choosing the cache file and the mergeAndDelete call on the per-activity file both
            // happen before CacheRefreshTask starts, so the task runs against their result.
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mCacheServiceBound = true;
            mCacheService.selectFile("audio_cache.dat");
            mCacheService.mergeAndDelete("Audio628219_cache.dat");
            mCacheRefreshTask = new CacheRefreshTask();
            // The task reaches the playlist and both services through this reference rather than
            // through copies, so it sees the fields as they are when it runs.
            mCacheRefreshTask.activity = Audio628219.this;
            mCacheRefreshTask.execute();
            isVerbose();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // mCacheService itself stays set until onStop clears it.
            mCacheServiceBound = false;
            mCacheObserver = null;
            isVerbose();
        }
    };

    // Toggles the current time text to make it blink while paused.
    private Blinker mBlinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (mTimeCurrentText != null) {
                // 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the text's space, so the
                // controls do not shift while it blinks.
                mTimeCurrentText.setVisibility(mTimeBlinkVisible ? 0 : 4);
                mTimeBlinkVisible = !mTimeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once a second while the service plays. It reposts itself
     * only while isPlaying is true, so the loop ends by itself on pause or stop; updateControls
     * starts it again.
     */
    private Runnable mUpdateSeekBarTask = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getCurrentPosition();
                    // -1 means the service has no position; the time then reads 0:00.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        // Posted through the seek bar view, one second ahead.
                        mSeekBar.postDelayed(Audio628219.this.mUpdateSeekBarTask, 1000L);
                    }
                    return;
                }
                // Reached when there is no seek bar; nothing is reposted, so the loop stops.
                isSeekBarVerbose();
            }
        }
    };

    /**
     * Builds the "listening to" text for one track. With a title, the non-empty artist, album and
     * year follow in parentheses, comma-separated in that order. For example, title "Song", artist
     * "A", no album and year "2001" give "Song (A, 2001)"; the year alone gives "Song (2001)".
     * Without a title the uri alone is used, and with neither the format string receives an empty
     * string.
     */
    private String buildShareText(AudioItem item) {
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a remote item always reads as title,
                // space, uri.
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
     * Runs the sound change once writing to storage is allowed, or asks for that permission. The
     * pending type and track are stored first because onRequestPermissionsResult receives only the
     * request code, which is the request type, and reads the track from mPendingTrackIndex.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        this.mPendingRequestType = requestType;
        this.mPendingTrackIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means writing to external storage is not yet
        // allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the request goes out only after
            // the user accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is BUTTON_POSITIVE. The negative button and cancelling both drop the
                        // pending request.
                        if (which == -1) {
                            ActivityCompat.requestPermissions(Audio628219.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    Audio628219.this.mPendingRequestType);
                            return;
                        }
                        mPendingRequestType = -1;
                        mPendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPendingRequestType = -1;
                        mPendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Request types map to sound types: 1 to 1, 2 to 2 and 3 to 4. getSoundTypeName names
        // these codes as ringtone, notification sound and alarm sound.
        switch (requestType) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared only after a direct run. The permission branches return earlier and leave the
        // pending values for the result callback.
        this.mPendingRequestType = -1;
        this.mPendingTrackIndex = -1;
    }

    /**
     * Asks Audio628219_PlaylistManager to load the playlist json file, passing maxAgeMillis as the
     * age limit. PlaylistManagerReceiver handles the LOADED or NOT_LOADED broadcast that follows.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.GalreNia.Audio628219.PlaylistManager.action.LOAD", null, this,
                Audio628219_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628219_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for one track. With real stream info, the title gains the song title
     * after a blank line ("Station", separator, separator, "Song"), and the stream section lists
     * status, current and unique listeners, peak, maximum and bitrate on separate lines. Without
     * it, only the title and description are set.
     */
    private void setTrackInfo(AudioItem item, LoadResult info) {
        String shoutcastText;
        if (info != null && info != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            mTrackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            mTrackInfoTitle = item.title;
            shoutcastText = "";
        }
        mTrackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared here every time, so dialog 2 hides those sections for
        // any track shown through this path.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Called when a fetch ends. It first clears the running task and the pending item, so
     * onSaveInstanceState no longer records a fetch in progress, and then does the dialog work
     * through mHandler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        mTrackInfoTask = null;
        mTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog before the info dialog appears. removeDialog
                    // also discards it, so the next showDialog(3) builds a new one.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    // showDialog(2) builds the dialog once and calls onPrepareDialog on every
                    // showing, which reads the fields just set.
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the dim indicator colour for SEQUENTIAL and the control colour for
     * SHUFFLE. Any other mode resets the icon with the dim tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mIndicatorColor;
                    break;
                case SHUFFLE:
                    color = mControlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switches shuffle on both playlists, updates the button, stores the mode and shows message
     * when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            // The activity playlist is reshuffled on every switch to SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (mAudioService != null) {
            servicePlaylist = mAudioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled too, unless hasSameOrder reports that it already
            // follows mPlaylist. When both fields hold the same object, adopted in
            // onServiceConnected, the shuffle above has already reordered it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (mPlaylist != null ? !servicePlaylist.hasSameOrder(mPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key getSavedShuffleMode reads. commit writes
                // synchronously, so the next getShuffleMode sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint. OFF shows the plain icon dimmed, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the plain icon; the last two use the control colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mIndicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mControlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = mControlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity playlist, tints the indicator,
     * stores the mode under "REPEAT_MODE" and shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when the service plays a track of this playlist; while
     * another playlist plays, play stays visible. The views are looked up lazily, and 8 is GONE,
     * so only one of the two buttons takes space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylistCurrent();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (showPause) {
                mPlayButton.setVisibility(8);
            } else {
                mPlayButton.setVisibility(0);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (showPause) {
                mPauseButton.setVisibility(0);
                return;
            }
            mPauseButton.setVisibility(8);
        }
    }

    private static boolean shouldRefreshControls() {
        return true;
    }

    /**
     * True only when the cache service exists, the name is non-empty and a file exists at the path
     * the cache gives for that name. The refresh task passes cache file names here.
     */
    private boolean isCachedFile(AudioCacheService cache, String uri) {
        return cache != null && uri != null && uri.length() > 0
                && new File(cache.getPath(uri)).exists();
    }

    /**
     * Returns false for a null uri, so a track without a uri never starts an HTML fetch.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(mLastBad7Html);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Stores the pending request and explains why access to system settings is needed. Accepting
     * opens the write-settings screen for this package with request code 50, which
     * onActivityResult checks. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.mPendingRequestType = requestType;
        this.mPendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.GalreNia"));
                    startActivityForResult(intent, 50);
                    return;
                }
                mPendingRequestType = -1;
                mPendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                mPendingRequestType = -1;
                mPendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track.
     * Nothing happens without the service or the playlist, and a service playlist that does not
     * match leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service playlist is equal to mPlaylist, the index is already right and
                // only the state is copied.
                if (!servicePlaylist.isEqualTo(mPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's index is trusted only while the new playlist holds the item the
                    // service is actually playing there. Otherwise the item is looked up in the new
                    // playlist, first as the same item and then by uri. For example, if the
                    // current track moved from index 3 to index 5 after a reload, the lookup finds
                    // 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(playlist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied so the list draws the service's playback state.
                playlist.playerState = mAudioService.getState();
            }
            // Also reached when the service has no playlist yet, which then simply receives the
            // new one.
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and short
     * duration (0), then given each new message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", 0);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    private static boolean isSeekBarVerbose() {
        return false;
    }

    /**
     * Colours the controls. -1 asks for a colour derived from the toolbar theme, namely the
     * contrast of that theme's colour; if the theme attribute does not resolve, the previous
     * mControlColor stays. Indicators get a blend of the toolbar colour and the control colour, or
     * the plain control colour when there is no theme.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                mControlColor = color;
            }
        } else {
            mControlColor = color;
        }
        mIndicatorColor = mControlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mIndicatorColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme), mControlColor);
        }
        // Each view is looked up and tinted only if present, because the controls layout may not
        // have been inflated.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(mControlColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(mControlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(mControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(mControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(mControlColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, an item
     * that is not a live stream and, for ringtones (type 1), telephony. The first failure shows a
     * long toast (1) and stops. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem item;
                if (mPlaylist.isValidIndex(trackIndex)) {
                    item = mPlaylist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 1)
                                .show();
                        return;
                    }
                    // Only ringtones are refused when hasTelephony is false; notification and
                    // alarm sounds still go through.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 1)
                .show();
    }

    private void setTotalTime(String text) {
        if (mTimeTotalText == null) {
            mTimeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotalText != null) {
            mTimeTotalText.setText(text);
        }
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Plays index through the service. The playlist index moves first, even if nothing ends up
     * playing. Playback needs an adapter item at index and a service, which then gets this
     * playlist from position 0 with auto-play off and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.mRecyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
            mAudioService.setAutoPlay(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view reference makes updateControls replace the status text with
            // the service's now-playing text.
            mTrackTitleText = null;
            // When the service is known but not bound, the play intent is also used to bind;
            // onServiceConnected then updates the controls.
            if (!mAudioServiceBound) {
                mBindingAudioService = true;
                bindService(intent, mAudioServiceConnection, 1);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (mTimeCurrentText == null) {
            mTimeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrentText != null) {
            mTimeCurrentText.setText(text);
        }
    }

    private static boolean isVerbose() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws IllegalArgumentException for
     * any other value, so request type 3 has to be turned into 4 before it reaches here.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * The text is stored even when no title view exists, so it can still be saved and restored.
     */
    private void setStatusText(String text) {
        mStatusText = text;
        if (mTrackTitleText == null) {
            mTrackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleText != null) {
            mTrackTitleText.setText(text);
        }
    }

    /**
     * Asks Audio628219_PlaylistManager to rebuild the playlist from the four track resource arrays
     * and save the result to the json file. A seed playlist with id, modes and owner class is
     * handed over through setLoadedPlaylist before the service starts. Progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628219.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628219_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio628219/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio628219_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628219_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628219_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628219_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628219_track_types);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628219_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows mPlaylist in the list, creating the adapter on the first call, then restores the saved
     * scroll position and handles any pending auto-play. Auto-play follows the rule in
     * onServiceConnected: play only when the service is stopped, or paused on another playlist.
     */
    private void updatePlaylistView() {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio628219));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        restoreListPosition();
        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean isCurrent = mPlaylist.matches(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !isCurrent) {
                    playTrack(mAutoPlayTrack);
                }
                // The track request is used up even when playback was not allowed;
                // mAutoPlayFirstTrack is dropped with it below.
                mAutoPlayTrack = -1;
            } else {
                // Without any auto-play request, the method ends here.
                if (!mAutoPlayFirstTrack) {
                    return;
                }
                boolean isCurrent = mPlaylist.matches(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            mAutoPlayFirstTrack = false;
        }
    }

    /**
     * Preferences holding the shuffle and repeat modes; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.GalreNia.AudioActivity", 0);
    }

    /**
     * Prefers the saved mode. The saved lookup falls back to OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only when the preferences object is null. A stored
     * name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row that saveListPosition stored, or to row 0. getPreferences keeps these
     * values for this activity alone.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example
     * with an empty list, so 0 is saved instead. The playlist's player state and current track are
     * stored alongside it.
     */
    private void saveListPosition() {
        if (mLayoutManager != null) {
            int firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gate for controls that act on the service: true only when both exist and the service's
     * playlist matches this one.
     */
    private boolean isServicePlaylistCurrent() {
        return mAudioService != null && mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Otherwise a phone type of 0 (PHONE_TYPE_NONE)
     * means no telephony, which hides the ringtone entry and refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (mBlinkTask != null) {
            mBlinkTask.start();
        }
    }

    /**
     * Compares with the "mounted" state that Environment reports for external storage that can be
     * read and written.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item as a progress view. If the menu is not built yet, the request is
     * remembered, and onCreateOptionsMenu calls back here.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
            pending = false;
        } else {
            pending = true;
        }
        mStartProgressWhenActionReady = pending;
    }

    /**
     * Collapses the progress view and drops any remembered request.
     */
    private void stopRefreshProgress() {
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. The seek bar is
     * looked up each time because onStop drops the reference. With no service, or with another
     * playlist in the service, everything resets to 0:00 and the no_track text.
     */
    private void updateControls() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService != null && isServicePlaylistCurrent()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The title switches to the service's text only when there is no title view
                    // reference, no stored text, or just the placeholder, so any other status text
                    // already shown stays.
                    if (mTrackTitleText == null || mStatusText == null
                            || mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mAudioService.getNowPlayingText());
                    }
                    int position = mAudioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        mSeekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = mAudioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (mAudioService.isPlaying()) {
                        // Starts the once-a-second loop in mUpdateSeekBarTask, which stops itself
                        // when playback ends.
                        mSeekBar.postDelayed(mUpdateSeekBarTask, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the thumb either way.
                        if (fromUser && mAudioService != null) {
                            if (isServicePlaylistCurrent()) {
                                mAudioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(mAudioService.isPlaying());
                return;
            }
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn to match the reset controls.
            RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands mPlaylist to the manager through the static setLoadedPlaylist and asks it to write the
     * json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628219.PlaylistManager.action.SAVE", null, this,
                Audio628219_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628219_playlist.json");
        Audio628219_PlaylistManager.setLoadedPlaylist(mPlaylist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing while the time view is unknown. After stopping, the time is set back to VISIBLE
     * because the last blink may have hidden it.
     */
    private void stopBlinking() {
        if (mBlinkTask != null && mTimeCurrentText != null) {
            mBlinkTask.stop();
            mTimeCurrentText.setVisibility(0);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's item id is the track position and its group id is
     * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected switches on. Nothing is added for an invalid position, and a null item
     * at a valid position gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered for a track the cache service can download.
            if (item != null && item.isDownloadable() && mCacheService != null) {
                mCacheService.addMenuEntries(menu, position, item.uri);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628219_activity_title);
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
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed, the pending
     * request runs through setSoundWithPermission, which may still ask for storage access;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (mPendingRequestType != -1 && mPendingTrackIndex != -1) {
                    setSoundWithPermission(mPendingRequestType, mPendingTrackIndex);
                }
            } else {
                mPendingRequestType = -1;
                mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop act through the service. Previous
     * and next go to the service only when it plays this playlist; otherwise they just move the
     * local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // without a playlist, with player type 0.
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    intent.putExtra("com.GalreNia.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                    return;
                }
                if (mPlaylist != null) {
                    // Without the service playing this list, previous and next only move the
                    // playlist's current index and redraw the list; nothing plays until play is
                    // pressed.
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                    return;
                }
                if (mPlaylist != null) {
                    mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Dispatches long-press actions by group id, with the track position as the item id. Item id
     * -1 and any group not listed below go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info stores the track and shows progress dialog 3; that dialog's onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            if (this.mPlaylist != null) {
                AudioItem trackItem = this.mPlaylist.getItem(itemId);
                if (trackItem != null) {
                    mTrackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound changes need write-settings access first and storage access second. Each step
            // stores the request so the callbacks can resume it.
            case 1:
                if (mRingtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (mNotificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (mAlarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (mShareTrackEnabled) {
                    Intent shareIntent = null;
                    if (this.mPlaylist != null) {
                        AudioItem trackItem = this.mPlaylist.getItem(itemId);
                        if (trackItem != null) {
                            String shareText = buildShareText(trackItem);
                            // An empty share text falls back to "listening to" with the app name.
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.mAppLabelResId))
                                    : shareText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Group 11 downloads a remote, non-live track and then plays it. A PendingIntent
                // for AudioService's play action, carrying the index, playlist id, manager prefix,
                // title and a load intent, goes to the cache service: directly when it is bound,
                // inside a DOWNLOAD intent otherwise. A null PendingIntent shows an error toast
                // instead.
                if (this.mPlaylist != null) {
                    AudioItem trackItem = this.mPlaylist.getItem(itemId);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // Otherwise the system could hand back an existing PendingIntent with the
                        // old extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.mPlaylist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628219_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.GalreNia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio628219_PlaylistManager.createLoadIntent(this,
                                "Audio628219_playlist.json");
                        // The manager's load intent travels inside the play intent as a
                        // PendingIntent of its own, with a separate request code.
                        playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (mCacheService != null) {
                                mCacheService.startDownload(trackItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                // Group 12 downloads a remote, non-live track without playing it, either through
                // the bound cache service or through a DOWNLOAD intent with AUTOPLAY false.
                if (this.mPlaylist != null) {
                    AudioItem trackItem = this.mPlaylist.getItem(itemId);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (mCacheService == null) {
                            Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            mCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download; it needs the bound cache service and does nothing
                // without it.
                if (this.mPlaylist != null && mCacheService != null) {
                    AudioItem trackItem = this.mPlaylist.getItem(itemId);
                    if (trackItem != null) {
                        mCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the track.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when the chosen track is the service's current
                // track in this playlist.
                if (mAudioService != null && this.mPlaylist != null
                        && this.mPlaylist.matches(mAudioService.getPlaylist())
                        && this.mPlaylist.isCurrentIndex(itemId)) {
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
                break;
            case 17:
                if (mAudioService != null && this.mPlaylist != null
                        && this.mPlaylist.matches(mAudioService.getPlaylist())
                        && this.mPlaylist.isCurrentIndex(itemId)) {
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                break;
            case 18:
                // Group 18 rewinds. The playing track seeks to 0, and the cache's stored progress
                // for the uri is set to 0, which is all that happens for other tracks. The list is
                // redrawn only when something changed.
                if (mAudioService != null && this.mPlaylist != null) {
                    boolean changed = false;
                    if (this.mPlaylist.matches(mAudioService.getPlaylist())
                            && this.mPlaylist.isCurrentIndex(itemId)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);
                        mAudioService.seekTo(0);
                        if (mCacheService != null) {
                            mCacheService.setProgress(this.mPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (mCacheService != null) {
                        mCacheService.setProgress(this.mPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached copy, either through the bound service or through a
                // DELETE intent.
                if (this.mPlaylist != null) {
                    AudioItem trackItem = this.mPlaylist.getItem(itemId);
                    if (trackItem != null) {
                        if (mCacheService == null) {
                            Intent deleteIntent = new Intent("com.GalreNia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.GalreNia.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            mCacheService.deleteCached(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls, the list and the restored state, then arranges the playlist. An
     * expandable playlist is loaded by the manager unless it is already loading; a fixed one is
     * built from resources at once. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628219_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(-1) keeps the inflated
        // view's own id, so the R.id lookups below find its buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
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
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (mAppLabelResId == -1) {
            mAppLabelResId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was running
        // at save time.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = restoringTrackInfo;
            mLastBad7Html = bundle.getString("LastBad7Html");
            mTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (mTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            mTrackInfoTitle = bundle.getString("TrackInfoTitle");
            mTrackInfoAlbum = bundle.getString("TrackInfoAlbum");
            mTrackInfoArtist = bundle.getString("TrackInfoArtist");
            mTrackInfoYear = bundle.getString("TrackInfoYear");
            mTrackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            mTrackInfoDescription = bundle.getString("TrackInfoDescription");
            mTrackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            mStatusText = bundle.getString("StatusText");
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = bundle.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The "AutoPlayTrack" extra picks a track to play once the playlist and service are
            // both ready; -1 means none.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        mAutoPlayFirstTrack = false;
        // While the manager is already loading, no second load is started here.
        if (!Audio628219_PlaylistManager.isLoading(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio628219_track_types,
                    R.array.Audio628219_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // The saved file is loaded with a one-day age limit, 86400000 ms = 24 × 60 × 60 ×
                // 1000, except while track info is being restored, when the limit is 0.
                loadPlaylist(!mShowingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist comes straight from the four resource arrays with the stored
                // modes, so the list shows without going through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio628219/playlist_5";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio628219_track_files,
                        R.array.Audio628219_track_titles,
                        R.array.Audio628219_track_descriptions,
                        R.array.Audio628219_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                mPlaylist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // A fresh start during a running load recomputes the expandable flags that a restored
            // bundle would otherwise supply.
            if (bundle == null) {
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio628219_track_types, R.array.Audio628219_track_files);
            }
            // An expansion still in progress shows the refresh progress again.
            if (Audio628219_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is the music stream, so the volume keys change playback volume on this screen.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            mRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyControlColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info, and 3 is the indeterminate progress
     * shown while info is fetched. Cancelling dialog 3 cancels the fetch and removes the dialog,
     * so it is rebuilt the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        mShowingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Only a running fetch is cancelled; with no task, the dialog simply
                            // closes.
                            if (mTrackInfoTask != null) {
                                mTrackInfoTask.cancel(true);
                                mTrackInfoTask = null;
                                mTrackInfoItem = null;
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

    /**
     * Inflates the options menu. When enabled, share is always shown as an action (2 is
     * SHOW_AS_ACTION_ALWAYS). Refresh is kept only when the refresh action is needed, and a
     * progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (mShareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Refresh saves the scroll position and expands the playlist again.
     * The repeat entries need a playlist and otherwise fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // The share text prefers the service: "listening to" with its now-playing text
                    // unless that is empty or the placeholder, followed by the uri of a remote
                    // current item. Without a service track it uses the playlist's current item,
                    // and with nothing at all it names the app.
                    String text = "";
                    if (mAudioService != null && mAudioService.hasTrack()) {
                        String nowPlaying = mAudioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                        text = buildShareText(mPlaylist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, mAppLabelResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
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
        // The scroll position is saved on every pause, so restoreListPosition can return to it.
        saveListPosition();
        mRetainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the sections from the
     * stored fields and hides each empty one. For dialog 3 it starts the fetch that ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown together when the value is
                // non-empty, and all three are set to GONE (8) otherwise.
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so that it runs after layout, once the text has its
                        // height.
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Managed dialogs are shown again after the activity is recreated, so a restored
            // mTrackInfoItem restarts the fetch here.
            AudioItem trackItem = this.mTrackInfoItem;
            if (trackItem != null) {
                // Live streams read station info from HTML unless the uri equals mLastBad7Html; in
                // that case empty info is shown at once.
                if (trackItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(trackItem.uri)) {
                        this.mTrackInfoItem = trackItem;
                        Audio628219TrackLoadListener listener = new Audio628219TrackLoadListener(this, trackItem);
                        HtmlTrackInfoTask shoutcastTask = new HtmlTrackInfoTask(listener);
                        mTrackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, LoadResult.empty());
                    return;
                }
                this.mTrackInfoItem = trackItem;
                Audio628219TrackInfoCallback listener = new Audio628219TrackInfoCallback(this, trackItem);
                // Assets are opened under the playlist folder: folder "music" and uri "a.mp3" give
                // "music/a.mp3". A null or empty folder uses the uri as it is.
                if (trackItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    mTrackInfoTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String audioFolder = mPlaylist.folder;
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mTrackInfoTask = null;
                        this.mTrackInfoItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Audio628219BlankTrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                // Any other track is read from its uri by StreamTrackInfoTask.
                StreamTrackInfoTask uriTask = new StreamTrackInfoTask(listener);
                mTrackInfoTask = uriTask;
                uriTask.execute(new String[]{trackItem.uri});
                return;
            }
            // Without a track, an error runnable is posted.
            if (mHandler != null) {
                mHandler.post(new Audio628219TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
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
     * Request codes are the request types from setSoundWithPermission, mapped to sound types 1, 2
     * and 4; a grant result of 0 is PERMISSION_GRANTED. A denial does nothing visible. The pending
     * values are cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.mPendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.mPendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.mPendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingRequestType = -1;
        this.mPendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable playlist, the manager's status is checked: EXPANDED runs
        // the expansion again, and SAVED reloads the file with the one-day limit.
        if (mPlaylistIsExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio628219_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and title state for onCreate. The scroll offset is read from the live view
     * only while dialog 2 shows; otherwise the key is left out, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }
        bundle.putString("LastBad7Html", mLastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", mTrackInfoTitle);
        bundle.putString("TrackInfoAlbum", mTrackInfoAlbum);
        bundle.putString("TrackInfoArtist", mTrackInfoArtist);
        bundle.putString("TrackInfoYear", mTrackInfoYear);
        bundle.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        bundle.putString("TrackInfoDescription", mTrackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        bundle.putString("StatusText", mStatusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only when not already
     * done, then redraws the controls. The audio bind uses a START intent with player type 0 and
     * flag 1 (BIND_AUTO_CREATE), so the service is created if it is not running.
     */
    @Override
    public void onStart() {
        super.onStart();
        mAudioSourceMode = PodcastPreferences.getPlayerType(this);
        if (!mAudioServiceBound && !mBindingAudioService) {
            mBindingAudioService = true;
            Intent intent = new Intent("com.GalreNia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            bindService(intent, mAudioServiceConnection, 1);
        }
        if (!mCacheServiceBound) {
            // The bind result is stored directly, so a failed bind leaves the flag false and
            // onStop does not unbind.
            mCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, 1);
        }
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
            filter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.GalreNia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts from inside this app
                // arrive; onStop unregisters the same instance.
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628219.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Releases what onStart set up. It saves an expandable playlist unless the manager is busy
     * saving or expanding, cancels the cache refresh, unbinds both services, unregisters the
     * receivers, and drops the view references that updateControls looks up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mPlaylistIsExpandable && !Audio628219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (mCacheRefreshTask != null) {
            mCacheRefreshTask.cancel(true);
            mCacheRefreshTask = null;
        }
        if (mAudioServiceBound || mBindingAudioService) {
            unbindService(mAudioServiceConnection);
            mAudioServiceBound = false;
            mBindingAudioService = false;
        }
        if (mCacheServiceBound) {
            unbindService(mCacheServiceConnection);
            mCacheServiceBound = false;
            mCacheService = null;
        }
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        mTrackTitleText = null;
        mSeekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // -1 means no background colour. The control colour is passed on as it is, and -1 there
        // makes applyControlColors derive one.
        if (backgroundColor != -1) {
            mControlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mControlsBackgroundColor);
            }
        }
        applyControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes and sync it to the service. NOT_LOADED starts an expansion, and an ERROR
     * broadcast with ERROR_EXPANDING status ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided against the old mPlaylist before it is replaced. The service takes the
                // new playlist only if it exists and holds either no playlist or a matching one; a
                // null service always gives false, so the setPlaylist call below never runs
                // without one.
                if (Audio628219.this.mAudioService == null
                        || Audio628219.this.mAudioService.getPlaylist() != null
                        && !Audio628219.this.mAudioService.getPlaylist().matches(Audio628219.this.mPlaylist)) {
                    updateService = false;
                }
                // The modes are read before mPlaylist changes, since their fallbacks may consult
                // the old playlist.
                Playlist.RepeatMode repeatMode = Audio628219.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628219.this.getShuffleMode();
                Playlist playlist = Audio628219_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio628219.this.mPlaylist = playlist;
                    Audio628219.this.mPlaylist.repeatMode = repeatMode;
                    Audio628219.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio628219.this.syncServicePlaylist(Audio628219.this.mPlaylist);
                    Audio628219.this.updatePlaylistView();
                    Audio628219.this.updateModeIndicators();
                    // A loaded playlist is saved back at once.
                    Audio628219.this.savePlaylist();
                    if (updateService) {
                        Audio628219.this.mAudioService.setPlaylist(Audio628219.this.mPlaylist);
                        Audio628219.this.mAudioService.startPosition = 0;
                    }
                    Audio628219.shouldRefreshControls();
                    Audio628219.this.updateControls();
                    Audio628219.isSeekBarVerbose();
                    if (Audio628219.this.mAudioService != null && Audio628219.this.isServicePlaylistCurrent()
                            && Audio628219.this.mAudioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio628219.this.startBlinking();
                    }
                    Audio628219.isVerbose();
                }
                return;
            }
            if ("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio628219.this.expandPlaylist();
                return;
            }
            if ("com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio628219.this.mAudioService == null
                        || Audio628219.this.mAudioService.getPlaylist() != null
                        && !Audio628219.this.mAudioService.getPlaylist().matches(Audio628219.this.mPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio628219.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628219.this.getShuffleMode();
                Playlist playlist = Audio628219_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio628219.this.mPlaylist = playlist;
                    Audio628219.this.mPlaylist.repeatMode = repeatMode;
                    Audio628219.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio628219.this.syncServicePlaylist(Audio628219.this.mPlaylist);
                    Audio628219.this.updatePlaylistView();
                    Audio628219.this.updateModeIndicators();
                    if (updateService) {
                        Audio628219.this.mAudioService.setPlaylist(Audio628219.this.mPlaylist);
                        Audio628219.this.mAudioService.startPosition = 0;
                    }
                    Audio628219.isVerbose();
                }
                // Progress stops even when the manager returned no playlist.
                Audio628219.this.stopRefreshProgress();
                return;
            }
            // Only the ERROR broadcast enters this body; PLAYLIST_SAVED needs no action.
            if (!"com.GalreNia.Audio628219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.GalreNia.Audio628219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio628219.this.stopRefreshProgress();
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
            Audio628219.isVerbose();
        }
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored while the service
     * plays another playlist, so playback of a different list never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio628219.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the position.
                    case Preparing:
                        if (Audio628219.this.mAudioService != null) {
                            Audio628219.this.setStatusText(Audio628219.this.mAudioService.getNowPlayingText());
                        }
                        Audio628219.this.updatePlayPauseButtons(true);
                        Audio628219.this.stopBlinking();
                        if (Audio628219.this.mSeekBar != null) {
                            Audio628219.this.mSeekBar.setProgress(0);
                        }
                        Audio628219.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and blanks a real title while keeping the no_track
                    // placeholder.
                    case Stopped:
                        Audio628219.this.resetSeekBar();
                        Audio628219.this.updatePlayPauseButtons(false);
                        Audio628219.this.stopBlinking();
                        if (Audio628219.this.mStatusText != null
                                && !Audio628219.this.mStatusText.equals(Audio628219.this.getString(R.string.no_track))) {
                            Audio628219.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Audio628219.shouldRefreshControls();
                        Audio628219.this.updateControls();
                        Audio628219.this.updatePlayPauseButtons(true);
                        Audio628219.this.stopBlinking();
                        break;
                    case Paused:
                        Audio628219.this.updatePlayPauseButtons(false);
                        Audio628219.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, whatever the new state is.
                RecyclerView.Adapter adapter = Audio628219.this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio628219.this.mSeekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    Audio628219.this.mSeekBar.setProgress(position);
                    Audio628219.this.setCurrentTime(Audio628219.formatTime(position));
                    return;
                }
                Audio628219.isSeekBarVerbose();
                return;
            }
            if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio628219.shouldUpdateNowPlaying();
                String nowPlaying = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. A real text arriving while the service is
                // stopped and a real title is shown becomes blank instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio628219.this.mAudioService != null
                            && Audio628219.this.mAudioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio628219.this.mStatusText != null
                            && !Audio628219.this.mStatusText.equals(Audio628219.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio628219.this.getString(R.string.no_track);
                }
                Audio628219.this.setStatusText(nowPlaying);
                return;
            }
            // Only ERROR enters this body; TRACK_CHANGED is received but changes nothing.
            if (!"com.GalreNia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.GalreNia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio628219.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by the cache connection callback before execute. The background thread reads the
         * activity's playlist and services through it.
         */
        Audio628219 activity;

        /**
         * Walks the playlist once on a background thread and returns whether any cache entry
         * changed. Entries marked available lose that mark when the cache policy disallows caching
         * or their file is gone, and DOWNLOADED entries either regain it or fall back to NONE. The
         * loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            AudioCacheService cache = activity.mCacheService;
            AudioService player = activity.mAudioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                boolean storageAvailable = NetworkPolicy.isCacheAllowed();
                boolean networkAvailable = NetworkPolicy.isDownloadAllowed();
                // With a player, play states are reconciled as well: only the player's current
                // item in this playlist may end up PLAYING, STREAMING or PAUSED.
                if (player != null) {
                    boolean isCurrentPlaylist = activity.mPlaylist.matches(player.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is used as the
                    // current item, so no track of this list compares as current.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.mPlaylist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(trackItem, currentItem);
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.available) {
                                    if (!(storageAvailable && activity.isCachedFile(cache, cacheItem.fileName))) {
                                        cache.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFile(cache, cacheItem.fileName)) {
                                        cache.setAvailable(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED download is started again once the network policy
                                // allows it, for remote, non-live tracks only.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        cache.download(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the player's state; a player that is neither
                            // playing nor paused leaves it unchanged through the continue.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only file availability is checked.
                    int size = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.mPlaylist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && activity.isCachedFile(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFile(cache, cacheItem.fileName)) {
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
            } else if (activity.mPlaylist != null) {
                AudioCacheService cacheService = activity.mCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread. The list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
