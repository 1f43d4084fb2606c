/*
 * Shows one playlist in a RecyclerView and drives playback through a bound AudioService, while a
 * bound AudioCacheService and a background CacheSyncTask keep each track's download state in step
 * with files on storage. onStart binds both services and registers three local broadcast
 * receivers; onStop saves an expandable playlist, cancels the sync task, unbinds the services and
 * unregisters the receivers. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded by Audio628213_PlaylistManager, whose broadcasts replace the playlist field,
 * push it to the service and refresh the list. Shuffle and repeat modes persist in shared
 * preferences, and context-menu group ids select per-track actions.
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

public class Audio628213
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Compared with a live stream's URI by hasNewHtml. When the two are equal, onPrepareDialog
     * skips the HTML metadata fetch and shows the info dialog with LoadResult.empty(). While this
     * field is null, every non-null URI counts as new. volatile makes a write from one thread
     * visible to the others, and the value is kept across recreation under the bundle key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing.
     * refreshPlaybackUi and the Stopped broadcast compare it with the no_track string to tell
     * whether a real title is showing. It is saved under StatusText and reapplied in onCreate.
     */
    private String statusText;
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the material style.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Toolbar background from onToolbarSwatchReady, also painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Set from the binder in cacheConnection and cleared in onStop, so it is null whenever the
     * cache service is not connected. Every use checks it, and several context actions then send
     * an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return in onStart, before the connection arrives, so onStop still
     * unbinds a bind that is pending; the connection callbacks then set it true or false.
     */
    private boolean cacheBound;
    /**
     * Started on every cache-service connection and cancelled in onStop; its doInBackground loop
     * checks isCancelled between tracks.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track whose info is being fetched behind progress dialog 3. onPrepareDialog reads it, and
     * showTrackInfoDialog and a cancel clear it. A non-null value saved under GettingTrackInfo
     * makes onCreate pass a max age of 0 when it loads the playlist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * null when no fetch runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Found in onCreate and then used without a null check by refreshPlaybackUi, playTrack and the
     * receivers, so the audio_main layout needs R.id.recycler.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh action. It is true only for an expandable
     * playlist and is restored from NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before onCreateOptionsMenu found refreshItem; the menu build
     * replays it. It is saved as StartProgressWhenActionReady, so a restart during expansion shows
     * the spinner again.
     */
    private boolean progressRunning;
    /**
     * Whether the track list comes from resource arrays that Audio628213_PlaylistManager expands
     * and saves. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. onCreate sets it to
     * false, and refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;
    private Playlist playlist;
    private AudioCacheApi cacheDeferred;
    /**
     * Ringtone request carried across the storage-permission dialog, the system write-settings
     * screen and the permission callback. -1 in both fields means nothing is pending, and every
     * outcome resets both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * True while track info dialog 2 should be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it; showTrackInfoDialog resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, written by showTrackInfo and saved in the bundle so a recreated
     * dialog shows the same content. A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, created in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Tint for the play, pause, prev and next buttons and for the title and time labels.
     * applyThemeColors replaces the initial value unless no toolbar theme resolves and no color is
     * passed.
     */
    private int primaryTint = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state: a blend of the toolbar
     * background and primaryTint, or primaryTint itself when there is no toolbar theme.
     */
    private int secondaryTint = -536870913;
    /**
     * True from onServiceConnected until a disconnect or onStop; playTrack binds only when it is
     * false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. It stops onStart from binding twice
     * while a connection is pending, and it lets onStop unbind before the connection arrives.
     */
    private boolean bindRequested = false;
    /**
     * -1 means unset. onCreate fills it from AppInfo.getAppNameId, and the share actions pass it
     * to AppInfo.getAppName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Checked both when the context menu is built and when its items are handled, so a disabled
     * action does nothing even if its item arrives.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareInContextMenu = true;
    private boolean shareAllowed = true;
    /**
     * Phase of titleBlinker: true means the next tick shows the label.
     */
    private boolean titleVisible = false;
    /**
     * Created during construction, so runnables posted to it run on the main thread's looper; it
     * defers dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, read through the WindowManager; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * by onServiceConnected or refreshList, whichever first has both the playlist and the service,
     * and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects to AudioService and reconciles the service's playlist with this screen's before any
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; every later step in this method checks
            // audioService for null.
            Audio628213.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio628213.this.serviceBound = true;
            // Redraws the controls before the playlist is handed over; if the service's playlist
            // does not match yet, the controls show the reset state until a later refresh.
            Audio628213.this.refreshPlaybackUi();
            // A connection made while the service is paused on this playlist resumes the blinking
            // time label that the Paused broadcast would have started.
            if (Audio628213.this.audioService != null && Audio628213.this.isPlayingThisPlaylist() && Audio628213.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio628213.this.titleBlinker != null) {
                Audio628213.this.titleBlinker.start();
            }
            if (Audio628213.this.playlist != null && Audio628213.this.audioService != null) {
                Playlist serviceList = Audio628213.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this one with autoplay off
                // and a start position of 0.
                if (serviceList == null || serviceList.size() == 0) {
                    Audio628213.this.audioService.setPlaylist(Audio628213.this.playlist);
                    Audio628213.this.audioService.startPosition = 0;
                    Audio628213.this.audioService.setAutoPlay(false);
                } else if (Audio628213.this.playlist.matches(serviceList)) {
                    Audio628213.this.playlist = serviceList;
                    Audio628213.this.audioService.startPosition = 0;
                    Audio628213.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio628213.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Autoplay from the intent replaces playback only when the service is stopped, or
                // paused on a different playlist. If it is playing, or paused on this list,
                // playback is left alone. Either way the request is used up.
                if (Audio628213.this.autoPlayTrack >= 0) {
                    if (Audio628213.this.audioService.isStopped() || Audio628213.this.audioService.isPaused() && !Audio628213.this.playlist.matches(Audio628213.this.audioService.getPlaylist())) {
                        Audio628213.this.playTrack(Audio628213.this.autoPlayTrack);
                    }
                    Audio628213.this.autoPlayTrack = -1;
                    Audio628213.this.autoPlayOnLoad = false;
                } else if (Audio628213.this.autoPlayOnLoad) {
                    Audio628213.this.playTrack(0);
                    Audio628213.this.autoPlayOnLoad = false;
                }
            }
            // The indicators are redrawn from the saved modes, which take precedence over the
            // service's.
            Audio628213.this.updateShuffleIndicator(Audio628213.this.getShuffleMode());
            Audio628213.this.updateRepeatIndicator(Audio628213.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            Audio628213.this.serviceBound = false;
        }
    };
    /**
     * Connects to AudioCacheService and starts a cache sync pass on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio628213.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio628213.this.cacheBound = true;
            // Both file calls run before the sync task is created, so the task reads the cache
            // entries only after both have completed.
            Audio628213.this.cacheService.selectFile("audio_cache.dat");
            Audio628213.this.cacheService.mergeAndDelete("Audio628213_cache.dat");
            Audio628213.this.cacheTask = new CacheSyncTask();
            Audio628213.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio628213.this.cacheBound = false;
            // cacheService itself is not cleared here; onStop clears it.
            Audio628213.this.cacheDeferred = null;
        }
    };
    private AudioService audioService;
    /**
     * Each tick switches the current-time label between visible (0) and invisible (4); the title
     * view is not touched. stopTitleBlinking makes the label visible again.
     */
    private Blinker titleBlinker = new Blinker(new Runnable(){

        @Override
        public final void run() {
            if (Audio628213.this.timeCurrentView != null) {
                int n;
                TextView textView;
                if (Audio628213.this.titleVisible) {
                    textView = Audio628213.this.timeCurrentView;
                    n = 0;
                } else {
                    textView = Audio628213.this.timeCurrentView;
                    n = 4;
                }
                textView.setVisibility(n);
                Audio628213.this.titleVisible = !Audio628213.this.titleVisible;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar and the current-time label. It reposts
     * itself only while the service reports playing, so a pause or stop ends the chain, and
     * refreshPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio628213.this.audioService == null) return;
            if (Audio628213.this.seekBar == null) return;
            int n = Audio628213.this.audioService.getCurrentPosition();
            // -1 means the service has no position; the label then shows 0:00.
            if (n != -1) {
                Audio628213.this.seekBar.setProgress(n);
                Audio628213.this.setTimeCurrent(TimeFormatter.format(n));
            } else {
                Audio628213.this.seekBar.setProgress(n);
                Audio628213.this.setTimeCurrent("0:00");
            }
            if (Audio628213.this.audioService.isPlaying()) {
                Audio628213.this.seekBar.postDelayed(Audio628213.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one track inside the listening_to string. For example, the title
     * Song with an empty album, the artist Band and the year 1999 gives Song (Band, 1999), and a
     * remote item then gets a space and its URI appended. An item without a title uses its URI
     * alone, and a null item yields the string formatted with empty text.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present; the present ones are joined with commas in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a remote item always gets a space between the title
                // and the URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Carries out a ringtone request of menu type 1 (ringtone), 2 (notification) or 3 (alarm) once
     * storage write permission is held. Without the permission, it either shows a rationale dialog
     * or requests the permission directly, using the type as the request code;
     * onRequestPermissionsResult then finishes the job with pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. showConfirmDialog gives this
                            // listener to both buttons, so the negative button lands in default
                            // and drops the request.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio628213.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio628213.this.pendingRingtoneType);
                                return;
                            }
                            default: {
                                Audio628213.this.pendingRingtoneType = -1;
                                Audio628213.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio628213.this.pendingRingtoneType = -1;
                        Audio628213.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu types map to RingtoneManager types: 1 stays 1, 2 stays 2, and 3 becomes 4 (alarm).
        // Any other type sets nothing but still clears the pending request.
        switch (type) {
            case 1: {
                this.setRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, 4);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Receives fetched metadata and replaces progress dialog 3 with info dialog 2. The task and
     * the pending item are cleared first, so a later cancel or state save sees no fetch in
     * progress. The dialog work is posted to handler so it runs on the main looper.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // Dialog 3 is removed rather than just dismissed, so its next showDialog goes
                    // through onCreateDialog again.
                    Audio628213.this.removeDialog(3);
                    Audio628213.this.showTrackInfo(item, metadata);
                    Audio628213.this.trackInfoScrollY = 0;
                    Audio628213.this.showingTrackInfo = true;
                    Audio628213.this.showDialog(2);
                    Audio628213.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle button's icon and tint: SHUFFLE uses primaryTint, and SEQUENTIAL or any
     * other value uses secondaryTint. Nothing happens when the layout lacks the button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorValue;
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        switch (shuffleMode) {
            default: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SEQUENTIAL: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorValue = this.secondaryTint;
                break;
            }
            // SHUFFLE keeps the current drawable and changes only the tint.
            case SHUFFLE: {
                colorValue = this.primaryTint;
                break;
            }
        }
        indicator.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, persists it under
     * PLAYLIST_MODE and shows message if one is given. Turning shuffle on reshuffles this list.
     * The service's list is reshuffled only if its order still differs from this list's after that
     * first shuffle, or when this screen has no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioServicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioServicePlaylist.hasSameOrder(this.playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference file before returning.
                editor.commit();
            }
        }
        // Menu-driven changes pass null and stay silent; the indicator buttons pass a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat indicator's icon and tint: ONE_TRACK shows the repeat-one drawable,
     * ALL_TRACKS and ONE_TRACK use primaryTint, and OFF or any other value uses secondaryTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorValue;
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        switch (repeatMode) {
            default: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            case OFF: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorValue = this.secondaryTint;
                break;
            }
            case ALL_TRACKS: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The SRC_IN filter applied after the switch replaces this colorPrimary filter.
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorValue = this.primaryTint;
                break;
            }
            case ONE_TRACK: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorValue = this.primaryTint;
                break;
            }
        }
        indicator.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service first and then to this playlist, redraws the indicator
     * and persists the mode under REPEAT_MODE; the message is shown only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel alert with one click listener for both buttons; callers switch on the
     * button id, and a cancel by back press or outside touch goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist; in every other
     * case play is shown. 8 is View.GONE and 0 is View.VISIBLE. A button field that is still null
     * is looked up again.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playPauseShown = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playPauseShown) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playPauseShown) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only with a service, a non-empty file name and an existing file at the path the service
     * builds for that name.
     */
    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getPath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets progressRunning
     * so that onCreateOptionsMenu shows the spinner once it finds refreshItem.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressRunning = false;
        } else {
            this.progressRunning = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu, so a later menu build does not show a
     * stale spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressRunning = false;
    }

    /**
     * Rebuilds the playback controls from the service's state. The seek bar is looked up on each
     * call because onStop clears it. Without a service, or when the service holds another
     * playlist, everything resets and the rows redraw. Otherwise the bar's max, the position, the
     * duration and the title come from the service, the once-a-second updater starts while
     * playing, and the touch seek listener is installed.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setTimeCurrent("0:00");
            this.setTimeTotal("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlinking();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The service's now-playing text replaces the title only when no title view is cached,
            // no title was set, or the title shows no_track, so an error text or a title set by a
            // broadcast is kept.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int progress = this.audioService.getCurrentPosition();
            // -1 from the service means unknown, so 0 and 0:00 are shown instead; the duration
            // below follows the same rule.
            if (progress != -1) {
                this.seekBar.setProgress(progress);
                this.setTimeCurrent(TimeFormatter.format(progress));
            } else {
                this.seekBar.setProgress(0);
                this.setTimeCurrent("0:00");
            }
            int duration = this.audioService.getDuration();
            if (duration != -1) {
                this.setTimeTotal(TimeFormatter.format(duration));
            } else {
                this.setTimeTotal("0:00");
            }
            // Each call made while playing posts one more updater run, and that runnable reposts
            // itself every 1000 ms until playback stops.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // Only user drags act: the service seeks only when it holds this playlist, while the label
        // follows the thumb in either case.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch && Audio628213.this.audioService != null) {
                    if (Audio628213.this.isPlayingThisPlaylist()) {
                        Audio628213.this.audioService.seekTo(progress);
                    }
                    Audio628213.this.setTimeCurrent(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Stops the blinker and forces the label visible, so a stop during the invisible phase does
     * not leave the time hidden. It acts only once the label view has been found.
     */
    private void stopTitleBlinking() {
        if (this.titleBlinker != null && this.timeCurrentView != null) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Sets the bar and the current-time label back to zero after a stop.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }

    /**
     * Selects position in this playlist and asks the service to play it. The playlist index is set
     * before the checks, so it changes even when the adapter has no item there or no service is
     * connected. On success the playlist is handed to the service, the PLAY intent carries the
     * index, and the title view is cleared so the next setTrackTitle looks it up again.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", position);
        this.startService(playIntent);
        this.trackTitleView = null;
        // When the service is not bound, the same intent binds with flag 1
        // (Context.BIND_AUTO_CREATE) and onServiceConnected refreshes the UI. When it is bound,
        // the UI is refreshed immediately.
        if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(playIntent, this.audioConnection, 1);
        } else {
            this.refreshPlaybackUi();
        }
    }

    /**
     * Records the title in statusText before touching the view, so the text is kept even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Starts SetRingtoneService for one track after these checks, in order: external storage is
     * mounted, a playlist exists, the index is valid, the item is not a live stream, and telephony
     * is present when type is 1. type is a RingtoneManager value (1, 2 or 4), which
     * getRingtoneTypeName turns into text for the failure toasts.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!Audio628213.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), 1).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), 1).show();
            return;
        }
        // Notification and alarm sounds are allowed without telephony; only the phone ringtone is
        // refused.
        if (!this.hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
        }
        // The service receives the item, the playlist's folder and the type as extras.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(setRingtoneIntent);
    }

    /**
     * Ignores null or empty text. Duration 0 in Toast.makeText is LENGTH_SHORT.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name: 1 is ringtone, 2 is notification sound and
     * 4 is alarm sound, where case 4 falls through to the return after the switch. Any other value
     * throws IllegalArgumentException; the menu type 3, for example, throws, so callers pass the
     * mapped value 4.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Audio628213.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio628213_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent screen's class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * track index, which onContextItemSelected decodes: 1 is ringtone, 2 notification, 3 alarm, 4
     * share and 6 track info. A missing playlist or an out-of-range index leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(menuItemIndex)) {
            return;
        }
        AudioItem item = this.playlist.getItem(menuItemIndex);
        // Only an existing item gets its title as the menu header and a track info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony as well as the switch, matching the check in
        // setRingtone.
        if (this.ringtoneAllowed && this.hasTelephony()) {
            menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareInContextMenu) {
            menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
        }
        // The cache entries are offered for a track the cache service can download.
        if (item != null && item.isDownloadable() && this.cacheService != null) {
            this.cacheService.addMenuEntries(menu, menuItemIndex, item.uri);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen, opened with request code 50. If
     * writing is now allowed and a request is pending, the request re-enters
     * setRingtoneWithPermission, which still checks storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Routes the control bar. Play hands this playlist to the service and starts the current row
     * (0 without a playlist) with player type 0, and pause and stop send plain service actions.
     * Prev and next use service actions only while the service holds this playlist; otherwise they
     * move this playlist's current index and redraw the rows. Shuffle toggles on and off, and
     * repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            this.startService(playIntent);
            Audio628213.getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the service holds another playlist, prev only moves the selection here and does
            // not start playback; next behaves the same way.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // For example, a saved OFF becomes ONE_TRACK on the first tap, ALL_TRACKS on the
            // second and OFF again on the third.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Decodes the context menu: the item id is the track index and the group id is the action.
     * Item id -1 and unknown groups go to the superclass. Every handled group returns true, even
     * when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            default: {
                return super.onContextItemSelected(item);
            }
            // Groups 1 to 3 need the system write-settings grant (on API 23 and later) before the
            // storage permission; requestWriteSettings asks for it first, and onActivityResult
            // resumes the request.
            case 1: {
                if (!this.ringtoneAllowed) break;
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(1, trackIndex);
                    break;
                }
                this.requestWriteSettings(1, trackIndex);
                break;
            }
            case 2: {
                if (!this.notificationAllowed) break;
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(2, trackIndex);
                    break;
                }
                this.requestWriteSettings(2, trackIndex);
                break;
            }
            case 3: {
                if (!this.alarmAllowed) break;
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(3, trackIndex);
                    break;
                }
                this.requestWriteSettings(3, trackIndex);
                break;
            }
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the fetch.
            case 6: {
                if (this.playlist == null) break;
                AudioItem infoItem = this.playlist.getItem(trackIndex);
                if (infoItem == null) break;
                this.pendingTrackInfoItem = infoItem;
                this.showDialog(3);
                break;
            }
            // Share builds the listening-to text for the item; the app-name fallback applies only
            // when that text is empty.
            case 4: {
                if (!this.shareInContextMenu) break;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String text = this.buildListeningToText(shareItem);
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (intent == null) break;
                this.startActivity(intent);
                break;
            }
            // Stop, and pause in group 16, act only when the service holds this playlist and the
            // row is its current track; autoplay is turned off and the start position reset before
            // the action is sent.
            case 17: {
                if (this.audioService == null) break;
                if (this.playlist == null) break;
                if (!this.playlist.matches(this.audioService.getPlaylist())) break;
                if (!this.playlist.isCurrentIndex(trackIndex)) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 16: {
                if (this.audioService == null) break;
                if (this.playlist == null) break;
                if (!this.playlist.matches(this.audioService.getPlaylist())) break;
                if (!this.playlist.isCurrentIndex(trackIndex)) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14: 
            case 15: {
                this.playTrack(trackIndex);
                Audio628213.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Restarts a track's progress. If the row is the current track of this playlist in the
            // service, the service seeks to 0. In either case the cache service, when connected,
            // records progress 0 for the row's URI. Rows redraw only if one of these happened.
            case 18: {
                boolean refresh = false;
                if (this.audioService == null) break;
                if (this.playlist == null) break;
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                boolean match = samePlaylist ? this.playlist.isCurrentIndex(trackIndex) : false;
                if (match) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                    }
                    refresh = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                    refresh = true;
                }
                if (!refresh) break;
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            }
            // Downloads a track and plays it when done. The PLAY intent is wrapped in a
            // PendingIntent with a fresh request code from IdGenerator, because PendingIntents
            // that differ only in extras are otherwise treated as the same one. The intent carries
            // the index, the playlist id, the manager prefix, the title if there is one, and a
            // second PendingIntent that reloads the playlist file.
            case 11: {
                if (this.playlist == null) break;
                AudioItem downloadItem = this.playlist.getItem(trackIndex);
                if (downloadItem == null) break;
                if (!downloadItem.isDownloadable()) break;
                if (downloadItem.type.isLiveStream()) break;
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = downloadItem.title;
                Intent playIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628213_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.GalreNia.extra.TITLE", title);
                }
                Intent loadIntent = Audio628213_PlaylistManager.createLoadIntent(this, "Audio628213_playlist.json");
                playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null) {
                    // Without a cache connection, the download is requested by an intent with
                    // AUTOPLAY set to true and the play PendingIntent attached.
                    if (this.cacheService != null) {
                        this.cacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
                    } else {
                        Intent dlIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        dlIntent.putExtra("com.GalreNia.extra.FROM_URI", downloadItem.uri);
                        dlIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                        dlIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(dlIntent);
                    }
                    Audio628213.getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                break;
            }
            // Queues a download without autoplay, by a direct call or, when the cache service is
            // not connected, by an intent. Live streams and items that are not downloadable are
            // skipped.
            case 12: {
                if (this.playlist == null) break;
                AudioItem queueItem = this.playlist.getItem(trackIndex);
                if (queueItem == null) break;
                if (!queueItem.isDownloadable()) break;
                if (queueItem.type.isLiveStream()) break;
                if (this.cacheService != null) {
                    this.cacheService.download(queueItem.uri);
                    break;
                }
                Intent dlIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                dlIntent.putExtra("com.GalreNia.extra.FROM_URI", queueItem.uri);
                dlIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                this.startService(dlIntent);
                break;
            }
            // Cancelling needs a connected cache service; this group has no intent fallback.
            case 13: {
                if (this.playlist == null || this.cacheService == null) break;
                AudioItem cancelItem = this.playlist.getItem(trackIndex);
                if (cancelItem == null) break;
                this.cacheService.cancelDownload(cancelItem.uri);
                break;
            }
            // Deletes the cached copy, by a direct call or through a DELETE intent.
            case 19: {
                if (this.playlist == null) break;
                AudioItem deleteItem = this.playlist.getItem(trackIndex);
                if (deleteItem == null) break;
                if (this.cacheService != null) {
                    this.cacheService.deleteCached(deleteItem.uri);
                    break;
                }
                Intent deleteIntent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.GalreNia.extra.FROM_URI", deleteItem.uri);
                this.startService(deleteIntent);
                break;
            }
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist. When the
     * manager is already loading, the screen waits for its broadcast. An expandable playlist is
     * loaded from its saved JSON file, and any other playlist is built at once from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio628213_activity_title);
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(-1);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            // A showing info dialog is restored, and a pending fetch counts as showing for the
            // playlist load below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The spinner and refresh-action state are restored so that onCreateOptionsMenu
            // rebuilds the same menu.
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // Stored for onServiceConnected or refreshList, whichever can act first.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnLoad = false;
        // A load the manager is already running is not restarted. On a fresh start the expandable
        // flag is computed, and the spinner returns if the manager is expanding.
        if (Audio628213_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628213_track_types, R.array.Audio628213_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio628213_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628213_track_types, R.array.Audio628213_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; while an info dialog is showing or pending, the max age
                // passed is 0 instead.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built here with the id
                // Audio628213/playlist_1 and the saved shuffle and repeat modes, and it is shown
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628213/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio628213_track_files, R.array.Audio628213_track_titles, R.array.Audio628213_track_descriptions, R.array.Audio628213_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the tints from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, which onPrepareDialog fills from the trackInfo fields.
     * Dialog 3 is an indeterminate progress dialog shown while metadata loads. Case 3 falls
     * through to the code after the switch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState read views
                // inside it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio628213.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio628213.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes dialog 3 so it is created
        // anew next time; nothing happens when no task is running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                if (Audio628213.this.trackInfoTask != null) {
                    Audio628213.this.trackInfoTask.cancel(true);
                    Audio628213.this.trackInfoTask = null;
                    Audio628213.this.pendingTrackInfoItem = null;
                    Audio628213.this.removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    /**
     * Share is either shown as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or removed, and the
     * refresh item is kept only for an expandable playlist. A spinner request made before this
     * point is replayed once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items: handled ones return true and the rest go to the superclass. The
     * shuffle items leave handled false, so the superclass also receives them. goto_current_track
     * always reports that there is no current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            default: {
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            // The list position is saved before expansion so that refreshList can scroll back to
            // it when the new list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio628213.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            // Share prefers the service's now-playing text when it has a track, adding the URI for
            // a remote item. Otherwise it uses this playlist's current item, and as a last resort
            // the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningToText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (handled) return true;
        if (super.onOptionsItemSelected(item)) return true;
        return false;
    }

    /**
     * Saves the list scroll position and the current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, fills in the title, using track_has_no_title when it is empty. Each of artist,
     * album, year, stream info and description is shown only when its text is non-empty; otherwise
     * its heading, line and text are hidden. For dialog 3, starts the metadata fetch for
     * pendingTrackInfoItem: the HTML task for live streams, an asset task for packaged files and a
     * stream task for any other URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case 2: {
                if (!this.showingTrackInfo || this.trackInfoView == null) return;
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the dialog lays out the new
                            // text.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio628213.this.trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(8);
                    }
                }
                return;
            }
            case 3: 
        }
        // With no item, a toast is posted and no fetch starts.
        final AudioItem item = this.pendingTrackInfoItem;
        if (item == null) {
            if (this.handler == null) return;
            this.handler.post(new UnableToGetInfoToast(this));
            return;
        }
        if (item.type.isLiveStream()) {
            // A stream URI equal to lastBadHtml skips the fetch, and the info dialog opens with
            // empty metadata.
            if (this.hasNewHtml(item.uri)) {
                this.pendingTrackInfoItem = item;
                HtmlTrackInfoTask.TrackLoadListener streamListener = new MetadataCallback(this, item);
                HtmlTrackInfoTask task = new HtmlTrackInfoTask(streamListener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            this.showTrackInfoDialog(item, LoadResult.empty());
            return;
        }
        this.pendingTrackInfoItem = item;
        TrackInfoCallback fileListener = new TrackInfoReceiver(this, item);
        if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(fileListener);
            this.trackInfoTask = task;
            try {
                // Asset names are relative to the playlist's folder when one is set: for example,
                // folder music and file a.mp3 open music/a.mp3.
                String fileName = item.uri;
                String folder = this.playlist.folder;
                if (folder != null && !"".equals(folder)) {
                    fileName = folder + "/" + fileName;
                }
                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.trackInfoTask = null;
                this.pendingTrackInfoItem = null;
                if (this.handler == null) return;
                this.handler.post(new TrackInfoDisplayTask(this, item));
                return;
            }
        }
        StreamTrackInfoTask task = new StreamTrackInfoTask(fileListener);
        this.trackInfoTask = task;
        task.execute(new String[]{item.uri});
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; repeat defaults
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        int id;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null && (subMenu = menuItem.getSubMenu()) != null) {
            id = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(id);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null && (subMenu = menuItem.getSubMenu()) != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            id = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK: {
                    id = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    id = R.id.repeat_mode_all;
                    break;
                }
                default: {
                    break;
                }
            }
            menuItem = subMenu.findItem(id);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request whose request code is the menu type from
     * setRingtoneWithPermission: 1, 2 and 3 set ringtone types 1, 2 and 4 for pendingTrackIndex.
     * An empty result array, which an interrupted request delivers, or a denial does nothing. The
     * pending request is cleared for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != 0) break;
                this.setRingtone(this.pendingTrackIndex, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != 0) break;
                this.setRingtone(this.pendingTrackIndex, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != 0) break;
                this.setRingtone(this.pendingTrackIndex, 4);
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, an EXPANDED status starts the expansion again, and a SAVED
     * status reloads the file if it is older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio628213_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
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

    /**
     * Marks a restart for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the spinner and menu flags, and the title text. The scroll
     * offset is read from the live dialog only while it is showing; otherwise no offset is
     * written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View sv;
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null && (sv = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds both services, registers each of the three local receivers
     * once, then refreshes the controls. On a first start audioService is still null at this
     * point, so the controls show the reset state until onServiceConnected refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is pending; flag 1 is
        // Context.BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's return value, which is true as soon as binding
            // starts.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // All three receivers are registered through LocalBroadcastManager, so only broadcasts
            // sent within this process reach them.
            IntentFilter audioServiceFilter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.GalreNia.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628213.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds each service that is bound or pending, unregisters the receivers, and drops the
     * cached views so the next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio628213_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * -1 means there is no toolbar background. The tints are applied anyway, with the title text
     * color as the primary tint.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A primaryColor of -1 means derive the tint: the contrast of the toolbar theme's color, or
     * the existing primaryTint when the theme attribute does not resolve. Any other value is used
     * directly. secondaryTint blends the toolbar background with primaryTint, or equals
     * primaryTint when there is no toolbar theme. The parameter is reused to hold the theme
     * resource id.
     */
    private void applyThemeColors(int primaryColor) {
        this.primaryTint = primaryColor == -1 ? ((primaryColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0 ? ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, primaryColor)) : this.primaryTint) : primaryColor;
        this.secondaryTint = this.primaryTint;
        if ((primaryColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
            int appBackgroundColor = ThemeUtils.getThemeColor(this, primaryColor);
            this.secondaryTint = ThemeUtils.blendColors(appBackgroundColor, this.primaryTint);
        }
        // The main controls and labels take primaryTint, and shuffle and repeat take
        // secondaryTint, matching the off state of their indicators.
        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        if ((image = (ImageView) this.findViewById(R.id.pause)) != null) {
            image.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = (TextView) this.findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(this.primaryTint);
        }
        statusText = (TextView) this.findViewById(R.id.time_current);
        if (statusText != null) {
            statusText.setTextColor(this.primaryTint);
        }
        if ((image = (ImageView) this.findViewById(R.id.prev)) != null) {
            image.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        if ((image = (ImageView) this.findViewById(R.id.next)) != null) {
            image.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        if ((image = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
            image.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        if ((image = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            image.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        if ((statusText = (TextView) this.findViewById(R.id.time_total)) != null) {
            statusText.setTextColor(this.primaryTint);
        }
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * scrolls to the saved position. When both the playlist and the service exist, it applies
     * pending autoplay by the same rules as onServiceConnected and clears autoPlayOnLoad;
     * otherwise the requests wait.
     */
    private void refreshList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio628213));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // For example, with autoPlayTrack 2 and the service paused on another playlist,
                // row 2 plays. If the service is playing anything, playback is left alone, but the
                // request is still used up.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnLoad) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnLoad = false;
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. This named file holds the PLAYLIST_MODE and REPEAT_MODE
     * keys, while the list position goes to the separate file behind getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.GalreNia.AudioActivity", 0);
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode makes valueOf
     * throw IllegalArgumentException. The method returns null only when getPrefs does.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String selection = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(selection);
        }
        return repeatMode;
    }

    /**
     * The saved mode wins. The playlist's mode, then the service's, then OFF apply only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            mode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String selection = prefs.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(selection);
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null) {
            mode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * Scrolls to the row index stored by saveListPosition, or to 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences savedState = this.getPreferences(0);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (this.trackLayoutManager != null) {
                this.trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1 is
     * RecyclerView.NO_POSITION, as with an empty list), together with the playlist's player state
     * and current index.
     */
    private void saveListPosition() {
        if (this.trackLayoutManager != null) {
            int index = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setter before sending the SAVE intent,
     * so the playlist is in place before the service handles the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.GalreNia.Audio628213.PlaylistManager.action.SAVE", null, this, Audio628213_PlaylistManager.class);
        saveIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628213_playlist.json");
        Audio628213_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given age limit;
     * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylistIfStale(long maxAgeMillsecs) {
        Intent loadInfo = new Intent("com.GalreNia.Audio628213.PlaylistManager.action.LOAD", null, this, Audio628213_PlaylistManager.class);
        loadInfo.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628213_playlist.json");
        loadInfo.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillsecs);
        this.startService(loadInfo);
    }

    /**
     * Registers an empty playlist, carrying the id, the load mode and the current modes, as the
     * manager's loaded playlist. It then starts EXPAND with the four resource array ids and
     * SAVE_AFTER_EXPANDING. The spinner stays up until the receiver gets PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.GalreNia.Audio628213.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio628213_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628213/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio628213_PlaylistManager.setLoadedPlaylist(expander.build());
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628213_track_files);
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628213_track_titles);
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628213_track_descriptions);
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628213_track_types);
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628213_playlist.json");
        loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(loadIntent);
        this.showRefreshSpinner();
    }

    /**
     * Hands a newly loaded playlist to the service. If the service holds a list that differs from
     * this screen's and does not match the new one, the service keeps its own. A matching list
     * keeps the service's current track selected and takes the service's player state, and a
     * service without a playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign the new list to this.playlist first, so this check compares the
                // service's list with the new one.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own current index is kept only while the new playlist holds the
                    // item being played there. Otherwise the item is looked up in the new playlist,
                    // first as an item and then by URI. The result is -1 when nothing matches, and
                    // then no index is set.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example, the service plays index 3 and the new list has one extra row in
                    // front, so getItem(3) is a different item; indexOf finds the item at 4, which
                    // becomes current. An unknown item leaves -1, which fails this check.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * True when the service holds a playlist that matches this screen's, whether or not anything
     * is playing; false without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        Playlist audioServicePlaylist = this.audioService.getPlaylist();
        if (!this.playlist.matches(audioServicePlaylist)) {
            return false;
        }
        return true;
    }

    /**
     * A device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE (0); a
     * missing manager also counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) this.getSystemService("phone");
        return telephonyService == null || telephonyService.getPhoneType() != 0;
    }

    /**
     * Only the read-write mounted state passes; mounted_ro and every other state fail.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) return false;
        return true;
    }

    /**
     * Before API 23 there is no runtime grant, so writing settings is always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) return true;
        if (Settings.System.canWrite(this)) return true;
        return false;
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package. The positive button starts that screen with request code 50, which
     * onActivityResult handles, and any other choice drops the request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.GalreNia"));
                        Audio628213.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio628213.this.pendingRingtoneType = -1;
                        Audio628213.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio628213.this.pendingRingtoneType = -1;
                Audio628213.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Fills the dialog fields for a stream. With metadata, the title gets the current song
     * appended after a blank line when there is one. The stream text lists online or offline (a
     * non-zero status means online), the listener counts and the bitrate. Artist, album and year
     * are cleared so that values from a previous track do not remain.
     */
    private void showTrackInfo(AudioItem item, LoadResult metadata) {
        String infoText;
        // Metadata is treated as present only when it is non-null and not the
        // LoadResult.empty() instance.
        if (metadata != null && metadata != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            infoText = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            infoText = "";
        }
        this.trackInfoShoutcast = infoText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Updates the controls from AudioService broadcasts. Every action is ignored unless the
     * service holds this screen's playlist, so playback started from another screen leaves these
     * controls alone.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio628213.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // On stop, a real title is blanked, while the no_track text stays.
                    case Stopped: {
                        Audio628213.this.resetSeekBar();
                        Audio628213.this.updatePlayPauseButtons(false);
                        Audio628213.this.stopTitleBlinking();
                        if (Audio628213.this.statusText == null || Audio628213.this.statusText.equals(Audio628213.this.getString(R.string.no_track))) break;
                        Audio628213.this.setTrackTitle("");
                        break;
                    }
                    // Preparing shows pause at once and resets the progress before playback
                    // starts.
                    case Preparing: {
                        if (Audio628213.this.audioService != null) {
                            Audio628213.this.setTrackTitle(Audio628213.this.audioService.getNowPlayingText());
                        }
                        Audio628213.this.updatePlayPauseButtons(true);
                        Audio628213.this.stopTitleBlinking();
                        if (Audio628213.this.seekBar != null) {
                            Audio628213.this.seekBar.setProgress(0);
                        }
                        Audio628213.this.setTimeCurrent("0:00");
                        break;
                    }
                    // Playing does a full refresh, which restarts the once-a-second updater.
                    case Playing: {
                        Audio628213.this.refreshPlaybackUi();
                        Audio628213.this.updatePlayPauseButtons(true);
                        Audio628213.this.stopTitleBlinking();
                        break;
                    }
                    case Paused: {
                        Audio628213.this.updatePlayPauseButtons(false);
                        if (Audio628213.this.titleBlinker == null) break;
                        Audio628213.this.titleBlinker.start();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = Audio628213.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio628213.this.seekBar != null) {
                    int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    Audio628213.this.seekBar.setProgress(position);
                    Audio628213.this.setTimeCurrent(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text shows no_track. A real text that arrives while the service is stopped
            // blanks the title when a real title is showing, matching the Stopped case.
            if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio628213.this.getString(R.string.no_track);
                } else if (Audio628213.this.audioService != null && Audio628213.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio628213.this.statusText != null && !Audio628213.this.statusText.equals(Audio628213.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio628213.this.setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // The error text replaces the title, and refreshPlaybackUi keeps it while the title
            // view is cached because it is not the no_track text.
            if ("com.GalreNia.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio628213.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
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
     * Reacts to the playlist manager. LOADED and EXPANDED both install the manager's playlist with
     * the screen's current modes, sync it to the service and redraw the list; LOADED also saves
     * the playlist back and refreshes the controls. NOT_LOADED starts an expansion, and among
     * errors only the ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceReady = false;
            Playlist.RepeatMode priorRepeatMode = null;
            Playlist.ShuffleMode priorShuffleMode = null;
            if ("com.GalreNia.Audio628213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the previous one; a service without a list also qualifies.
                if (Audio628213.this.audioService != null && (Audio628213.this.audioService.getPlaylist() == null || Audio628213.this.audioService.getPlaylist().matches(Audio628213.this.playlist))) {
                    serviceReady = true;
                }
                // The modes are read before the swap and applied to the new list, so a loaded file
                // cannot change the user's shuffle or repeat choice.
                priorRepeatMode = Audio628213.this.getRepeatMode();
                priorShuffleMode = Audio628213.this.getShuffleMode();
                Playlist loaded = Audio628213_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio628213.this.playlist = loaded;
                    Audio628213.this.playlist.repeatMode = priorRepeatMode;
                    Audio628213.this.playlist.shuffleMode = priorShuffleMode;
                    Audio628213.this.syncServicePlaylist(Audio628213.this.playlist);
                    Audio628213.this.refreshList();
                    Audio628213.this.updateShuffleIndicator(Audio628213.this.getShuffleMode());
                    Audio628213.this.updateRepeatIndicator(Audio628213.this.getRepeatMode());
                    Audio628213.this.savePlaylist();
                    if (serviceReady) {
                        Audio628213.this.audioService.setPlaylist(Audio628213.this.playlist);
                        Audio628213.this.audioService.startPosition = 0;
                    }
                    Audio628213.this.refreshPlaybackUi();
                    if (Audio628213.this.audioService != null && Audio628213.this.isPlayingThisPlaylist() && Audio628213.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio628213.this.titleBlinker != null) {
                        Audio628213.this.titleBlinker.start();
                    }
                }
                return;
            } else if ("com.GalreNia.Audio628213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio628213.this.expandPlaylist();
                return;
            } else if ("com.GalreNia.Audio628213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio628213.this.audioService != null && (Audio628213.this.audioService.getPlaylist() == null || Audio628213.this.audioService.getPlaylist().matches(Audio628213.this.playlist))) {
                    serviceReady = true;
                }
                priorRepeatMode = Audio628213.this.getRepeatMode();
                priorShuffleMode = Audio628213.this.getShuffleMode();
                Playlist expanded = Audio628213_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    Audio628213.this.playlist = expanded;
                    Audio628213.this.playlist.repeatMode = priorRepeatMode;
                    Audio628213.this.playlist.shuffleMode = priorShuffleMode;
                    Audio628213.this.syncServicePlaylist(Audio628213.this.playlist);
                    Audio628213.this.refreshList();
                    Audio628213.this.updateShuffleIndicator(Audio628213.this.getShuffleMode());
                    Audio628213.this.updateRepeatIndicator(Audio628213.this.getRepeatMode());
                    if (serviceReady) {
                        Audio628213.this.audioService.setPlaylist(Audio628213.this.playlist);
                        Audio628213.this.audioService.startPosition = 0;
                    }
                }
                Audio628213.this.hideRefreshSpinner();
                return;
            } else if ("com.GalreNia.Audio628213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.GalreNia.Audio628213.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio628213.this.hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on storage and with playback, off the main thread.
     * For each row with an entry, an available entry with no file becomes unavailable, and a
     * downloaded but unavailable entry becomes available or NONE depending on whether its file
     * exists. A queued entry resumes downloading when the network allows, and a PLAYING or
     * STREAMING entry that is not current becomes STOPPED. Without a service, only the file checks
     * run. A true result redraws the list.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = Audio628213.this.playlist;
            AudioCacheService cache = Audio628213.this.cacheService;
            AudioService player = Audio628213.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                boolean storageAvailable = NetworkPolicy.isCacheAllowed();
                boolean networkAvailable = NetworkPolicy.isDownloadAllowed();
                if (player != null) {
                    boolean samePlaylist = Audio628213.this.playlist.matches(player.getPlaylist());
                    // When the service holds another playlist, isCurrent is always paired with
                    // samePlaylist below, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = Audio628213.this.playlist.size();
                    // isCancelled is checked for each row, so the cancel in onStop stops the loop
                    // between rows.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = Audio628213.this.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrent = AudioItem.areSame(item, currentItem);
                        if (cache.hasItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.available) {
                                if (!(storageAvailable && Audio628213.this.cachedFileExists(cache, cacheItem.fileName))) {
                                    cache.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && Audio628213.this.cachedFileExists(cache, cacheItem.fileName)) {
                                    cache.setAvailable(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                cache.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row gets STREAMING, PLAYING or PAUSED even when it
                        // has no cache entry yet. A stopped player leaves the state unchanged and
                        // does not mark a change.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (player.isPlaying()) {
                                newState = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!player.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            cache.setState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    int count = Audio628213.this.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = Audio628213.this.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (!cache.hasItem(uri)) continue;
                        CacheItem cacheItem = cache.getItem(uri);
                        if (cacheItem.available) {
                            if (storageAvailable && Audio628213.this.cachedFileExists(cache, cacheItem.fileName)) continue;
                            cache.setAvailable(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageAvailable && Audio628213.this.cachedFileExists(cache, cacheItem.fileName)) {
                                cache.setAvailable(uri, true);
                            } else {
                                cache.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && Audio628213.this.trackList != null) {
                RecyclerView.Adapter adapter = Audio628213.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
