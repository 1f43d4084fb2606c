/*
 * Shows one audio playlist with play, pause, seek, previous and next controls, and hands the
 * actual playback to a bound AudioService while an AudioCacheService tracks downloaded copies. The
 * playlist is either built directly from resource arrays or loaded and expanded by the
 * Audio628234_PlaylistManager service, whose result comes back as a local broadcast that
 * PlaylistManagerReceiver stores in `playlist`, passes to the audio service and shows in the
 * RecyclerView adapter. Both services and the three local receivers are bound or registered in
 * onStart and released in onStop, and the UI is kept current by the connection callback,
 * AudioServiceReceiver broadcasts and a once-a-second progress runnable. Context menu actions set
 * a track as a ringtone, notification or alarm sound after a WRITE_SETTINGS step and a storage
 * permission step, share it, fetch its metadata into a dialog, or drive downloads. Shuffle and
 * repeat modes are stored in shared preferences and read back whenever a mode is needed.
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
 * Implements the adapter's ItemClickListener and ContextMenuListener so that row taps and
 * long-press menus in the playlist come back to onItemClick and onCreateItemContextMenu, and
 * View.OnClickListener for the transport and mode buttons wired up in onCreate.
 */
public class Audio628234 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared helper that isParentReachable asks whether the parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getAppNameId, and it is passed
     * to AppInfo.getAppName when share text has to fall back to the app name.
     */
    int themeColor = -1;
    /**
     * Holds the pending sound request across permission dialogs and the system settings screen: 1
     * ringtone, 2 notification, 3 alarm, with -1 meaning nothing pending. Every path that ends the
     * request resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, paired with pendingRequestCode; -1
     * means none.
     */
    private int pendingRequestId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private Toast toast = null;
    /**
     * Starting tint for active controls until applyThemeColors replaces it from the toolbar theme
     * or swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat when off; applyThemeColors derives it by blending the toolbar
     * theme color with activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and an unbind or disconnect; code that needs a live
     * connection checks this rather than audioService.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrackAt don't bind twice while the
     * connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * Connection to AudioService; the connect callback reconciles the activity's playlist with the
     * one the service already holds and performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service instance is taken from the binder's serviceRef; everything below reads
            // audioService, so it has to be assigned before updatePlayerUi runs.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // Blink the elapsed time while paused.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist means nothing is playing, so the activity's
                // list becomes the service's without starting playback, since auto-play is turned
                // off and the start position reset.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopt the service's playlist and show it in the list
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. The track
                // starts only if the service is stopped, or paused on a different playlist, so a
                // paused track of this list is not restarted. Example: extra 2 with the service
                // paused on this same list plays nothing, but with the service stopped it plays
                // index 2. Either way the value is reset to -1 so a later rebind does not replay
                // it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Refreshed after the connection because the mode getters fall back to the service's
            // modes when preferences give nothing.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Runs on each blink tick while playback is paused; showTitleBlink stops it and forces the
     * time view back to visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time to the service's position, then reschedules itself one
     * second later only while the service reports playing, so the loop ends by itself on pause or
     * stop. A position of -1 means no position is known and is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if ((audioService == null) || (seekBar == null))
                return;

            int curPosition = audioService.getCurrentPosition();
            if (curPosition != -1) {
                seekBar.setProgress(curPosition);
                String timeText = TimeFormatter.format(curPosition);
                setCurrentTimeText(timeText);
            } else {
                seekBar.setProgress(curPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Recurse once a second, but only if we are playing
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioService audioService;
    /**
     * Set from bindService's return value in onStart and again on connection, so a failed bind
     * leaves it false and the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; once connected it selects the shared cache file, merges
     * this activity's own cache file into it, and starts a CacheSyncTask to reconcile cache
     * entries with files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio628234_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // CacheSyncTask reads the activity's fields directly, so its activity reference must
            // be set before execute.
            cacheSyncTask.activity = Audio628234.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistCallback = null;
        }
    };
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Mirrors the text last given to setTrackTitleText, even when the view is missing; it is saved
     * across recreation and compared with R.string.no_track to decide whether the title should be
     * replaced.
     */
    private String statusText;
    private AudioCacheApi playlistCallback;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo fields hold the content of track info dialog 2; showTrackInfo fills them,
     * onPrepareDialog shows them, and they survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; saved as "GettingTrackInfo" so the fetch can restart
     * after recreation, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Background metadata fetch started by onPrepareDialog for dialog 3; cancelled when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's URI by isNewHtml; a URI equal to it skips the HTML fetch
     * and shows an empty result at once.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Whether the resource arrays describe a playlist that needs the PlaylistManager to expand it;
     * decides between loading via the manager and building directly, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private int autoPlayTrack = -1; // passed to service bound handler
    private boolean autoPlayPending; // set if should play on load complete/error
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when refreshActionNeeded; null while the options menu does
     * not exist yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true when the playlist is expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * True while track info dialog 2 is meant to be open; cleared by its OK button or cancel, and
     * saved so onPrepareDialog only fills the dialog when it should be visible.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Created during construction on the main thread, so runnables posted from background fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds share text for one track as "title (artist, album, year)", leaving out empty parts
     * and the parentheses when all three are empty, then appends the URI for remote items.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a
     * title the URI alone is used, and the result is always wrapped in the R.string.listening_to
     * format.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String artistName = audioItem.artist;
                String albumTitle = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                text = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artistName;
                        if (hasAlbum)
                            text += ", " + albumTitle;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += albumTitle;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote tracks also carry their address so whoever receives the share can open
                // the stream.
                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                // No title, so share the track's address instead
                text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed. If storage write
     * permission is missing it either explains first through a confirm dialog or requests it
     * directly, and the answer arrives in onRequestPermissionsResult under the same request code.
     * If the permission is already granted, the request code is mapped to a RingtoneManager type
     * and setAsSound runs at once.
     */
    private void requestStoragePermissionAndSet(int requestCode, int clickedItemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestId = clickedItemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the stored
                                // pendingRequestCode, which holds the same code passed in.
                                ActivityCompat.requestPermissions(Audio628234.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request so no later permission
                                // result acts on it.
                                pendingRequestCode = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestId = -1;
                    }
                });

            } else {
                // No explanation needed: request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm;
            // any other code sets nothing but still clears the pending state.
            int ringtoneType = -1;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(clickedItemIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(clickedItemIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(clickedItemIndex, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestId = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON, passing the given age
     * limit in milliseconds. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver falls back to expandPlaylist on the second.
     */
    private void loadPlaylist(long expiryMillisecs) {
        Intent pmintent = new Intent("com.GalreNia.Audio628234.PlaylistManager.action.LOAD", null, this, Audio628234_PlaylistManager.class);
        pmintent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628234_playlist.json");
        pmintent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillisecs);
        startService(pmintent);
    }

    /**
     * Called with the outcome of a metadata fetch. It clears the fetch state immediately, then on
     * the main thread closes progress dialog 3, fills the trackInfo fields and opens info dialog
     * 2. Artist, album and year are set to empty so onPrepareDialog hides those sections; only the
     * title, the stream statistics and the description can show.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String metadataText;
                    // LoadResult.empty() is compared by identity and marks a fetch that produced
                    // nothing, which leaves only the plain title and description.
                    if ((result != null) && (result != LoadResult.empty())) {
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a song title it goes under the item title after
                        // a blank line; example: "Radio X", blank line, "Some Song".
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + eol + eol + result.getSongTitle() : item.title;
                        // A non-zero status is shown as online, zero as offline, followed by
                        // listener counts, peak, maximum and bitrate, each on its own line.
                        metadataText = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        metadataText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
                        metadataText += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
                        metadataText += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
                        metadataText += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // Failure to get metadata
                        trackInfoTitle = item.title;
                        metadataText = "";
                    }
                    trackInfoShoutcast = metadataText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, refreshes the
     * indicator, stores the mode under "PLAYLIST_MODE" and optionally shows a toast. The
     * activity's list is shuffled first; the service's list is shuffled only if its order now
     * differs from the activity's, so an instance shared by both (as after onServiceConnected
     * adopts it) is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        // Playlists are not the same
                        shuffleServicePlaylist = true;
                    }
                } else {
                    shuffleServicePlaylist = true;
                }
                if (shuffleServicePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        android.content.SharedPreferences settings = getPrefs();
        if (settings != null) {
            android.content.SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name so loadShuffleMode can parse it back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
     * restore the default shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, refreshes the indicator,
     * stores it under "REPEAT_MODE" and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIndicator(newMode);

        android.content.SharedPreferences settings = getPrefs();
        if (settings != null) {
            android.content.SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon with the active tint; ALL_TRACKS uses the plain
     * repeat icon tinted active, and OFF or anything else the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (newMode) {
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatBtn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE in `which`; the cancel listener covers back press or touches outside the
     * dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio628234.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hide or show play/pause buttons, depending on whether the
     * specified state is "playing" (or "buffering") or not.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The service counts as playing here only when its playlist matches this activity's, so
        // playback of another playlist still shows the play button.
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playing) {
                // Is playing/buffering
                playButton.setVisibility(View.GONE);
            } else {
                // Not playing/buffering
                playButton.setVisibility(View.VISIBLE);
            }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * False for a missing cache service or a null or empty file name; otherwise checks whether the
     * path the cache service resolves for that name exists on disk.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getPath(filename)).exists();
    }

    /**
     * Returns true only for a non-null string different from lastBadHtml; null input gives false.
     * Example: lastBadHtml null and URI "x" gives true.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null)
            isNew = !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * First step of setting a sound when the app cannot yet write system settings. OK opens the
     * system write-settings screen with request code 50, and onActivityResult then re-checks
     * access before moving to the storage permission step with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int clickedItemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestId = clickedItemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at the package com.GalreNia instead of the
                        // general list of apps.
                        intent.setData(Uri.parse("package:com.GalreNia"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestId = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the service's
     * place. If the service holds an equal but separate playlist, its current track is carried
     * over by index when the new list has the playing item there. Otherwise the playing item
     * is looked up in the new list, first as an item and then by its URI. Example: the service is
     * on index 3, "b.mp3", and the new list has an extra entry before it. Index 3 no longer holds
     * that item, so indexOf finds it at 4 and the new list is set to 4.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Runs before the comparisons that decide whether the new list inherits the service's
            // position.
            Playlist.checkState();
            // In the receivers `playlist` already refers to newPlaylist, so this asks whether the
            // service holds an equal list; only a different but matching list needs its current
            // index carried over.
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A service playlist of another identity is left alone and the new list is not
                // given to the service.
                if (!servicePlaylist.matches(newPlaylist)) {
                    // Playlists don't match
                    return;
                }

                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only when the new list's item there is the one
                // actually playing. -1 means it has no current index.
                if ((trackIndex == -1)
                        || (!AudioItem.areSame(newPlaylist.getItem(trackIndex),
                        audioService.getCurrentItem()))) {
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
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The new list takes the service's playback state so the rows show playing or paused
            // correctly.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * A single Toast is reused and its text replaced, so quick successive messages replace one
     * another instead of queueing up.
     */
    private void showToast(String toastMsg) {
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Chooses the active and inactive tints and applies them to the controls. A base color of -1
     * means derive it: the contrast color of the toolbar theme's color becomes active, and if no
     * toolbar theme attribute resolves, activeColor keeps its previous value. Inactive is the
     * theme color blended with active, or equal to active without a theme. Called from onCreate
     * with -1 and again from onToolbarSwatchReady.
     */
    private void applyThemeColors(int swatchThemeBaseColor) {
        if (swatchThemeBaseColor == -1) {
            // Derive the color from the toolbar theme
            int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                swatchThemeBaseColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, textTheme));
                activeColor = swatchThemeBaseColor;
            }
        } else {
            activeColor = swatchThemeBaseColor;
        }
        inactiveColor = activeColor;
        int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, textTheme), activeColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null)
            btn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null)
            btn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator tint them active when their mode is on.
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony when the type is a ringtone. Each failure shows a long toast and
     * stops. The work itself goes to SetRingtoneService with the item, the playlist folder and the
     * type, and that service reports back through the RINGTONE_SET or ERROR broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int clickedItemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String name = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, name, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(clickedItemIndex))
                item = playlist.getItem(clickedItemIndex);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Also reached when the playlist exists but the index is out of range.
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Devices whose phone type is NONE cannot use a ringtone, while notification and alarm
        // sounds still proceed.
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Let the service set the sound in the background.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts playback of one row. The playlist's current index is set first, the item is looked up
     * through the adapter, and the method returns if there is no such item or no service. The
     * service is then given the playlist and a play action carrying the index. Resetting titleView
     * makes updatePlayerUi rewrite the title from the service's now-playing text, and if the
     * service is not bound the same intent is used to bind, with onServiceConnected finishing the
     * UI update.
     */
    private void playTrackAt(int clickedItemIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(clickedItemIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(clickedItemIndex);
        if ((item == null) || (audioService == null))
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The play request goes through startService as well as the binding so playback can keep
        // running after the activity unbinds in onStop.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.GalreNia.extra.TRACK_INDEX", clickedItemIndex);
        startService(intent);

        titleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, and callers here pass only the three sound types.
     */
    private String getSoundTypeName(int type) {
        int typeNameRef = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeNameRef = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRef = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRef = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeNameRef);
    }

    /**
     * Records the text in statusText before the view lookup, so the value is kept even if the
     * layout has no title view.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the PlaylistManager. An empty
     * playlist carrying this id, the stored modes and the owner class is registered as the
     * manager's current playlist, then the EXPAND request passes the four array resource ids and
     * asks for the result to be saved to the JSON file. The spinner stays on until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent pmintent = new Intent("com.GalreNia.Audio628234.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628234_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio628234/playlist_16";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = getClass().getName();
        Audio628234_PlaylistManager.setCurrentPlaylist(expander.build());
        pmintent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628234_track_files);
        pmintent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628234_track_titles);
        pmintent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628234_track_descriptions);
        pmintent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628234_track_types);
        pmintent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628234_playlist.json");
        pmintent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmintent);
        showRefreshSpinner();
    }

    /**
     * Shows `playlist` in the list, creating the adapter the first time with this activity in its
     * context and listener roles, then scrolls back to the saved position. With a playlist and a
     * bound service it also performs a pending auto-play, under the same rule as
     * onServiceConnected: only if the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio628234));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist == null) || (audioService == null))
            return;

        boolean samePlaylist = false;
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            samePlaylist = playlist.matches(servicePlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && (!samePlaylist))) {
                playTrackAt(autoPlayTrack);
            }
            // Only the explicit track request is reset here; autoPlayPending is cleared after
            // either branch by the last step.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            Playlist servicePlaylist = audioService.getPlaylist();
            samePlaylist = playlist.matches(servicePlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && (!samePlaylist))) {
                playTrackAt(0);
            }
        } else {
            // Nothing was requested, so the pending flag stays as it was.
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Shared preferences file that holds the shuffle and repeat modes, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode. The playlist's mode, then the service's, then OFF are used
     * only when loadRepeatMode yields null, which happens only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode defaultRepeatMode = loadRepeatMode();
        if (defaultRepeatMode == null) {
            if (playlist != null)
                defaultRepeatMode = playlist.repeatMode;
            else if (audioService != null)
                defaultRepeatMode = audioService.getRepeatMode();
            else
                defaultRepeatMode = Playlist.RepeatMode.OFF;
        }
        return defaultRepeatMode;
    }

    /**
     * Same fallback order as getRepeatModeOrDefault, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode defaultMode = loadShuffleMode();
        if (defaultMode == null) {
            if (playlist != null)
                defaultMode = playlist.shuffleMode;
            else if (audioService != null)
                defaultMode = audioService.getShuffleMode();
            else
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return defaultMode;
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF's name when absent; valueOf throws if the stored text
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode newMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            newMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return newMode;
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL's name when absent; valueOf throws if the
     * stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode newMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            newMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return newMode;
    }

    /**
     * Scrolls to the "listIndex" saved by saveListPosition, defaulting to the top.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings == null)
            return;
        listIndex = settings.getInt("listIndex", 0);

        if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's player state and current track, in the activity's private preferences. Example:
     * rows 4 and 5 fully visible stores 4.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings == null)
            return;
        android.content.SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Despite the name, returns true whenever the service's playlist matches this activity's,
     * whatever the play state; false without a service or a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean r = false;
        if (audioService == null)
            return r;
        if (playlist == null)
            return r;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.matches(servicePlaylist);
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant; on older versions the
     * method returns true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only phone type NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; before the options menu exists it only sets
     * startProgressWhenReady so onCreateOptionsMenu can call this again.
     */
    private void showRefreshSpinner() {
        boolean startItLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startItLater = false;
        }
        startProgressWhenReady = startItLater;
    }

    /**
     * Also clears any deferred spinner request, so a menu created later does not start it.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the whole player area from the service. The seek bar is looked up again on each
     * call and nothing happens if the layout has none. When the service plays this activity's
     * playlist the bar is enabled with the track's duration as its maximum, the position, times
     * and title are filled in, and the progress loop starts if playing. Otherwise the bar is
     * disabled and reset, "no track" is shown and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // There is something to play
                int maxPosition = audioService.getDuration();
                seekBar.setMax(maxPosition);

                // The title is replaced only when the view has not been cached, no status is
                // known, or the status is the "no track" text, so a message set through
                // setTrackTitleText survives until one of those holds.
                if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))
                ) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitleText(title);
                }
                String currentTime = "0:00";
                int curPosition = audioService.getCurrentPosition();
                if (curPosition != -1) {
                    seekBar.setProgress(curPosition);
                    currentTime = TimeFormatter.format(curPosition);
                } else {
                    // No position known yet
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                int duration = audioService.getDuration();
                setTotalTimeText(
                        duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the self-repeating progressRunnable, which stops by itself once the
                // service is no longer playing.
                if (audioService.isPlaying()) {
                    // If playing, start a progress timer
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Set again on each refresh; only user drags seek, and only while the service still
            // plays this activity's playlist, though the elapsed time follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                    if ((fromUser) && (audioService != null)) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar sb) {
                }
            });

            updatePlayPauseButtons((audioService.isPlaying()));
        } else {
            // Nothing to play
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showTitleBlink();
            // Relies on recyclerView having been assigned in onCreate.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers the current playlist with the PlaylistManager statically and asks it to write the
     * JSON file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent pmintent = new Intent("com.GalreNia.Audio628234.PlaylistManager.action.SAVE", null, this, Audio628234_PlaylistManager.class);
        pmintent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628234_playlist.json");
        Audio628234_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmintent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Despite the name, stops the blinking and forces the elapsed time visible; it does nothing
     * until currentTimeView has been looked up.
     */
    private void showTitleBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int clickedItemIndex) {
        // Named clickedItemIndex rather than trackIndex since index should be the same as the trackIndex.
        // A negative index means the track index is unknown, and nothing should happen.
        if (clickedItemIndex >= 0) {
            playTrackAt(clickedItemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the playlist index; onContextItemSelected reads both back. Track
     * info is offered only for an existing item, and the ringtone entry only when telephony is
     * available.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        // The cache entries are offered for a track the cache service can download.
        if ((audioItem != null) && audioItem.isDownloadable() && (audioCacheService != null)) {
            audioCacheService.addMenuEntries(menu, index, audioItem.uri);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628234_activity_title);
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
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 matches the settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is still pending, the flow continues to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean granted = canWriteSettings();
                if (granted) {
                    if ((pendingRequestCode != -1) && (pendingRequestId != -1))
                        requestStoragePermissionAndSet(pendingRequestCode, pendingRequestId);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Handles the control buttons by id; play, pause and stop do nothing until the service is
     * bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService == null)
                return;
            // Play gives the service this activity's playlist and starts from its current index,
            // or index 0 without a playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // While the service plays this playlist the request goes to the service; otherwise
            // only the playlist's own current index moves back and the list is redrawn, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: service next action, or advancing the local index with
            // reason MANUAL.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatModeOrDefault();
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index from onCreateItemContextMenu, and -1 is passed to the
     * superclass. The sound entries check write-settings access first and storage permission
     * second. Example: notification on index 5 without write access shows the explanation, opens
     * the settings screen with code 50, then onActivityResult calls
     * requestStoragePermissionAndSet(2, 5), which ends in setAsSound(5, TYPE_NOTIFICATION).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int clickedItemIndex = item.getItemId();

        if (clickedItemIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, clickedItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, clickedItemIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, clickedItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, clickedItemIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, clickedItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, clickedItemIndex);
                    }
                }
                break;
            case 4: // share
                // Shares the row's track as plain text through the system chooser for ACTION_SEND.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(clickedItemIndex);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            // The selected item is stored before showDialog(3), because onPrepareDialog for that
            // progress dialog is what starts the metadata fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(clickedItemIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15: // play now
                playTrackAt(clickedItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Downloads the track and plays it when done. The play intent for AudioService carries
            // the index, playlist id, manager action prefix, title and a PendingIntent that
            // reloads the playlist JSON. Each PendingIntent gets a fresh request code from
            // IdGenerator, because PendingIntents that differ only in extras would otherwise
            // resolve to the same one. A bound cache service starts the download directly;
            // otherwise the cache service is started with a DOWNLOAD intent that carries the play
            // intent as AUTOPLAY_INTENT.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(clickedItemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && (!audioItem.type.isLiveStream())) {
                        int cacheServiceRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", clickedItemIndex);
                        serviceIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            serviceIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
                        serviceIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628234_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            serviceIntent.putExtra("com.GalreNia.extra.TITLE", title);
                        Intent loadIntent = Audio628234_PlaylistManager.createLoadIntent(this, "Audio628234_playlist.json");
                        serviceIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingResultIntent = PendingIntent.getService(this, cacheServiceRequestCode, serviceIntent, 0);
                        if (pendingResultIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingResultIntent);
                        } else {
                            Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                            intent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", pendingResultIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download without playing; goes to the bound cache service or, if not bound, through
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(clickedItemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(clickedItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19: // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(clickedItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            // Pauses only if the row is the current track of this playlist in the service; any
            // other row is ignored.
            case 16: // pause
                if ((audioService == null) || (playlist == null))
                    break;

                boolean stop = false;
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (isPlayingCurrentPlaylist)
                    stop = playlist.isCurrentIndex(clickedItemIndex);

                if (stop) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if ((audioService == null) || (playlist == null))
                    break;

                stop = false;
                isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (isPlayingCurrentPlaylist)
                    stop = playlist.isCurrentIndex(clickedItemIndex);

                if (stop) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the playing row the service seeks to 0 and the cached progress is reset; for any
            // other row only the cached progress is reset, which needs the bound cache service.
            // The list is redrawn when either happened.
            case 18: // rewind to start
                if ((audioService == null) || (playlist == null))
                    break;

                stop = false;
                isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (isPlayingCurrentPlaylist)
                    stop = playlist.isCurrentIndex(clickedItemIndex);

                boolean seekToStart = false;
                if (stop) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(clickedItemIndex), 0);
                    }
                    seekToStart = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(clickedItemIndex), 0);
                    seekToStart = true;
                }
                if (seekToStart) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then decides where the playlist comes
     * from. If the PlaylistManager is idle, an expandable playlist is loaded through it and any
     * other playlist is built straight from the resource arrays. If the manager is busy, only the
     * flags and spinner are restored and the result arrives later as a broadcast to the receivers
     * registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628234_activity_title);

        // Prepare controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id they have in
            // R.layout.music_controls instead of taking the stub's id.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        controlButton = (ImageButton) findViewById(R.id.next);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the result is used without a null check here and
        // in several other methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAppNameId(this);

        boolean startPlaylistService = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running before recreation forces a playlist load with age
            // limit 0 below.
            startPlaylistService = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        autoPlayPending = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The manager reports a load or expansion already in progress; starting another one here
        // would duplicate it.
        if (!Audio628234_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628234_track_types, R.array.Audio628234_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the same value onRestart passes.
                long expiryMilliSecs = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || startPlaylistService)
                    expiryMilliSecs = 0;
                loadPlaylist(expiryMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio628234/playlist_16";

                Playlist.PlaylistExpander e
                        = expander.fromResources(this,
                        R.array.Audio628234_track_files,
                        R.array.Audio628234_track_titles,
                        R.array.Audio628234_track_descriptions,
                        R.array.Audio628234_track_types);
                e.loadMode = Playlist.LoadMode.AUTOMATIC;
                e.shuffleMode = getShuffleModeOrDefault();
                e.repeatMode = getRepeatModeOrDefault();
                e.ownerClassName = getClass().getName();

                playlist = e.build();

                // On a fresh instance audioService is still null here because binding starts in
                // onStart, so any auto-play is done later by onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation these flags come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628234_track_types, R.array.Audio628234_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio628234_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Sets provisional tints from the toolbar theme; onToolbarSwatchReady applies the swatch
        // colors later.
        applyThemeColors(-1);
    }

    /**
     * Builds managed dialog 3, the cancellable progress shown during a metadata fetch, and dialog
     * 2, the track info view whose contents onPrepareDialog fills each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater li;

        switch (id) {
            case 3:
                ProgressDialog progressBar = new ProgressDialog(this);
                progressBar.setMessage(getString(R.string.getting_track_info));
                progressBar.setIndeterminate(true);
                progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressBar;
            case 2:
                li = LayoutInflater.from(Audio628234.this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(Audio628234.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when the playlist is expandable, and a spinner requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position first so restoreListPosition can scroll back after the
     * expanded playlist arrives. Share prefers the service's now-playing text plus the URI of a
     * remote track, then the playlist's current item, then the app name. The shuffle cases leave
     * handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                handled = true;
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1)
                    text = buildListeningText(playlist.getCurrentItem());
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices apply only once a playlist exists; without one the superclass
            // handles the item.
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
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here so restoreListPosition can return to the same rows after recreation or a
        // refresh.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; each section's heading, divider line and text
     * are hidden together when its value is empty. Dialog 3 starts the metadata fetch for
     * pendingTrackItem. Live streams use HtmlTrackInfoTask unless isNewHtml rejects the URI, which
     * shows an empty result at once. Asset tracks read an asset file descriptor, and other tracks
     * use StreamTrackInfoTask on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Managed dialogs are also prepared when restored after recreation, so nothing is
                // filled unless the dialog is meant to be showing.
                if ((!showingTrackInfo) || (trackInfoView == null))
                    break;

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                TextView textView;

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll view needs to be done later
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting lets the ScrollView finish layout first; scrolling before
                            // its content is measured would not reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean validUrl = isNewHtml(item.uri);
                        if (validUrl) {
                            pendingTrackItem = item;
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio628234TrackLoadCallback(this, item));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new Audio628234TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    // The playlist folder is joined to the asset name; example:
                                    // folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // A failed openFd still ends in the info dialog, built on the
                                    // main thread without metadata.
                                    handler.post(new Audio628234ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item the error runnable is posted instead of starting a
                    // fetch.
                    handler.post(new Audio628234ErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Runs before the menu is shown, checking the submenu entries that match the current shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                boolean isSequential = (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL);
                int menuItemId = (isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionAndSet and map to the three sound types; an
     * empty grantResults array means the request was cancelled. The pending request is cleared
     * after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestId = -1;
    }

    /**
     * For an expandable playlist the manager's stored status decides the refresh: EXPANDED expands
     * again from the resources, SAVED reloads the JSON with the one-day limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio628234_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expiryMilliSecs = 86400000L;
                loadPlaylist(expiryMilliSecs);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action unless a binding exists or is pending, binds the
     * cache service if not bound, and registers the three local receivers. Each receiver is
     * created only when its field is null, and onStop unregisters and nulls it, so every
     * registration is paired with exactly one unregistration.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.GalreNia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.GalreNia.Audio628234.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before the new connection completes, so it works with whatever audioService
        // reference is present; onServiceConnected refreshes again once connected.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
     * titleView and seekBar are cleared so the next lookups find the current layout.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && (!Audio628234_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but had not connected yet, so the
        // pending connection is released.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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

        hideRefreshSpinner();
    }

    /**
     * A primary color of -1 means the swatch has none and the controls keep their background; the
     * base color is passed on, where -1 again means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryRgbColor, int swatchThemeBaseColor) {
        if (swatchPrimaryRgbColor != -1) {
            toolbarColor = swatchPrimaryRgbColor;
            LinearLayout mediaControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsView != null) {
                mediaControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchThemeBaseColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts from AudioService, but ignores all of them while the service
     * plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant for valueOf to
                // parse it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already shows the pause button and a zeroed position before any
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }
                        updatePlayPauseButtons(true);

                        showTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        showTitleBlink();
                        break;
                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        // On stop the title is cleared, except when it already reads "no track".
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitleText("");
                        break;
                }
                // The rows are redrawn after every state change so each row's play state is
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the SEEK_POSITION extra is missing.
                    int currentPosition = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                String title;
                // An empty now-playing text shows "no track"; a real text is replaced by an empty
                // title while the service is stopped, matching what the Stopped state shows.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    title = getString(R.string.no_track);
                else {
                    title = nowPlayingText;
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    )
                        title = "";
                }
                setTrackTitleText(title);
            } else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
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

    /**
     * Receives PlaylistManager results: a loaded or expanded playlist replaces `playlist`, a
     * missing saved playlist triggers an expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoStart = false;
                if (audioService != null) {
                    // Evaluated before `playlist` is replaced, so the service's list is compared
                    // with the previous one; a service without a playlist counts as matching.
                    boolean hasSameIdentity
                            = ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().matches(playlist));
                    if (hasSameIdentity)
                        autoStart = true;
                }
                // The stored modes override the ones in the loaded file.
                Playlist.RepeatMode loadedRepeatMode = Audio628234.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode loadedShuffleMode = Audio628234.this.getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio628234_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();
                    // Written back so the saved file carries the modes just applied.
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart = false;
                if (audioService != null) {
                    boolean hasSameIdentity
                            = ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().matches(playlist));
                    if (hasSameIdentity)
                        autoStart = true;
                }
                Playlist.RepeatMode loadedRepeatMode = Audio628234.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode loadedShuffleMode = Audio628234.this.getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio628234_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();
                    // No save step here, since the expand request already asked the manager to
                    // save the result.
                    if (autoStart) {
                        audioService.setPlaylist(Audio628234.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner ends even when no expanded playlist was available.
                Audio628234.this.hideRefreshSpinner();
            } else if ("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Good
            } else if ("com.GalreNia.Audio628234.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText holds the broadcast's STATUS extra and hides the field of
                // the same name.
                String statusText = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with what the service is
     * playing, off the main thread. The loop checks isCancelled on each step so onStop can end it
     * early, and the task returns whether any entry changed so onPostExecute redraws the list only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio628234 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;

            if ((activity.playlist == null) || (cacheService == null)) {
                return Boolean.valueOf(changed);
            }

            String uriStr;

            // NetworkPolicy decides whether cached files count at all and whether queued downloads
            // may start now.
            boolean canWriteFiles = NetworkPolicy.isCacheAllowed();
            boolean autoDownload = NetworkPolicy.isDownloadAllowed();

            CacheItem cacheItem;
            CacheItem.CacheState cacheState;

            int index, count;

            if (null != audioService) {
                AudioItem item;

                boolean isPlayingCurrentPlaylist = activity.playlist.matches(audioService.getPlaylist());

                if (isPlayingCurrentPlaylist) {
                    item = audioService.getCurrentItem();
                } else {
                    // No item of this list is playing, so a placeholder item stands in for the
                    // current one.
                    item = AudioItem.empty();
                }

                for (index = 0, count = activity.playlist.size();
                     (index < count) && (!isCancelled());
                     ++index) {
                    AudioItem canditate = activity.playlist.getItem(index);
                    if (canditate == null)
                        continue;
                    uriStr = canditate.uri;
                    boolean isCurrent = AudioItem.areSame(canditate, item);

                    if (cacheService.hasItem(uriStr)) {
                        cacheItem = cacheService.getItem(uriStr);
                        if (cacheItem.available) {
                            // An entry marked available loses that flag when caching is not
                            // allowed or its file no longer exists.
                            if (!(canWriteFiles && activity.cachedFileExists(cacheService, cacheItem.fileName))) {
                                cacheService.setAvailable(uriStr, false);
                                changed = true;
                            }
                        } else {
                            cacheState = cacheItem.state;
                            // A finished download not yet marked available becomes available if
                            // its file exists, otherwise it returns to NONE so it can be
                            // downloaded again.
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                if (canWriteFiles && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setAvailable(uriStr, true);
                                } else {
                                    cacheService.setState(uriStr, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        cacheState = cacheItem.state;
                        // A queued entry starts downloading only when downloads are allowed and
                        // the item is downloadable and not a live stream.
                        if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                            if (canditate.isDownloadable()) {
                                if (!canditate.type.isLiveStream()) {
                                    cacheService.download(canditate.uri);
                                }
                            }
                        } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                && ((!isPlayingCurrentPlaylist) || (!isCurrent))
                        ) {
                            changed = true;
                            cacheService.setState(uriStr, CacheItem.CacheState.STOPPED);
                        }
                    }

                    // The current track gets its state from the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused, and no change otherwise.
                    if (isPlayingCurrentPlaylist && isCurrent) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                changed = true;
                                cacheService.setState(uriStr, CacheItem.CacheState.STREAMING);
                            } else {
                                changed = true;
                                cacheService.setState(uriStr, CacheItem.CacheState.PLAYING);
                            }
                        } else if (audioService.isPaused()) {
                            changed = true;
                            cacheService.setState(uriStr, CacheItem.CacheState.PAUSED);
                        }
                    }
                }

            } else {
                // Without a service there is no playback state, so only file availability is
                // reconciled.
                for (index = 0, count = activity.playlist.size();
                     (index < count) && (!isCancelled());
                     ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null)
                        continue;
                    uriStr = item.uri;
                    if (cacheService.hasItem(uriStr)) {
                        cacheItem = cacheService.getItem(uriStr);
                        if (cacheItem.available) {
                            if (canWriteFiles && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                // An available entry whose file is still present needs no change.
                                continue;
                            }
                            cacheService.setAvailable(uriStr, false);
                            changed = true;
                        } else {
                            cacheState = cacheItem.state;
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                if (canWriteFiles && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setAvailable(uriStr, true);
                                } else {
                                    cacheService.setState(uriStr, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be refreshed here; the
            // result is the Boolean returned by doInBackground.
            boolean changed = ((Boolean) result).booleanValue();

            if ((!isCancelled()) && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
