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
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshTrackList passes `this` for both adapter
 * callbacks when it creates the adapter.
 */
public class Audio628212 extends AndromoActivity
                      implements View.OnClickListener,
                                 PlaylistAdapter.ItemClickListener,
                                 PlaylistAdapter.ContextMenuListener {

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means the app-name resource is not yet resolved; onCreate fills it from
     * AppInfo.getAppNameId, and the share handlers use it for the fallback "listening to" text.
     */
    int titleResId = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * The pair records which sound (a REQUEST_SAVE_AS_* code) and which row a ringtone request is
     * for, while it waits for a dialog, the write-settings screen or a permission answer. -1 in
     * either means nothing is pending, and every path that ends a request sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /*******************************************************
     * Broadcast Receivers
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles four of the five registered actions from the audio service: state change,
         * position, now-playing text and error. A TRACK_CHANGED broadcast matches none of the
         * branches and changes nothing.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // While the service plays another playlist, its broadcasts would otherwise overwrite
            // this screen's title, time and seek bar, so they are dropped here.
            if (!isPlayingThisPlaylist()) return;

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                // The state extra has to be a PlaybackState constant name. A null or unknown string
                // makes Enum.valueOf throw inside the receiver.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing: the title comes straight from the service, the pause button shows
                    // at once, and the time goes back to 0:00 before the new track reports a
                    // position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    } case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    } case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    } case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                
                // Each state change rebinds every row, so the adapter can redraw any per-track
                // state marks.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration, so it is used as the progress value
                    // directly.
                    int position = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is dropped to
                // "" when the service is stopped and the title is not already no_track, matching
                // the blanking done for the Stopped state.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.GalreNia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.GalreNia.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message replaces the track title,
                // and a null message leaves the title as it was.
                String message = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * statusText keeps the last title text so instance state can save it and other code can
     * compare it with no_track. The view is looked up lazily because onStop clears titleView and
     * playTrackAt resets it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the time view up on first use and does nothing when the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * "Playing" counts only when the service's list matches this one, so a service busy with
     * another list leaves the play button visible. Exactly one of play and pause is shown whenever
     * both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a list that playlist.matches accepts, in any playback state,
     * paused and stopped included.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Stopping the blinker can leave the time view INVISIBLE mid-blink, so it is forced back to
     * VISIBLE. Nothing happens while the time view has not been looked up.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Re-looks the seek bar because onStop sets the field to null.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Takes one of two paths. When the service holds this list, it enables the seek bar, loads
     * max, position, times and title, installs the drag listener, sets the buttons from isPlaying
     * and returns. In every other case it disables the bar and shows a reset "no track" state. The
     * seek bar is looked up again on every call, so the reference is fresh after onStop.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so a progress value is a position in the
                    // same units that seekTo takes and TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is applied only when the title is empty or shows
                    // no_track, so an error message or stream text already on screen is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    // The service reports -1 when the position is unknown; the bar then sits at 0
                    // and the label reads 0:00. The same rule applies to the duration just below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // progressUpdater is scheduled only while audio is playing, and it reschedules
                    // itself each 1000 ms for as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek. The setProgress calls from progressUpdater and the
                // broadcasts arrive with fromUser false, so they never send a seek back to the
                // service. The time label follows the drag even when the service has moved to
                // another list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar bar) {}

                    @Override public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when there is no service or it holds another list. The bar is disabled, so
            // the user cannot seek a track this screen does not own.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's replies. LOADED and EXPANDED install the list, NOT_LOADED
     * starts an expansion from resources, and ERROR can stop the refresh spinner. A PLAYLIST_SAVED
     * broadcast matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced. It is true when the service has no list
                // at all or one matching the old list. Example: a service with a null playlist
                // gives true, so it receives the new list below.
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                // Read before the swap, so the newly loaded list takes the saved shuffle and
                // repeat preferences instead of whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager shares its result through this static holder instead of through the
                // broadcast extras; a null result leaves the screen unchanged.
                Playlist list = Audio628212_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now with the current modes and the service's index, is
                    // written back through the manager at once.
                    savePlaylist();
                    // wasPlaying implies audioService was non-null when it was computed, so the
                    // service call here has a receiver.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // refreshPlaybackUi never starts the blinker, so a service already paused on
                    // this list needs it started here to show the paused look.
                    refreshPlaybackUi();
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved list, so the list is rebuilt from the resource
                // arrays; the reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as LOADED, except that nothing is saved here (the EXPAND intent
                // already asks the manager to save) and the playback UI is not refreshed. The
                // spinner stops even when the holder returned null.
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio628212_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.GalreNia.Audio628212.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist list) {
        // With a null service or null list nothing happens at all, including the hand-over at the
        // end.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The comparison is with the activity's own playlist field, not with `list`. When
                // the service already holds an equal list, the index repair is skipped and only
                // the player state and hand-over run.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that does not match the new one is left alone: the method
                    // returns before setPlaylist, so the service keeps playing its own list.
                    if (!servicePlaylist.matches(list)) {
                        return;
                    }
                    // The service list's own index can fall behind the item actually playing. When
                    // it is -1 or the new list holds another item there, the position is looked up by
                    // item, and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 3, but item 3 of the new list is not
                    // the service's current item. The item is then searched by identity, then by
                    // URI. When neither finds it, index stays -1, isValidIndex rejects it, and the
                    // new list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(list.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the list so saveListPosition can
                // store it with the current track.
                list.playerState = audioService.getState();
            }
            // Every hand-over resets startPosition to 0. The other places that call setPlaylist do
            // the same.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager service to read the saved playlist JSON. maxAgeMillis is passed as the
     * oldest saved copy it should accept. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.GalreNia.Audio628212.PlaylistManager.action.LOAD",
                null, this, Audio628212_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME",
                "Audio628212_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /*******************************************************
     * Menu functions
     */

    private MenuItem refreshItem;
    /**
     * Remembers a spin request made while the refresh menu item did not yet exist;
     * onCreateOptionsMenu replays it, and instance state saves it across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu. It is set only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefresh;
    
    /**
     * When the menu is not built yet, only the flag is set; once the item exists, its action view
     * is expanded at once and the flag cleared.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Null or empty messages are ignored. One Toast is created lazily and reused by setting its
     * text, rather than a new one per message.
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
     * The same listener serves both buttons, so it must tell them apart by the `which` value. Back
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The task reference and pending item are cleared at once, on the calling thread. The dialog
     * work is posted to handler, which runs on the thread that created the activity, where the
     * managed dialogs are shown.
     */
    private void showTrackInfo(final AudioItem item,
                                 final LoadResult metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override public void run() {
                removeDialog(AUDIO_GETTING_TRACK_INFO);
                // Compared by identity: LoadResult.empty() is the shared "no data" value, and
                // it leads to the plain-title layout.
                if (metadata != null && metadata != LoadResult.empty()) {
                    String nl = System.getProperty("line.separator");
                    // The song title, when present, goes under the title after a blank line, as
                    // in "Title\n\nSong".
                    trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                            item.title + nl + nl + metadata.getSongTitle() : item.title);
                    // The status text is five lines joined by the platform line separator: online
                    // or offline (status non-zero means online), current and unique listeners,
                    // peak listeners, maximum listeners, and bitrate.
                    trackInfoShoutcast = (
                            getString(metadata.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + nl +
                                    getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners, metadata.uniqueListeners) + nl +
                                    getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners) + nl +
                                    getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners) + nl +
                                    getString(R.string.metadata_bitrate,
                                            metadata.bitrate) );
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are cleared so values from an earlier file-track dialog
                // are not shown for a stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(AUDIO_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * player state name and current track index. getPreferences uses this activity's private file,
     * which is separate from getPrefs; commit writes it before returning.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat settings under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw, and null is returned only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return (preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return (preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * The stored preference wins. Because loadSavedShuffleMode already supplies SEQUENTIAL for an
     * empty store, the playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Same precedence as getShuffleMode, with OFF as the default the preferences supply when
     * nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * From API 23 writing system settings needs a user grant checked at run time; earlier versions
     * have no such check, so this returns true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    /**
     * Note the argument order (row first, sound code second), the reverse of
     * setSoundWithPermission. OK opens the system write-settings screen for this package, and
     * onActivityResult continues with REQUEST_WRITE_SETTINGS. Any other button or a cancel drops
     * the pending request.
     */
    private void requestWriteSettingsAndSet(final int itemIndex, int soundType) {
        pendingRequestType = soundType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.GalreNia"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            } case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The checks run in this order, each ending with a toast: external storage mounted, a playlist
     * present, a valid row, not a live stream, and telephony for ringtones. soundType here is a
     * RingtoneManager TYPE_* value, not a REQUEST_SAVE_AS_* code. The work itself is done by
     * SetRingtoneService, given the item, the playlist folder and the type.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value, such as a REQUEST_SAVE_AS_*
     * code, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            } case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            } case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            } default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(resId);
    }

    /**
     * soundType is a REQUEST_SAVE_AS_* code, also used as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. Without the storage permission, a
     * rationale dialog or a direct request is shown. With it, the code is mapped to a
     * RingtoneManager type, the sound is set at once, and the pending pair is cleared.
     */
    private void setSoundWithPermission(final int soundType, final int itemIndex) {
        pendingRequestType = soundType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingRequestType when OK
                                        // is tapped, so it carries whichever request is pending at
                                        // that moment.
                                        ActivityCompat.requestPermissions(
                                                Audio628212.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);
                                        break;
                                    } case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        soundType);
            }
        } else {
            int type;
            switch (soundType) {
                case Audio628212.REQUEST_SAVE_AS_RINGTONE: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setItemAsSound(itemIndex, type);
                    break;
                } case Audio628212.REQUEST_SAVE_AS_NOTIFICATION_SOUND: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setItemAsSound(itemIndex, type);
                    break;
                } case Audio628212.REQUEST_SAVE_AS_ALARM_SOUND: {
                    type = RingtoneManager.TYPE_ALARM;
                    setItemAsSound(itemIndex, type);
                    break;
                }
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True for a non-null URI that differs from lastHtml. lastHtml holds the last stream URI whose
     * HTML lookup returned null, so asking again for that stream skips the fetch.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Written from the HTML task's callback and kept across recreation through instance state.
     */
    volatile String lastHtml;

    /**
     * SEQUENTIAL sets the shuffle drawable in the inactive colour; SHUFFLE only recolours it with
     * the active colour. Any other mode falls through into the SEQUENTIAL case. The colours come
     * from applyThemeColors.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                default: {
                }
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon in the active colour. Any other mode falls
     * through to OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                default: {
                }
                case OFF: {
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The activity's list is shuffled first. The service's list gets the mode too, and is shuffled
     * only if hasSameOrder says it differs from the activity list, so a list already in the
     * activity's order is not reshuffled. The local `playlist` shadows the field, hence
     * `this.playlist`. The mode is persisted, and a toast is shown only when a message is given:
     * button clicks pass one, menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist playlist = null;
        if (audioService != null) playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first, then the activity's list. The icon and stored preference follow
     * even when both are null, so a repeat button tap with no list still switches the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the share line. With title T, album A, artist R and year Y, the text is "T (A, R,
     * Y)"; with only an artist, "T (R)". A remote item then gets " " and its URI appended, and an
     * item with no title yields its URI alone. The result always goes through the listening_to
     * format, even for a null item, where the argument is "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                message = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, message);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty list with the fixed id, current modes and owner class, and places it in the
     * manager's shared holder before the EXPAND intent goes out. The intent carries the four
     * resource array ids and the file name, and asks for a save after expanding. The spinner
     * starts here and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.GalreNia.Audio628212.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio628212_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio628212/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio628212_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628212_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628212_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628212_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628212_track_types);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME",
                "Audio628212_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Publishes the activity's list in the manager's holder, then asks for a save under the same
     * file name that startPlaylistLoad reads back.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.GalreNia.Audio628212.PlaylistManager.action.SAVE",
                null, this, Audio628212_PlaylistManager.class);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME",
                "Audio628212_playlist.json");
        Audio628212_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and only swaps the list afterwards, then restores the scroll
     * position. Auto-play runs only when both list and service exist. autoPlayTrack is consumed
     * whether or not it played, and autoPlayFirst is cleared only when one of the two auto-play
     * branches ran.
     */
    private void refreshTrackList() {
        if (this.trackList == null) return;
        
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio628212));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        
        if (playlist != null && audioService != null) {
            // An auto-play request is honoured only if the service is stopped, or paused on
            // another list. A track already playing from this list is never restarted. The request
            // is used once either way.
            if (autoPlayTrack >= 0) {
                boolean wasPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !wasPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean wasPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !wasPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reads the row saved by saveListPosition from the same activity-private preferences; 0 when
     * none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    /*******************************************************
     * Activity Lifecycle
     */

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628212_activity_title);

        // The transport controls are inflated from a stub. NO_ID leaves the inflated root with the
        // id from its own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // The layout must contain R.id.recycler, since the result is used without a null check.
        // Several later methods rely on trackList being non-null.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (titleResId == -1) {
            titleResId = AppInfo.getAppNameId(this);
        }
        // This local is true when a track-info dialog was open or an info lookup was in flight,
        // and it decides the maximum age passed to the first load below.
        boolean showingTrackInfo = false;

        // Restores the fields written in onSaveInstanceState; a saved status text is pushed back
        // into the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            
            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A lookup in flight counts as showing track info, so the load below asks for max age
            // 0.
            if (pendingItem != null) showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(STATE_REFRESH_SPINNING);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no particular track; a value of 0 or more is
            // played once the list and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // A load or expansion still running, for example after a rotation, is not started again;
        // its broadcast delivers the list. On a fresh start expandability and needRefresh are
        // computed here, while after recreation they came from saved state. The spinner restarts
        // only for an expansion.
        if (Audio628212_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628212_track_types,
                        R.array.Audio628212_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio628212_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable lists go through the manager and its saved JSON, up to 86400000 ms (24
            // hours) old, or age 0 when track info is on screen. Plain lists are built from the
            // resource arrays right here and shown at once, with no broadcast round trip.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628212_track_types,
                    R.array.Audio628212_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = (showingTrackInfo ? 0L : 86400000L);
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(this);
                base.id = "Audio628212/playlist_0";
                Playlist.PlaylistExpander builder = base.fromResources(this,
                        R.array.Audio628212_track_files, R.array.Audio628212_track_titles,
                        R.array.Audio628212_track_descriptions, R.array.Audio628212_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 is the int value of Color.WHITE, so this takes applyThemeColors' white branch, which
        // derives the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists are reloaded after the activity returns from the background: an
     * EXPANDED status rebuilds from resources, and a SAVED status reloads the file with a 24-hour
     * limit. Other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio628212_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Keeps the scroll row, player state and current index on every pause, so restoreListPosition
     * can reuse them.
     */
    @Override public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels any info lookup so its callback does not open a dialog on a destroyed activity. The
     * service connections themselves are released in onStop, not here.
     */
    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A pending item is saved so onCreate can restore the lookup. The dialog's scroll offset is
     * read live from its ScrollView when the dialog is open.
     */
    @Override public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        
        if (pendingItem != null) {
            savedState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedState.putString(STATE_LAST_BAD7_HTML, lastHtml);
        
        savedState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedState.putBoolean(STATE_REFRESH_SPINNING, refreshSpinning);
        savedState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        savedState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * bindRequested guards the audio bind from the call until onStop, so a second onStart before
     * the connection arrives does not bind twice. Receivers are registered only when their field
     * is null, which onStop resets. The closing refreshPlaybackUi uses whatever service reference
     * is still held, and onServiceConnected refreshes again once the binding completes.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.GalreNia.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
            filter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.GalreNia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628212.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Expandable lists are saved on stop unless the manager is already saving or expanding. The
     * sync task is cancelled before the services are unbound, and the cached title and seek bar
     * views are dropped so the next lookups find fresh ones.
     */
    @Override public void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            if (!Audio628212_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The connection is unbound even when only requested, because bindService registers it at
        // call time, before onServiceConnected arrives.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    /**
     * A white vibrant swatch is ignored for the controls background; the muted colour is passed on
     * for icon and text colours.
     */
    @Override protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    /**
     * A white foreground means the colour comes from the toolbar theme's contrast colour; any
     * other value is used as the active colour directly. The inactive colour blends the theme
     * colour with the active one, or equals it when the theme attribute resolves to 0. The shuffle
     * and repeat indicators get the inactive colour here, and the update icon methods apply the
     * mode colour when they next run.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getThemeColor(this, themeResId));
                foregroundColor = activeColor;
            }
        } else {
            activeColor = foregroundColor;
        }
        inactiveColor = activeColor;
        int themeBaseResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeBaseResId != 0) {
            inactiveColor = ThemeUtils.blendColors(
                    ThemeUtils.getThemeColor(this, themeBaseResId), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The request codes are the REQUEST_SAVE_AS_* values that setSoundWithPermission passed. A
     * grant sets the sound for the stored row; a denial or empty result does nothing. The pending
     * pair is cleared afterwards for every request code, including ones handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_AS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            } case REQUEST_SAVE_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            } case REQUEST_SAVE_AS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*******************************************************
     * Dialogs
     */

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case AUDIO_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case AUDIO_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * AUDIO_TRACK_INFO fills the info view from the trackInfo* fields, and
     * AUDIO_GETTING_TRACK_INFO starts the lookup for pendingItem. This runs on every showDialog,
     * so re-showing the progress dialog starts a new lookup.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == AUDIO_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // For each section the heading, divider and text are shown together when the value
                // is non-empty and hidden together (GONE) otherwise; album, year, stream status
                // and description below follow the same rule.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring the offset saved across recreation or 0 for a new dialog.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == AUDIO_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams use the HTML lookup, unless this URI's last HTML lookup returned
                // null; then the dialog opens at once with the empty result and the plain title.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(new HtmlTrackInfoTask.TrackLoadListener() {
                            @Override public void onLoaded(LoadResult metadata) {
                                // A null result records the URI in lastHtml, so the next request
                                // for the same stream skips the fetch.
                                if (metadata == null) {
                                    lastHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override public void onTrackInfo(final TrackInfo info) {
                        // A null TrackInfo leaves every field null; the title then falls back to
                        // the playlist item's title below.
                        final String title = info == null ? null : info.title, album = info == null ? null : info.album, artist = info == null ? null : info.artist, year = info == null ? null : info.year;
                        trackInfoTask = null;
                        pendingItem = null;
                        // The dialog is updated through handler, on the thread that created the
                        // activity, whatever thread delivered the callback.
                        if (handler != null) handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(AUDIO_GETTING_TRACK_INFO);
                                trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(AUDIO_TRACK_INFO);
                            }
                        });
                    }
                };
                // Asset tracks are read from the APK under the playlist folder. Example: folder
                // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder opens the URI
                // as it stands. If the file cannot be opened, the lookup is dropped and the
                // progress dialog removed.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null ? playlist.folder : null);
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(AUDIO_GETTING_TRACK_INFO);
                            }
                        });
                        return;
                    }
                }
                // Any other item is looked up by its URI through the stream task.
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after an earlier cancel, the progress dialog is
            // removed again.
            if (handler != null) handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(AUDIO_GETTING_TRACK_INFO);
                }
            });
        }
    }

    /*******************************************************
     * ThemeOverlay
     */
    
    private int toolbarColor;

    /*******************************************************
     * OptionsMenu
     */
    
    private boolean shareMenuEnabled = true;
    
    /**
     * The share item always sits in the action bar with its own icon. The refresh item stays only
     * when needRefresh is set, and a spin requested before the menu existed is replayed here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes, so the menu reflects changes made
     * with the indicator buttons. An unknown repeat mode checks OFF.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = submenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave handled false, so super.onOptionsItemSelected still runs for them;
     * the repeat cases count as handled only when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
            case R.id.share: {
                // The share text comes from the service when it has a track, plus the URI for
                // remote items. Otherwise it comes from the list's current item, and failing both,
                // from "listening to" with the app name. Example: the service shows no_track for a
                // local file, so the message stays empty and falls back to the app name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (message.length() > 0) message += " ";
                            message += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, titleResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            // Refresh keeps the scroll row, then rebuilds the list from resources through the
            // manager.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }
    
    /*******************************************************
     * Ringtone
     */

    public static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Continues a sound request after the system write-settings screen. If the grant was given and
     * a request is still pending, setSoundWithPermission moves on to the storage-permission step;
     * otherwise the pending pair is dropped. super is called in both cases.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*******************************************************
     * Playback controls
     */

    @Override public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.GalreNia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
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
            switch (getRepeatMode()) {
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

    /*******************************************************
     * Playlist Adapter
     */

    private boolean ringtoneEnabled = true;
    /**
     * Switches for the context-menu entries. onCreateItemContextMenu reads them to offer an entry
     * and onContextItemSelected reads them again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Moves the list cursor first, then fetches the item through the adapter; nothing is played
     * without an adapter item and a service. When the service is not bound yet, the same play
     * intent is used to bind, and onServiceConnected refreshes the UI later. Otherwise the UI
     * refreshes now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already gone, are
        // ignored.
        if (position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the row position and its group id the action;
     * onContextItemSelected decodes both. Ringtone is offered only on devices with telephony.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SAVE_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SAVE_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SAVE_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered for a track the cache service can download.
            if (item != null && item.isDownloadable() && cacheService != null) {
                cacheService.addMenuEntries(menu, position, item.uri);
            }
        }
    }
    
    /*******************************************************
     * Context Menu
     */

    public static final int MENU_GROUP_SAVE_AS_RINGTONE = 1;
    public static final int MENU_GROUP_SAVE_AS_NOTIFICATION = 2;
    public static final int MENU_GROUP_SAVE_AS_ALARM = 3;
    public static final int MENU_GROUP_SHARE_ITEM = 4;
    public static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    public static final int MENU_GROUP_ENQUEUE = 11;
    public static final int MENU_GROUP_DOWNLOAD = 12;
    public static final int MENU_GROUP_CANCEL = 13;
    public static final int MENU_GROUP_PLAY = 14;
    public static final int MENU_GROUP_GO_TO_ITEM = 15;
    public static final int MENU_GROUP_PAUSE = 16;
    public static final int MENU_GROUP_STOP = 17;
    public static final int MENU_GROUP_RESTART = 18;
    public static final int MENU_GROUP_REMOVE = 19;

    /**
     * An item id of -1 carries no row, so it goes to super. Every group handled in the switch
     * returns true, even when its checks fail and nothing happens.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Only the pending item is set here; onPrepareDialog for the progress dialog starts
            // the actual lookup.
            case MENU_GROUP_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem info = playlist.getItem(itemId);
                    if (info != null) {
                        pendingItem = info;
                        showDialog(AUDIO_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Setting a ringtone first needs the write-settings grant, then the storage
            // permission. The three sound groups follow the same two-step order.
            case MENU_GROUP_SAVE_AS_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_AS_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsAndSet(itemId, REQUEST_SAVE_AS_RINGTONE);
                    }
                }
                break;
            }
            case MENU_GROUP_SAVE_AS_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_AS_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsAndSet(itemId, REQUEST_SAVE_AS_NOTIFICATION_SOUND);
                    }
                }
                break;
            }
            case MENU_GROUP_SAVE_AS_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_AS_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsAndSet(itemId, REQUEST_SAVE_AS_ALARM_SOUND);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE_ITEM: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String message = buildNowPlayingText(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio628212.this, titleResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Builds a PLAY intent for this row, with playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved list, and gives it to the cache as the autoplay
            // action after download. Each PendingIntent gets a new IdGenerator request code, so it
            // is not matched with an earlier one that has the same intent. Live streams and
            // non-downloadable tracks are ignored.
            case MENU_GROUP_ENQUEUE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;
                        intent = new Intent("com.GalreNia.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.GalreNia.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            intent.putExtra("com.GalreNia.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        intent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628212_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.GalreNia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio628212_PlaylistManager.createLoadIntent(this,
                                "Audio628212_playlist.json");
                        intent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the autoplay flag
                            // and intent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GalreNia.extra.FROM_URI", track.uri);
                                intent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                intent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio628212.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same routing as ENQUEUE, without autoplay: the bound cache service when present,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GalreNia.extra.FROM_URI", track.uri);
                            intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(track.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case MENU_GROUP_CANCEL: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_GO_TO_ITEM: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the service's list, so
            // the menu cannot pause a different track than the one shown.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track the service seeks to 0 and the cached progress is zeroed. For
            // any other row only the cached progress is zeroed, and only when the cache service is
            // bound. Rows are redrawn only when something was cleared.
            case MENU_GROUP_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean progressCleared = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        progressCleared = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        progressCleared = true;
                    }
                    if (progressCleared) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case MENU_GROUP_REMOVE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.GalreNia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GalreNia.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(track.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /*******************************************************
     * Data Members
     */

    private boolean bindRequested = false;
    /**
     * Result of Playlist.isExpandable on the resource arrays. It decides whether the manager
     * loads, saves and reloads the list, and it is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * onCreate clears it, and only the auto-play branches read it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, restored after its text is laid out.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched, or about to be; saved in instance state so a lookup in
     * flight survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled by the progress dialog, onDestroy, or its own completion.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * True while the info dialog is meant to be open; saved across recreation.
     */
    boolean showingTrackInfo;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One-shot auto-play request, used up by whichever of refreshTrackList and onServiceConnected
     * first sees both the list and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on connect, kept across onStop and onServiceDisconnected, and cleared only in onDestroy;
     * every use checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * onServiceConnected can replace this with the service's own matching list, after which the
     * activity and the service share one object.
     */
    private Playlist playlist;

    /**
     * True while the cache service binding is held; onStop checks it before unbinding.
     */
    private boolean cacheBound;
    private CacheBinding cacheRequest;
    private Audio628212.CacheSyncTask cacheSyncTask;

    /**
     * Last text put in the title view, compared with no_track in several places and saved across
     * recreation.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    
    private int displayRotation = -1;

    /**
     * Ids for the managed track-info and progress dialogs in onCreateDialog and onPrepareDialog.
     */
    private static final int AUDIO_TRACK_INFO = 2;
    private static final int AUDIO_GETTING_TRACK_INFO = 3;
    
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    
    /**
     * Keys in the getPrefs file for the persisted repeat and shuffle modes.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    
    /**
     * These codes double as permission request codes and as the pendingRequestType value.
     */
    private static final int REQUEST_SAVE_AS_RINGTONE = 1;
    private static final int REQUEST_SAVE_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SAVE_AS_ALARM_SOUND = 3;

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean firstRun = true;

    /*******************************************************
     * Service connections
     */

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className,
                                                 IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track plays only when the service is stopped, or paused on another
                // list; the request is used once either way. autoPlayFirst below plays index 0
                // without that check.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared cache file is selected and this screen's own cache file is merged
     * into it, then CacheSyncTask reconciles the cache with the list in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className,
                                                 IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628212_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio628212.this;
            cacheSyncTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // blinks the elapsed time while playback is paused

    private boolean titleBlinkOn = false;
    /**
     * Each tick toggles the elapsed time between VISIBLE and INVISIBLE; stopTimeBlink leaves it
     * VISIBLE.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // progress bar

    private final Handler handler = new Handler();

    /**
     * Polls the service position and reschedules itself 1000 ms later while the service is
     * playing, so the chain ends as soon as playback stops. A -1 position shows 0:00, and
     * setProgress keeps the bar within its range.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int i = audioService.getCurrentPosition();
            if (i != -1) {
                seekBar.setProgress(i);
                setCurrentTime(TimeFormatter.format(i));
            } else {
                seekBar.setProgress(i);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Indicator background task
    
    final class CacheSyncTask extends AsyncTask {

        Audio628212 activity;
        
        @Override protected final Object doInBackground(Object[] params) {
            Boolean changed = false;
            // The activity's fields are read once here, so later changes to them do not affect
            // this run.
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            if (list != null && cache != null) {
                // With caching not allowed, verification always fails. Every cached entry is then
                // marked unavailable and DOWNLOADED entries go back to NONE.
                boolean keep = NetworkPolicy.isCacheAllowed();
                boolean dl = NetworkPolicy.isDownloadAllowed();
                // With a bound player, the loop also restarts queued downloads and moves
                // play-state marks. Without one, it only verifies cached files.
                if (player != null) {
                    boolean servicePlaylist = list.matches(player.getPlaylist());
                    AudioItem currentItem = (servicePlaylist ?
                            player.getCurrentItem() :
                            AudioItem.empty());
                    int size = list.size();
                    for (int i=0; i < size; i++) {
                        if (this.isCancelled()) break;
                        AudioItem item = list.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrent = AudioItem.areSame(item, currentItem);
                        if (cache.hasItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            // A record marked available whose file is gone, or that fails the
                            // checks, is marked unavailable. A DOWNLOADED record that is not
                            // available is checked again: it becomes available when its file
                            // exists, and goes back to NONE otherwise.
                            if (cacheItem.available) {
                                boolean verified = (keep &&
                                        cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cache.getPath(cacheItem.fileName))
                                                .exists());
                                if (!verified) {
                                    cache.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean verified = (keep &&
                                        cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cache.getPath(cacheItem.fileName))
                                                .exists());
                                if (verified) {
                                    cache.setAvailable(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // state comes from the record fetched before the setState calls above,
                            // so these tests use the state the record had when the loop reached
                            // it.
                            CacheItem.CacheState state = cacheItem.state;
                            if (dl && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!servicePlaylist || !isCurrent)) {
                                cache.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                        // player. A stopped player leaves the row's state as it was.
                        if (servicePlaylist && isCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cache.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (player.isPaused()) {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = list.size();
                    for (int i=0; i < size; i++) {
                        if (this.isCancelled()) break;
                        AudioItem item = list.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (cache.hasItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.available) {
                                boolean verified = (keep &&
                                        cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cache.getPath(cacheItem.fileName))
                                                .exists());
                                if (!verified) {
                                    cache.setAvailable(uri, false);
                                } else {
                                    // Verified entries and entries in other states are skipped
                                    // with continue, so only actual updates set changed.
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean verified = (keep &&
                                        cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cache.getPath(cacheItem.fileName))
                                                .exists());
                                if (verified) {
                                    cache.setAvailable(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        /**
         * A cancelled or no-change run leaves the list alone; otherwise every row is rebound to
         * show the updated cache states.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (this.isCancelled() || !changed) return;
            if (activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }
}
