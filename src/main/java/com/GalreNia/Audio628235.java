/*
 * Shows a track list in a RecyclerView and mirrors the bound AudioService's state in a seek bar,
 * time labels and play, pause, shuffle and repeat controls, sending commands to it as intents.
 * onStart binds the player and cache services and registers three local-broadcast receivers;
 * onStop saves an expandable playlist and undoes each of these. The playlist is built from
 * resource arrays in onCreate or handed over by the playlist manager through a static slot read on
 * its LOADED and EXPANDED broadcasts. Ringtone requests wait in pendingType and pendingTrackIndex
 * across permission prompts, and track info flows from a progress dialog through a background task
 * into an info dialog.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on rows arrive in onItemClick and
 * onCreateItemContextMenu with the row's playlist index.
 */
public class Audio628235 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Group ids for context-menu entries. onContextItemSelected switches on the group id and takes
     * the track index from the item id, so every id in that switch, group or action, must stay
     * distinct from the others.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONES = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUNDS = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUNDS = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * Playback action ids matched in the same switch as the group ids; none of the menu.add calls
     * in this class use them, leaving cacheService.addMenuEntries as the only other source of
     * entries here.
     */
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESUME_FROM_HERE = 18;

    /**
     * Group for the track info entry, which is added only when the playlist returns a non-null
     * item for the row.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Cache action ids, likewise matched by group id and likewise absent from this class's own
     * menu.add calls.
     */
    private static final int CONTEXT_MENU_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;
    
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills
     * it on every show, until removeDialog discards the progress dialog after a fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings; its result
     * comes back in onActivityResult, apart from the storage-permission codes 1 to 3 that go to
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;


    /**
     * Starting tint for both control colors; it stays in place when applyThemeColors gets -1 and
     * the toolbar has no custom theme.
     */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;
    /**
     * Tint for play, pause, prev, next and the time and title labels, and for the shuffle and
     * repeat icons while their mode is on.
     */
    private int primaryColor = DEFAULT_COLOR;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; equals primaryColor unless
     * the toolbar theme supplies a color to blend with.
     */
    private int secondaryColor = DEFAULT_COLOR;

    /**
     * Background of the music controls, set only when the toolbar swatch delivers a defined color.
     */
    private int toolbarColor;

    private static boolean firstRun = true;
    
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Receivers are non-null exactly while registered: onStart registers one only when its field
     * is null and onStop unregisters and nulls it, so repeated starts never register a second
     * copy.
     */
    private AudioServiceReceiver playerReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging = false;

    /**
     * The list on screen. Null until built in onCreate or delivered by the playlist manager;
     * onServiceConnected may replace it with the service's own equivalent instance so both share
     * the current index and state.
     */
    private Playlist playlist;
    /**
     * Request to play track 0 once both the playlist and the player service are present; cleared
     * by whichever of onServiceConnected and refreshPlaylistView acts on it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 meaning none. It is
     * consumed once, by onServiceConnected or refreshPlaylistView, and reset to -1 even when the
     * service's state means the track is not started.
     */
    private int autoPlayIndex = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still hold the last service.
     */
    private AudioService playerService;

    
    /**
     * Set from the binder on connect and cleared in onStop; the context-menu download, cache-play
     * and delete actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value, so it turns true as soon as the bind was accepted, before
     * the connection arrives.
     */
    private boolean cacheBound;
    private AudioCacheApi serviceTracker;

    
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound turns true in onServiceConnected; bindPending marks a bind that has been
     * requested. onStop unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    
    /**
     * View references fetched lazily with findViewById. onStop nulls seekBar and trackTitleView,
     * and playTrack nulls trackTitleView, so they are looked up again on the next update.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Gate both whether the matching context-menu entry is added and whether its selection is
     * acted on in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareOption = true;

    /**
     * Refresh action found in onCreateOptionsMenu while needsRefresh is set, otherwise null;
     * starting and stopping the refresh animation act on it only when present.
     */
    private MenuItem refreshMenuItem;


    /**
     * Created and started on each cache-service connection and cancelled in onStop.
     */
    private PlaylistSyncTask playlistSyncTask;

    /**
     * Texts shown by the track info dialog; showTrackInfo fills them, onPrepareDialog reads them,
     * and onSaveInstanceState keeps them so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String albumText;
    String artistText;
    String yearText;
    String shoutcastText;
    String descriptionText;
    /**
     * Item whose track info is being fetched. Set before showDialog(DIALOG_GET_TRACK_INFO) so
     * onPrepareDialog can start the task, and kept across recreation under the "GettingTrackInfo"
     * key.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri in hasHtmlChanged and carried across recreation; declared
     * volatile so a write on one thread is seen by reads on others.
     */
    volatile String lastHtml;
    /**
     * Display rotation captured in onCreate, left at -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * True while the info dialog should be showing; cleared by its OK button or a cancel, and
     * saved so a recreated activity knows whether to refill it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved while it shows and reapplied after layout in
     * onPrepareDialog; reset to 0 for each newly fetched track.
     */
    int scrollY;
    /**
     * App-name string id used in share text, fetched once in onCreate while still -1.
     */
    int labelResId = -1;
    /**
     * Content view inflated for the info dialog in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    private String statusText; // The song title + artist;
    /**
     * Holds this class's own codes, 1 ringtone, 2 notification sound, 3 alarm, not RingtoneManager
     * constants. The same code also serves as the storage-permission request code. Every path that
     * ends the request must reset both this field and pendingTrackIndex to -1.
     */
    private int pendingType = -1; // >= 0 represents a pending request for setting ringtone
    private int pendingTrackIndex = -1; // >= 0 represents a pending request for setting ringtone
    private boolean playlistExpandable; // True if this is a playlist which can be expanded
    private Toast toast = null;
    /**
     * startRefreshAnimation sets this true only when refreshMenuItem is still null, deferring the
     * animation; onCreateOptionsMenu starts it once the item exists, and the value survives
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshing; // True while the spinning refresh icon is showing
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is true.
     */
    private boolean needsRefresh; // True if a refresh action is needed


    /**
     * Created with no Looper argument during construction, so it posts to the main thread; track
     * info results go through it so dialogs change on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * Lowercases the fixed type name, yielding "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628235_activity_title);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reads the parent screens' class names from the activity_000_classes array resource.
     */
    @Override
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primaryColor of -1 means the swatch has no color, and then the controls keep their
     * background. The swatch's secondaryColor becomes the control tint through applyThemeColors,
     * which falls back to the toolbar theme when that too is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * The empty body takes the place of the superclass hook, so nothing runs when the user leaves
     * the screen this way.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The grant is judged by canWriteSettings, not by resultCode. When granted, the stored request
     * goes on to the storage-permission step in setRingtoneWithPermission, which stores the same
     * pair again; when refused, the request is dropped. Every request code is passed on to super
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // If the user just returned from the settings activity, handle it
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // WRITE_SETTINGS permission has been granted
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                // If WRITE_SETTINGS permission has not been granted, clear the pending request
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the internal ringtone codes, mapped here to the RingtoneManager
     * types. startSetRingtone reads pendingTrackIndex before the pending request is cleared below.
     * The clear runs on grant, on denial and for any other request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only for this list: if the service is playing a different playlist,
        // isCurrentPlaylistPlaying is false, so a true argument still leaves play visible and
        // pause hidden.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the controls from the service. With a service holding this playlist it enables the
     * seek bar, sets range and position, fills both time labels and, while playing, schedules
     * progressUpdater; otherwise it disables and zeroes everything, shows the no-track title and
     * redraws the list.
     */
    private void updatePlaybackUi() {

        // Looked up again on each call rather than reused, since onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The service's text replaces the title only when none is set or the no-track
                    // text is showing, so a title from a NOW_PLAYING_TEXT broadcast or an error
                    // message is not overwritten here.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    String timeStr;
                    int secPosition = playerService.getCurrentPosition();
                    // -1 stands for an unknown position; the bar and label then show zero.
                    if (secPosition != -1) {
                        seekBar.setProgress(secPosition);
                        timeStr = TimeFormatter.format(secPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int secDuration = playerService.getDuration();
                    if (secDuration != -1) {
                        timeStr = TimeFormatter.format(secDuration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);

                    if (playerService.isPlaying()) {
                        // Each call while playing posts another progressUpdater, which reposts
                        // itself every 1000 ms until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act: a seek is sent to the service only when it holds this
                // playlist, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (playerService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    playerService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // So the current track and status text can be hidden
                }
            }
        }

    }

    /**
     * The blinker may have left the label hidden mid-cycle, so it is forced visible when blinking
     * stops. Nothing happens if the label was never looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted on the seek bar, so it runs on the main thread. It reposts itself every 1000 ms while
     * the service reports playing and ends the chain on the first run after playback stops, or at
     * once when the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            
            if (playerService == null)
                return;

            if (seekBar != null) {
                String timeStr;
                int secPosition = playerService.getCurrentPosition();
                if (secPosition != -1) {
                    seekBar.setProgress(secPosition);
                    timeStr = TimeFormatter.format(secPosition);
                } else {
                    seekBar.setProgress(secPosition);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);

                if (playerService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the no-track
     * checks still see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Apply the given color to the music controls.
     *
     */
    private void applyThemeColors(int primaryColor) {
        // With -1, the contrast color of the toolbar theme becomes the primary tint when a custom
        // theme exists; otherwise the previous primaryColor, DEFAULT_COLOR on first use, is kept.
        if (primaryColor == -1) {
            // Color undefined.  Does the toolbar use a custom theme?
            int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                this.primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, colorTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary tint starts equal to the primary one and, with a custom toolbar theme,
        // becomes a blend of that theme's color and the primary tint.
        this.secondaryColor = this.primaryColor;
        // Does the toolbar use a custom theme?
        int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            this.secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, colorTheme), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary tint; updateShuffleIcon and updateRepeatIcon
        // recolor them once the modes are known.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * ringtoneType here is the class's own code 1 to 3. With storage permission already granted it
     * starts at once and clears the request; otherwise the request stays pending and the code
     * doubles as the permission request code, so onRequestPermissionsResult maps it to a
     * RingtoneManager type.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Maps the internal codes to RingtoneManager types; a code outside 1 to 3 starts
            // nothing and the request is still cleared.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        } else {
            // Show rationale and request permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android asks for a rationale first, the permission is requested only after
                // the user accepts the dialog; the negative button drops the request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingType as the request code, the same value
                                // the direct request below passes as ringtoneType.
                                ActivityCompat.requestPermissions(Audio628235.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    /**
     * Callers supply listeners in which every path other than the positive button clears
     * pendingType and pendingTrackIndex.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by which; back or touch-outside
        // dismissal goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Below API 23 there is no runtime write-settings check, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Counts a missing TelephonyManager as having telephony; only PHONE_TYPE_NONE rules it out.
     * Used to hide the ringtone entry and to refuse the ringtone type, while notification and
     * alarm sounds are still allowed.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * startSetRingtone refuses to go on unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view starts the animation; with no item yet, the flag
     * records the wish so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Start the animation
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Also clears any deferred start, so a later onCreateOptionsMenu will not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // End the animation
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /**
     * ringtoneType is a RingtoneManager constant at this point, already mapped from the internal
     * code. Checks run in order: storage mounted, playlist present, index valid, item not a live
     * stream, telephony for the ringtone type; each failure shows a toast and stops. On success
     * the item, its playlist folder and the type go to SetRingtoneService.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An invalid index leaves audioItem null and ends in the could-not-get-item toast below.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Check for telephony.  Some devices (for example tablets and car tablets) may not support a ringtone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }


        // Create a service intent, put the extras into it, and start the service
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Each run flips the current-time label between visible and hidden while the blinker runs; it
     * is started when playback is paused and stopped by stopTimeBlink.
     */
    private boolean blinkState = false;
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
     * for anything else. The internal alarm code 3 is not RingtoneManager.TYPE_ALARM, whose value
     * is 4, so callers must pass the mapped type.
     */
    private String getTypeName(int ringtoneType) {
        String ringtoneTypeName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /* From the PlaylistAdapter.ItemClickListener interface */
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as an adapter position of -1, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /* From the PlaylistAdapter.ContextMenuListener interface */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry uses the row's playlist index as its item id, which onContextItemSelected
        // reads back. Nothing is added for an invalid index or a missing playlist, so the menu
        // then stays empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony; notification and alarm
            // entries do not depend on it.
            if (allowRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONES, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUNDS, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUNDS, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered for a track the cache service can download.
            if (audioItem != null && audioItem.isDownloadable() && cacheService != null) {
                cacheService.addMenuEntries(menu, index, audioItem.uri);
            }
        }
    }

    /**
     * The item id carries the track index chosen in the context menu and the group id selects the
     * action. An id of -1 or an unknown group is left to the superclass; every handled group
     * returns true, even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId()) {
            // Write-settings access is needed first: with it the request goes straight to the
            // storage-permission step, without it the settings screen is offered and
            // onActivityResult continues the request.
            case CONTEXT_MENU_GROUP_RINGTONES:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUNDS:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUNDS:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Shares a text line about the chosen track; buildNowPlayingText wraps it in the
            // listening_to format, with the app name as fallback text.
            case CONTEXT_MENU_GROUP_SHARE:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareStr = buildNowPlayingText(audioItem);
                            if (shareStr.length() == 0) {
                                shareStr = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, labelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareStr);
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
            // pendingItem must be set before showDialog, because onPrepareDialog for
            // DIALOG_GET_TRACK_INFO reads it to start the fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Downloads the track and asks for playback afterwards. The play request is a
            // PendingIntent for AudioService with the index, playlist id and manager prefix, plus
            // a nested PendingIntent wrapping the manager's load intent for the playlist file.
            // Each PendingIntent gets a fresh IdGenerator request code, because Android treats
            // PendingIntents that differ only in extras as the same one.
            case CONTEXT_MENU_CACHE_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent playLocal = null;

                        // Create a pending intent to start the audio service
                        int requestCode = IdGenerator.next();
                        Playlist tempPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        playLocal = new Intent("com.GalreNia.audio.action.PLAY", null,
                                this, AudioService.class);
                        playLocal.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
                        playLocal.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                        if (tempPlaylist != null) {
                            playLocal.putExtra("com.GalreNia.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        playLocal.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628235_PlaylistManager.getPrefsPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playLocal.putExtra("com.GalreNia.extra.TITLE", trackTitle);
                        }
                        Intent saveIntent = Audio628235_PlaylistManager.createLoadIntent(this, "Audio628235_playlist.json");
                        PendingIntent saveTempResult;
                        saveTempResult = PendingIntent.getService(this, IdGenerator.next(), saveIntent, 0);
                        playLocal.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", saveTempResult);

                        PendingIntent intent = PendingIntent.getService(this,
                                requestCode, playLocal, 0);
                        // With the cache service bound the request goes through its API; otherwise
                        // the same download is started as an intent with AUTOPLAY set and the play
                        // PendingIntent attached.
                        if (intent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, intent);
                            } else {
                                Intent cacheDownload = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheDownload.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                cacheDownload.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                cacheDownload.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheDownload);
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
                break;
            }
            // Same guards as cache play, but a plain download with AUTOPLAY false and no play
            // request.
            case CONTEXT_MENU_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheDownload = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheDownload.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                            cacheDownload.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                            startService(cacheDownload);
                        }
                    }
                }
                break;
            }
            // Needs the bound cache service; unlike download and delete there is no intent
            // fallback.
            case CONTEXT_MENU_CACHE_CANCEL: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both case values start playback of the chosen index, as a row tap does.
            case CONTEXT_MENU_PLAY:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Acts only when the chosen row is the current track of the playlist the service
            // holds; rows of other playlists or other tracks are ignored.
            case CONTEXT_MENU_PAUSE: {
                if (playerService != null) {
                    boolean contextTrackIsPaused = false;
                    if (playlist != null) {
                        contextTrackIsPaused = playlist.matches(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                    }
                    if (contextTrackIsPaused) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(playerService.getPauseAction(),
                                null, this, playerService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (playerService != null) {
                    boolean contextTrackIsStopped = false;
                    if (playlist != null) {
                        contextTrackIsStopped = playlist.matches(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                    }
                    if (contextTrackIsStopped) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(playerService.getStopAction(),
                                null, this, playerService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Resets the saved playback position of the row to 0. For the service's current track
            // it also seeks the player to 0; for any other row it works only through the cache
            // service. The list is redrawn only when something was reset, so rows show the cleared
            // progress.
            case CONTEXT_MENU_RESUME_FROM_HERE: {
                if (playerService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the service API, or with a DELETE intent when the
            // cache service is not bound.
            case CONTEXT_MENU_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheDelete = new Intent("com.GalreNia.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheDelete.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                            startService(cacheDelete);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the request, then offers the system write-settings screen. OK opens it for the fixed
     * package URI and the answer returns to onActivityResult; any other button or a cancel drops
     * the request.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = null;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.GalreNia"));
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                        // The result will be sent to onActivityResult
                        break;
                    default:
                        pendingType = -1; // Clear the pending request (to set ringtone)
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Private file holding REPEAT_MODE and PLAYLIST_MODE, reachable by name from any activity,
     * unlike the per-activity getPreferences file used for the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; because loadSavedRepeatMode substitutes OFF when nothing is
     * stored, the playlist and service values are consulted only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL;
     * the saved value defaults to SEQUENTIAL, so the later sources matter only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name, so
     * only names written by setRepeatMode belong under REPEAT_MODE.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return repeatMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name,
     * so only names written by setShuffleMode belong under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the player state and current track index; commit writes synchronously before returning.
     */
    private void saveListState() {
        if (layoutManager == null) { return; }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            int position = playlist.getCurrentIndex();
            editor.putInt("currentTrack", position);
        }
        editor.commit();
    }

    /**
     * Sets up the controls and list, restores dialog and status state from savedInstanceState, and
     * chooses where the playlist comes from: a load request to the playlist manager for an
     * expandable list, or a list built directly from resource arrays. The playlist may therefore
     * be null when onCreate returns and arrive later in PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628235_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) as inflated id, the inflated root keeps the id from its own
            // layout instead of taking the stub's.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to this activity's onClick only when the inflated layout provides
        // it.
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

        // Item changes cannot alter the RecyclerView's own size, which lets it skip measuring
        // itself again when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1) {
            labelResId = AppInfo.getAppNameId(this);
        }

        boolean isGettingTrackInfo = false;

        // Restores dialog text, status title and refresh flags saved by onSaveInstanceState; a
        // saved pendingItem means a fetch was under way, which changes the load age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            albumText = savedInstanceState.getString("TrackInfoAlbum");
            artistText = savedInstanceState.getString("TrackInfoArtist");
            yearText = savedInstanceState.getString("TrackInfoYear");
            shoutcastText = savedInstanceState.getString("TrackInfoShoutcast");
            descriptionText = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Applying the saved title now shows it before the service connects and
            // updatePlaybackUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();

        if (startingIntent != null) {
            // -1 when the extra is absent; the index is acted on once the service and playlist are
            // both present.
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);

            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the playlist manager is loading, no new request is sent; the refresh animation
        // shows if it is expanding, and its broadcast later supplies the playlist.
        if (!Audio628235_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628235_track_types,
                    R.array.Audio628235_track_files);
            if (playlistExpandable) {
                needsRefresh = true;  // Add the refresh button to the options menu
                // Load the saved playlist; while track info is showing or being fetched accept any age,
                // otherwise only one saved within the last day
                long maxAgeMillisecs = (showingTrackInfo || isGettingTrackInfo) ? 0L : 24*3600*1000L;
                // 24*3600*1000L works out to 86,400,000 ms, the same age onRestart passes to
                // loadPlaylist.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A fixed list is built here synchronously with the saved shuffle and repeat modes
                // and the same id string expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628235/playlist_17";
                expander = expander.fromResources(this,
                        R.array.Audio628235_track_files,
                        R.array.Audio628235_track_titles,
                        R.array.Audio628235_track_descriptions,
                        R.array.Audio628235_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes whether the
            // list is expandable, and then also asks for the refresh action.
            if (savedInstanceState == null) {
                playlistExpandable = needsRefresh = Playlist.isExpandable(this,
                        R.array.Audio628235_track_types, R.array.Audio628235_track_files);
            }

            if (Audio628235_PlaylistManager.isExpanding(this)) {
                // The playlist manager is still expanding the playlist
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adMobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adMobLayout);
        

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's contrast color; onToolbarSwatchReady may
        // recolor them later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // bindPending keeps a second onStart from binding again before the connection arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.GalreNia.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The result records whether the bind was accepted; onStop unbinds only then.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts on state, now-playing text, position, track and errors;
        // AudioServiceReceiver ignores them unless the service holds this playlist.
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
            filter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.GalreNia.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628235.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register the PlaylistManagerReceiver
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before any service connection of this start, so the controls show the state known
        // so far; onServiceConnected updates them again.
        updatePlaybackUi();
    }

    /**
     * After the activity returns from the background, an expandable list catches up with the
     * playlist manager: an EXPANDED status triggers a new expansion and a SAVED status reloads the
     * saved file if at most 86,400,000 ms old, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio628235_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the screen leaves the foreground.
        saveListState();
        this.configChanging = false;
    }

    /**
     * Tears down in a set order: the playlist is saved first, then the sync task is cancelled
     * before the cache service is unbound so its loop stops at its next isCancelled check, then
     * both bindings and all three receivers are released and the cached views dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Write out the current playlist unless the playlist manager is busy
        if (playlistExpandable && !Audio628235_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }


        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister the PlaylistManagerReceiver
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next updatePlaybackUi or setTrackTitle looks them up afresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata task before teardown and drops the pending item and the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }


    private ServiceConnection playerConnection = new ServiceConnection() {
        // Only the bound flag is cleared; playerService keeps its last reference.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        // The service is read from the binder's serviceRef and may be null, hence the checks
        // below. If the service holds an equivalent non-empty playlist, that instance is adopted
        // so its current index and state show in the list. If the service holds no tracks, it is
        // given this playlist. A different non-empty playlist in the service is left alone. Then
        // an explicit auto-play index is played, or track 0 if auto-play is pending. The index
        // plays only while the service is stopped, or paused on another playlist.
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioService svc = (AudioService) binder.serviceRef.get();
            playerService = svc;

            serviceBound = true;
            
            updatePlaybackUi();

            if (playerService != null) {
                if (isCurrentPlaylistPlaying()) {
                    // A paused service playing this list makes the time label blink, matching the
                    // Paused broadcast handling.
                    if (playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

                if (playlist != null && playerService != null) {
                    Playlist playerPlaylist = playerService.getPlaylist();
                    if (playerPlaylist != null && playerPlaylist.size() != 0) {
                        // See if the service playlist is the same
                        if (playlist.matches(playerPlaylist)) {
                            playlist = playerPlaylist;
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playerPlaylist);
                            }
                        }
                    } else {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                    }

                    if (autoPlayIndex >= 0) {
                        if (playerService.isStopped() || (playerService.isPaused() && !playlist.matches(playerService.getPlaylist()))) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons are refreshed on every connection from the saved or derived modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceTracker = null;
        }

        // Points the cache service at its data file, calls mergeAndDelete with this activity's own
        // cache file name, then starts a PlaylistSyncTask to reconcile cache states with the
        // playlist.
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService svc = (AudioCacheService) binder.serviceRef.get();
            cacheService = svc;

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628235_cache.dat");
            playlistSyncTask = new PlaylistSyncTask();
            playlistSyncTask.activity = Audio628235.this;
            playlistSyncTask.execute();
        }
    };
    

    /**
     * The scroll offset is taken from the live dialog only while it is showing; otherwise the key
     * is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", albumText);
        outState.putString("TrackInfoArtist", artistText);
        outState.putString("TrackInfoYear", yearText);
        outState.putString("TrackInfoShoutcast", shoutcastText);
        outState.putString("TrackInfoDescription", descriptionText);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);

        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Marks the radio items that match the current modes each time the menu opens; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                }

                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options, pins or removes the share action, and keeps the refresh item only
     * while needsRefresh is set; an animation deferred by startRefreshAnimation is started now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled stays false for the shuffle items, and for repeat items without a playlist, so those
     * also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved before the expansion replaces the list, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    Intent serviceIntent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            // Only shows the no-current-track message; no scrolling happens.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Prefers the service's now-playing text plus a remote uri, then the list's current
            // item, then the app name. Example: service text "Song A" on a remote item with uri u
            // gives listening_to("Song A") followed by a space and u.
            case R.id.share: {
                String shareStr = "";
                if (playerService != null && playerService.hasTrack()) {
                    String trackName = playerService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0) {
                        if (!trackName.equals(getString(R.string.no_track))) {
                            shareStr = getString(R.string.listening_to, trackName);
                        }
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareStr.length() > 0) {
                            shareStr += " ";
                        }
                        shareStr += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareStr = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareStr.length() == 0) {
                    shareStr = getString(R.string.listening_to,
                            AppInfo.getAppName(this, labelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareStr);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Formats title and details for sharing. Title "Song", empty album, artist "Band", year "1999"
     * gives "Song (Band, 1999)"; a remote item then appends a space and its uri. Without a title
     * the uri alone is used. The result is always wrapped in listening_to, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingStr = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundYear = year != null && year.length() > 0;

                nowPlayingStr = trackTitle;
                if (foundAlbum || foundArtist || foundYear) {
                    nowPlayingStr = trackTitle + " (";
                    if (foundAlbum) {
                        nowPlayingStr += album;
                        if (foundArtist) {
                            nowPlayingStr += ", " + artist;
                        }
                        if (foundYear) {
                            nowPlayingStr += ", " + year;
                        }
                    } else if (foundArtist) {
                        nowPlayingStr += artist;
                        if (foundYear) {
                            nowPlayingStr += ", " + year;
                        }
                    } else if (foundYear) {
                        nowPlayingStr += year;
                    }
                    nowPlayingStr += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingStr.length() > 0) {
                        nowPlayingStr += " ";
                    }
                    nowPlayingStr += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingStr = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingStr);
    }

    /**
     * Shuffle on tints the icon with primaryColor; any other mode resets the drawable and uses
     * secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int iconId = R.drawable.ic_shuffle_black_24dp;
        int colorId = secondaryColor;

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    colorId = primaryColor;
                    break;
                }
                default: {
                    Resources resources = getResources();
                    Drawable drawable = resources.getDrawable(iconId);
                    shuffleButton.setImageDrawable(drawable);
                    break;
                }
            }

            shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, shuffling them, then
     * saves the mode and optionally toasts. The service's list is reshuffled only when
     * hasSameOrder reports that its order differs from the shown list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if (playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean setOrder = true;
                if (playlist != null) {
                    setOrder = !playerPlaylist.hasSameOrder(playlist);
                }
                if (setOrder) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
     * primaryColor; OFF shows the plain icon in secondaryColor. The final SRC_IN filter sets the
     * tint in every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int colorId = secondaryColor;

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            Resources resources = getResources();
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatIndicatorView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicatorView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;
                }
                default: {
                    repeatIndicatorView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
            }

            repeatIndicatorView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the shown playlist, the icon and the saved preference in that order,
     * then toasts when a message is given; the menu and button paths both come here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Builds each dialog on first use; the activity reuses it for later showDialog calls until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog so the
                // next request builds a fresh one; with no task running the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            // The content view is kept in trackInfoView so onPrepareDialog can fill it; closing
            // the dialog either way clears showingTrackInfo so it is not reshown after recreation.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        
        return dialog;
    }

    /**
     * Runs before every showDialog. The info dialog is filled from the saved texts only while
     * showingTrackInfo is set; each section's heading, line and text are shown together when its
     * text is non-empty and hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleTextStr = trackInfoTitle;
                        // An empty or missing title shows the no-title text.
                        if (titleTextStr == null || titleTextStr.length() <= 0) {
                            titleTextStr = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleTextStr);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (artistText != null && artistText.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(artistText);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (albumText != null && albumText.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(albumText);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (yearText != null && yearText.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(yearText);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcastText != null && shoutcastText.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(shoutcastText);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (descriptionText != null && descriptionText.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(descriptionText);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out; scrolling earlier would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            // Live streams are fetched only when the uri differs from lastHtml; otherwise empty
            // metadata is shown at once. A cancelled task reports nothing.
            case DIALOG_GET_TRACK_INFO: {
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        if (hasHtmlChanged(audioItem.uri)) {
                            pendingItem = audioItem;
                            HtmlTrackInfoTask.TrackLoadListener listener = new Audio628235TrackLoadCallback(this, audioItem);
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoCallback listener = new TrackInfoDialogCallback(this, audioItem);
                        // Assets are read through a file descriptor; a non-empty playlist folder
                        // prefixes the path, so uri "a.mp3" in folder "music" opens "music/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                String filename = audioItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filename = playlistFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd =
                                    getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // On a missing asset the info dialog still opens with the item's title
                                // and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Non-asset items that are not live streams are read from their uri by
                            // a stream task.
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (mainHandler != null) {
                    // With no pending item, an error runnable is posted instead of a fetch.
                    mainHandler.post(new ShowTrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Called when a fetch finishes or fails; the task and pending item are cleared at once, and
     * the dialog work is posted to mainHandler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String titleTextStr;
                    String shoutcastTextStr;
                    // A missing or empty result shows only the item's title. Otherwise the song
                    // title follows after a blank line, and the stream text lists online status
                    // (status non-zero), current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    if (result == null || result == LoadResult.empty()) {
                        titleTextStr = audioItem.title;
                        shoutcastTextStr = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        titleTextStr = audioItem.title;
                        if (result.getSongTitle().length() > 0) {
                            titleTextStr = titleTextStr + eol + eol + result.getSongTitle();
                        }

                        int resId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusStr = getString(resId);
                        shoutcastTextStr = statusStr + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoTitle = titleTextStr;
                    shoutcastText = shoutcastTextStr;
                    // Artist, album and year are blanked here, so the info dialog hides those
                    // sections.
                    artistText = "";
                    albumText = "";
                    yearText = "";
                    descriptionText = audioItem.description;

                    // A new track starts the dialog at the top.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null url; otherwise true unless it equals lastHtml. With lastHtml null, any
     * non-null url counts as changed.
     */
    private boolean hasHtmlChanged(String url) {
        boolean result = url != null;
        if (result) {
            result = !url.equals(lastHtml);
        }
        return result;
    }

    /**
     * Runs on the sync task's background thread; a null service or an empty name counts as not
     * ready, and otherwise the file must exist at the service's path.
     */
    private boolean isCachedFileReady(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getPath(fileName)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /* From the OnClickListener interface */
    @Override
    public void onClick(View v) {
        // Dispatches the control buttons by view id; each branch returns, and an unknown id does
        // nothing.
        if (v == null) {
            return;
        }
        
        int id = v.getId();
        
        // Play hands the shown playlist to the service and plays its current index, or index 0
        // without a playlist.
        if (id == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;

                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                Intent serviceIntent = new Intent(playerService.getPlayAction(),
                        null, this, playerService.getClass());
                serviceIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (playerService != null) {
                Intent serviceIntent = new Intent(playerService.getPauseAction(),
                        null, this, playerService.getClass());
                startService(serviceIntent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (playerService != null) {
                Intent serviceIntent = new Intent(playerService.getStopAction(),
                        null, this, playerService.getClass());
                startService(serviceIntent);
            }
            return;
        }

        // While the service holds this list, prev and next go to it as intents; otherwise only the
        // selection in the shown list moves and the rows are redrawn, without starting playback.
        if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(playerService.getPreviousAction(),
                        null, this, playerService.getClass());
                startService(serviceIntent);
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
            return;
        }

        if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(playerService.getNextAction(),
                        null, this, playerService.getClass());
                startService(serviceIntent);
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
            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    return;
                }
            }
            return;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
     * playlist file afterwards. A playlist built with the current modes is placed in the static
     * setCurrentPlaylist slot before the intent starts; PLAYLIST_EXPANDED later reads the result
     * from that slot and stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628235.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628235_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628235/playlist_17";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist tempPlaylist = expander.build();
        Audio628235_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628235_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628235_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628235_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628235_track_types);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628235_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Attaches a new adapter on first call or gives the existing one the current playlist,
     * restores the saved scroll row, then performs a pending auto-play when the service is
     * present. autoPlayIndex is reset after one try, and a pending request for track 0 is cleared
     * likewise.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio628235));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();


        if (playlist != null && playerService != null) {
            // The requested track starts only when the service is stopped, or paused on a
            // different playlist, so a paused track of this same list is not restarted.
            if (autoPlayIndex >= 0) {

                boolean isCurrentPlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isCurrentPlaylist)) {
                    
                    playTrack(autoPlayIndex);
                }
                
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isCurrentPlaylist)) {
                    
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Marks the index as current even without a service, then starts it through a play intent. The
     * item is taken from the adapter, so an index the adapter cannot resolve goes no further. If
     * the service reference is kept but unbound, as after onStop, it rebinds with the play intent
     * and leaves the UI update to onServiceConnected.
     */
    private void playTrack(int index) {
        // Update the position of the current track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Get the audio item from playlist at that position
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {

            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                playerService.setAutoPlay(false);
                Intent serviceIntent = new Intent(playerService.getPlayAction(),
                        null, this, playerService.getClass());
                serviceIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Cleared so the title view is looked up again on the next update.
                trackTitleView = null;

                if (serviceBound) {

                    updatePlaybackUi();
                } else {
                    bindPending = true; // Postpone updating controls until service is bound
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);

                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
     * list on the latter.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.GalreNia.Audio628235.PlaylistManager.action.LOAD", null,
                this, Audio628235_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628235_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the intent starts, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GalreNia.Audio628235.PlaylistManager.action.SAVE", null,
                this, Audio628235_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628235_playlist.json");
        Audio628235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Hands the given playlist to the player service, keeping the current track
     * if the service is playing an equivalent playlist.
     */
    private void syncWithPlayerPlaylist(Playlist newPlaylist) {
        // Callers assign playlist to the argument first, so the isEqualTo check compares the
        // service list with the new one. When they differ but match, the service's current index
        // is kept if it still names the same item, otherwise it is found by item, then by uri.
        // Example: current index 3 naming a track now at 5 in the new list becomes 5.
        if (playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.checkState();
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Restore the current track so that the right track position is highlighted
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            playerService.getCurrentItem())) {
                        AudioItem audioItem = playerService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Restore play-pause state
                newPlaylist.playerState = playerService.getState();
            }

            // Also reached when the service had no playlist, so the new list is handed over in
            // that case too.
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace the visible text instead of queueing several
     * messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True when the service's playlist matches the shown one, whatever the playback state, so a
     * paused or stopped service still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (playerService != null && playlist != null &&
                playlist.matches(playerService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /*
     * Update the contents of the recycler view when the playlist manager broadcasts that it
     * has loaded or expanded the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Acts on LOADED, NOT_LOADED, EXPANDED and ERROR; any other action reaches none of the
            // branches and does nothing.
            String action = intent.getAction();

            if ("com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // resumingPlayback is decided against the old playlist before it is replaced: true
                // when the service has no playlist or matches the old one, and then the new list
                // is handed to the service below.
                boolean resumingPlayback = false;
                if (playerService != null) {
                    Playlist playerPlaylist = playerService.getPlaylist();
                    if (playerPlaylist == null) {
                        // There is no playlist
                        resumingPlayback = true;
                    } else if (playerPlaylist.matches(playlist)) {
                        resumingPlayback = true;
                    }
                }

                Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                Playlist.ShuffleMode defaultPlaylistMode = getShuffleMode();

                // The manager passes the playlist through its static slot, not the intent; a null
                // slot leaves the current list unchanged.
                Playlist tempPlaylist = Audio628235_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // The saved modes override the ones carried by the loaded playlist.
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultPlaylistMode;

                    syncWithPlayerPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Written back through the playlist manager right after loading, with the
                    // applied modes.
                    savePlaylist();

                    if (resumingPlayback) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (playerService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list was delivered, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean resumingPlayback = false;
                if (playerService != null) {
                    Playlist playerPlaylist = playerService.getPlaylist();
                    if (playerPlaylist == null) {
                        // There is no playlist
                        resumingPlayback = true;
                    } else if (playerPlaylist.matches(playlist)) {
                        resumingPlayback = true;
                    }
                }

                Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                Playlist.ShuffleMode defaultPlaylistMode = getShuffleMode();

                Playlist tempPlaylist = Audio628235_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultPlaylistMode;

                    syncWithPlayerPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resumingPlayback) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // The animation stops even when the slot was empty.
                stopRefreshAnimation();
                return;
            }
            if (!"com.GalreNia.Audio628235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.GalreNia.Audio628235.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; valueOf throws on a name not in the enum,
                // and only ERROR_EXPANDING has an effect here.
                String statusStr = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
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
    
    /*
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Display status updates from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's controls reflect
            // only its own list.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and zeroed progress while a start is under
                    // way.
                    case Preparing: {
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing runs a full refresh, which also schedules the progress updates
                    // again.
                    case Playing: {

                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows the play button and blinks the time label until playback
                    // resumes or stops.
                    case Paused: {

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Stopped resets progress and blanks the title, but leaves the no-track text
                    // in place.
                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // So the current track and status text can be hidden
                }

                return;
            }
            
            if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no-track; a text arriving while the service is stopped is
                // blanked when a real title is showing, matching the Stopped state handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null &&
                        playerService.getState() == AudioService.PlaybackState.Stopped) {

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

                return;
            }

            // Track changes are ignored here.
            if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.GalreNia.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it was.
                String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }

            return;
        }
    }

    /*
     * Receives broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } 
            if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
                return;
            } 
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background. activity must be set before
     * execute; doInBackground reads the activity's fields off the main thread and returns a
     * Boolean telling onPostExecute whether to redraw.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio628235 activity;

        /**
         * Cancelled runs end here instead of onPostExecute, so no redraw happens.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object [] args) {
            int i;
            int numItems;
            boolean changedState = false;

            // Sync the state of the cached items with the state of the items in the playlist
            final AudioCacheService cacheService = activity.cacheService;
            // Both services are copied into locals so that onStop clearing activity.cacheService
            // mid-run does not change what the loop uses.
            final AudioService playerService = activity.playerService;
            if (activity.playlist == null || cacheService == null) {
                return changedState;
            }

            // Cache use and auto-download are each decided once for the whole pass.
            boolean cacheAvailable = NetworkPolicy.isCacheAllowed();
            boolean isAutoDownload = NetworkPolicy.isDownloadAllowed();

            if (playerService != null) {
                // See whether the list is the current playlist.
                boolean onCurrentPlaylist = activity.playlist.matches(playerService.getPlaylist());

                AudioItem audioItem = null;
                if (onCurrentPlaylist) {
                    // Get the currently playing audio item
                    audioItem = playerService.getCurrentItem();
                } else {
                    // Use an empty audio item so that it won't match anything in the playlist
                    audioItem = AudioItem.empty();
                }
                
                numItems = activity.playlist.size();
                for (i = 0; i < numItems && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String from = item.uri;
                    // For a different playlist the empty item matches nothing, so currentFound
                    // stays false for every row.
                    boolean currentFound = AudioItem.areSame(item, audioItem);

                    // Update the state of all cached items
                    if (cacheService.hasItem(from)) {
                        CacheItem cacheItem = cacheService.getItem(from);
                        // Availability is kept in step with the file: an available entry whose
                        // file is missing, or any entry while caching is not allowed, becomes
                        // unavailable; a DOWNLOADED but unavailable entry becomes available again
                        // when its file is ready, or drops to NONE.
                        if (cacheItem.available) {
                            if (!(cacheAvailable && activity.isCachedFileReady(cacheService, cacheItem.fileName))) {
                                cacheService.setAvailable(from, false);
                                changedState = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheAvailable && activity.isCachedFileReady(cacheService, cacheItem.fileName)) {
                                cacheService.setAvailable(from, true);
                            } else {
                                cacheService.setState(from, CacheItem.CacheState.NONE);
                            }
                            changedState = true;
                        }

                        // Automatically download cached files which are QUEUED
                        CacheItem.CacheState state = cacheItem.state;

                        // QUEUED entries start downloading when auto-download is allowed, the item
                        // is downloadable and it is not a live stream.
                        if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                cacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!onCurrentPlaylist || !currentFound) {
                                // This item is no longer the one being played
                                cacheService.setState(from, CacheItem.CacheState.STOPPED);
                                changedState = true;
                            }
                        }
                    }

                    // If the current item is playing from the current playlist,
                    // update the cache item's state to match the playback state
                    if (onCurrentPlaylist && currentFound) {
                        // Playing sets STREAMING or PLAYING by the service's streaming flag,
                        // paused sets PAUSED, and a stopped service leaves the entry as it is.
                        if (playerService.isPlaying()) {
                            if (playerService.isStreaming()) {
                                cacheService.setState(from, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setState(from, CacheItem.CacheState.PLAYING);
                            }
                            changedState = true;
                        } else if (playerService.isPaused()) {
                            cacheService.setState(from, CacheItem.CacheState.PAUSED);
                            changedState = true;
                        }
                    }

                }

            } else {
                // The player service is not bound.

                numItems = activity.playlist.size();
                // Without a player service only availability is reconciled; play states and queued
                // downloads are left untouched.
                for (i = 0; i < numItems && !isCancelled(); ++i) {

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String from = audioItem.uri;
                    if (cacheService.hasItem(from)) {
                        CacheItem cacheItem = cacheService.getItem(from);
                        if (cacheItem.available) {
                            if (!(cacheAvailable && activity.isCachedFileReady(cacheService, cacheItem.fileName))) {
                                cacheService.setAvailable(from, false);
                                changedState = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.isCachedFileReady(cacheService, cacheItem.fileName)) {
                                    cacheService.setAvailable(from, true);
                                } else {
                                    cacheService.setState(from, CacheItem.CacheState.NONE);
                                }
                                changedState = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changedState);
        }
    
        @Override
        protected void onPostExecute(Object result) {
            Boolean changedState = (Boolean) result;
            // Skips the redraw if the task was cancelled, nothing changed, or the list view is
            // gone.
            if (!isCancelled() && changedState.booleanValue() && activity.recyclerView != null) {
                // Redraw the display if anything changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
