/*
 * Runs a playlist screen that plays audio through a bound AudioService, keeps download and cache
 * state in step through AudioCacheService, and mirrors playback into the list, seek bar, time
 * labels, title and play/pause buttons. The playlist is either built at once from resource arrays
 * or loaded or expanded by Audio628239_PlaylistManager, which answers by local broadcast;
 * PlaylistManagerReceiver then passes the new list to the service through syncServicePlaylist.
 * Shuffle and repeat modes live in shared preferences and are copied onto every list that arrives.
 * Service bindings and the three receivers are set up in onStart and released in onStop, so
 * audioService and cacheService may be null when any handler runs, and the code checks them before
 * each use.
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
 * The activity is its own click, row-click and context-menu listener, so refreshPlaylistView
 * passes it three times when it creates the PlaylistAdapter, and rows report back to onItemClick
 * and onCreateItemContextMenu.
 */
public class Audio628239 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Broadcast receiver class for messages sent from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every audio-service broadcast is dropped unless the service holds a list that
            // matches this screen's list, so events from a player started on another playlist
            // never move this seek bar, title or button state.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action))
            {
                String statusString = intent.getStringExtra("com.GalreNia.extra.STATE");
                intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the state extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);

                switch (state)
                {
                    // A new track is starting: show its title, show the pause button, stop any
                    // paused-state blinking and zero the position display, so the label never
                    // shows the previous track's time before the first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;

                    // updateSeekBar reads the duration and position from the service and, while it
                    // plays, starts the once-a-second progressRunnable that keeps the bar moving
                    // between broadcasts.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Pausing shows the play button and starts the blinker on the current time
                    // label; every other state calls resetBlink, which stops it and makes the
                    // label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                    case Stopped:
                        // seekBar is dropped in onStop and reassigned by updateSeekBar, so it is
                        // looked up again here in case the field is still empty when a stop
                        // arrives.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is blanked only when it isn't already the "no track" text, so
                        // that placeholder, once shown, stays after a stop.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track))))
                            setTrackTitleText("");

                        break;
                }

                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra feeds the same SeekBar whose maximum updateSeekBar takes
                    // from getDuration, so both must use one unit; a missing extra resets the bar
                    // to 0 and the label to the formatted 0.
                    int pos = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }

            else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");

                // A non-empty title is still blanked while the service is stopped and the label
                // isn't showing "no track", which keeps this branch in line with the Stopped case
                // above; a null or empty title falls back to the "no track" text.
                if (title != null && title.length() != 0)
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !(statusText.equals(getString(R.string.no_track))))
                        title = "";
                }

                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitleText(title);
            }

            else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }

            else if ("com.GalreNia.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title label; a broadcast without a message leaves the current
                // title in place.
                String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Broadcast receiver class for messages sent from SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do currently.
            }

            else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do currently.
            }
        }
    }

    // Broadcast receiver for messages sent from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            boolean starting;
            Playlist pl;

            if ("com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // starting is true when a service is bound and its list is either absent or
                // matches this screen's previous list, and false when no service is bound or it is
                // busy with another list. With that, a freshly loaded list only replaces a service
                // playlist that belongs to this screen.
                starting = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));

                // The modes are read before the playlist field is replaced, because the getters
                // fall back to the current playlist when no preferences object exists; the new
                // list then carries the same modes as the old one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static slot rather than an intent
                // extra; a null slot leaves the screen, the service and the saved file untouched.
                pl = Audio628239_PlaylistManager.getLoadedPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before the view refresh so the adapter sees the current index carried
                    // over from the service's list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list, now holding the saved modes, is written back through the
                    // manager's SAVE action.
                    savePlaylistFile();

                    // In the starting case the service receives the new list even if
                    // syncServicePlaylist returned early because the service's list didn't match,
                    // and playback restarts from position 0.
                    if (starting)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After a reload the blinker is restarted when the service is paused on this
                    // list, since refreshing the view does not restore it.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            else if ("com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is rebuilt from the resource arrays
                // through expandPlaylist, which also starts the refresh indicator.
                expandPlaylist();
            }

            else if ("com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, except nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding, and the seek
                // bar and blinker are not touched.
                starting = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                pl = Audio628239_PlaylistManager.getLoadedPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (starting)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh indicator stops whether or not a list was delivered.
                hideRefreshButton();
            }

            else if ("com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here.
            }

            else if ("com.GalreNia.Audio628239.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws on a status name that isn't a PlaylistStatus constant; of the
                    // known statuses only ERROR_EXPANDING changes anything, by stopping the
                    // refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Stop the "activity in progress" indicator.
                            hideRefreshButton();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, carrying over the service's current track where possible.
    private void syncServicePlaylist(Playlist pl)
    {
        // Nothing happens without a bound service or with a null list; when the service has no
        // list yet, pl is simply installed below with no index carried over.
        if (audioService != null && pl != null)
        {
            Playlist old = audioService.getPlaylist();

            if (old != null)
            {
                Playlist.checkState();

                if (!old.isEqualTo(playlist))
                {
                    // A service list that doesn't match pl belongs to other content, so the method
                    // returns without touching the service and its playback continues unchanged.
                    if (!old.matches(pl))
                        return;

                    // Example: the service plays index 3 and pl.getItem(3) is the same item, so 3
                    // is kept. If the new list moved that item to index 5, indexOf finds 5; if
                    // only the uri survives, indexOfUri is used; with no match the result is -1.
                    int track = old.getCurrentIndex();

                    // The old list's cursor is trusted only if the new list holds the item the
                    // service is actually playing there. Otherwise the service's item is looked
                    // up in the new list, first as an item and then by its uri. The result is -1
                    // when nothing matches or the service has no current item.
                    if (track == -1 || !AudioItem.areSame(pl.getItem(track), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            track = pl.indexOf(item);

                            if (track == -1)
                                track = pl.indexOfUri(item.uri);

                        } else
                        {
                            track = -1;
                        }
                    }

                    // An index of -1 or one outside pl leaves pl's own current index as it was.
                    if (pl.isValidIndex(track))
                        pl.setCurrentIndex(track);
                }

                // The service's playback state is copied onto the list so saveListScroll can store
                // it under "playerState".
                pl.playerState = audioService.getState();
            }

            // Runs whether or not an old list existed, so the very first list reaches the service
            // here, with playback starting at position 0.
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    // An asynchronous task to update the cache service state for files in the playlist.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Assigned by the cache connection before execute; doInBackground reads the activity's
         * playlist and service fields through it from the worker thread.
         */
        Audio628239 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Set whenever any cache entry is rewritten, so onPostExecute knows the rows need
            // redrawing.
            boolean changed = false;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;

            if (activity.playlist == null || cache == null)
            {
                return changed; // Nothing to do
            }

            // Read once per run. A pinned or downloaded file only counts as playable while the
            // cache policy allows it and the file exists, and QUEUED entries are resent to the
            // cache only while downloads are allowed.
            boolean wifiNetworkAvailable = NetworkPolicy.isCacheAllowed();
            boolean actingPolicy = NetworkPolicy.isDownloadAllowed();

            // With a bound player the loop also clears stale PLAYING/STREAMING marks and records
            // the live state of the current track; without one, the else branch repeats only the
            // pinned and downloaded checks.
            if (player != null)
            {
                boolean playing = activity.playlist.matches(player.getPlaylist());

                AudioItem playingItem = null;

                // playingItem is the service's item only when this list is the one being played;
                // otherwise AudioItem.empty() is used, and the playing flag keeps currentTrack
                // from counting in the checks below.
                if (playing)
                    playingItem = player.getCurrentItem();
                else
                    playingItem = AudioItem.empty();

                int n = activity.playlist.size();

                // isCancelled is tested on every pass, so the cancel(true) issued in onStop ends
                // the loop between items.
                for (int i = 0; i < n && !(isCancelled()); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null)
                    {
                        String fromUriString = item.uri;
                        boolean currentTrack = AudioItem.areSame(item, playingItem);
                        CacheItem ci = null;
                        boolean isPlayable = true;

                        // Only items with a cache entry get the pinned, downloaded and queued
                        // checks; any item can still receive a playback state at the bottom of the
                        // loop when it is the current track.
                        if (cache.hasItem(fromUriString))
                        {
                            ci = cache.getItem(fromUriString);

                            // available marks a pinned entry; it stays pinned only if caching is
                            // allowed, the entry has a non-empty file name and that file exists
                            // under the cache path.
                            if (ci.available)
                            {
                                // Pinned. Check if the file is there.
                                isPlayable = (wifiNetworkAvailable && cache != null &&
                                        ci.fileName != null &&
                                        ci.fileName.length() > 0 && new File(cache.getPath(ci.fileName)).exists());

                                if (!isPlayable)
                                {
                                    // Pinned file has gone away - set 'unpinned'.
                                    cache.setAvailable(fromUriString, false);
                                    changed = true;
                                }
                            }

                            else
                            {
                                // Not pinned. If cacheState is 'downloaded', then it should reflect the current
                                // network state and file existence state.
                                if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    isPlayable = (wifiNetworkAvailable && cache != null &&
                                            ci.fileName != null &&
                                            ci.fileName.length() > 0 && new File(cache.getPath(ci.fileName)).exists());

                                    // A downloaded, unpinned file that is still usable becomes
                                    // available; otherwise the entry drops back to NONE. Both
                                    // outcomes count as a change.
                                    if (isPlayable)
                                        cache.setAvailable(fromUriString, true);
                                    else
                                        cache.setState(fromUriString, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = ci.state;

                            // Ensure that queued items are actually in the queue.
                            if (actingPolicy && state == CacheItem.CacheState.QUEUED)
                            {
                                // Live streams and items that aren't downloadable are never sent
                                // back to the download queue.
                                if ((item.isDownloadable() && !(item.type.isLiveStream())))
                                    cache.download(item.uri);
                            }

                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                            {
                                // Reset items still marked as playing that are not the current track.
                                if (!playing || !currentTrack)
                                {
                                    cache.setState(fromUriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (playing && currentTrack)
                        {
                            // Update cache state for currently playing/paused item.
                            if (player.isPlaying())
                            {
                                // The player, not the cache entry, decides between STREAMING and
                                // PLAYING; a paused player marks the item PAUSED, and a stopped
                                // one leaves its state as set above.
                                if (player.isStreaming())
                                    cache.setState(fromUriString, CacheItem.CacheState.STREAMING);

                                else
                                    cache.setState(fromUriString, CacheItem.CacheState.PLAYING);

                                changed = true;
                            }

                            else if (player.isPaused())
                            {
                                cache.setState(fromUriString, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }

            else
            {
                // Without a player no item is current, so no PLAYING/STREAMING reset and no live
                // state update happen in this branch.
                int n = activity.playlist.size();

                for (int i = 0; i < n && !(isCancelled()); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null)
                    {
                        String fromUriString = item.uri;
                        CacheItem ci = null;
                        boolean isPlayable = true;

                        if (cache.hasItem(fromUriString))
                        {
                            ci = cache.getItem(fromUriString);

                            if (ci.available)
                            {
                                // Pinned. Check if the file is there.
                                isPlayable = (wifiNetworkAvailable && cache != null &&
                                        ci.fileName != null &&
                                        ci.fileName.length() > 0 && new File(cache.getPath(ci.fileName)).exists());

                                if (!isPlayable)
                                {
                                    // Pinned file has gone away.
                                    cache.setAvailable(fromUriString, false);
                                    changed = true;
                                }
                            }

                            else
                            {
                                // Not pinned. If cacheState is 'downloaded', then it should reflect the current
                                // network state and file existence state.
                                if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    isPlayable = (wifiNetworkAvailable && cache != null &&
                                            ci.fileName != null &&
                                            ci.fileName.length() > 0 && new File(cache.getPath(ci.fileName)).exists());

                                    if (isPlayable)
                                        cache.setAvailable(fromUriString, true);
                                    else
                                        cache.setState(fromUriString, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changedValue)
        {
            // Only a run that finished without cancellation and changed at least one entry redraws
            // the list, and only while the list view still exists.
            if (!(isCancelled()) && changedValue && activity.recyclerView != null)
            {
                // Refresh the list.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Last toolbar swatch colour painted behind the controls; onToolbarSwatchReady keeps the old
     * value when it receives -1.
     */
    private int swatchColor;
    /**
     * Copy of the title label's text, kept even while the view is missing, so the "no track"
     * comparisons and onSaveInstanceState work without reading the view.
     */
    private String statusText;

    /**
     * Maps a RingtoneManager type to its on-screen label for the failure toasts; any other type
     * throws IllegalArgumentException, so callers pass one of the three types setAsSystemSound
     * receives.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int stringId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(stringId);
    }

    /**
     * Shows exactly one of the two buttons: pause only when starting is true and the service holds
     * this screen's list, play in every other case. Missing views are looked up on demand and
     * skipped if they still can't be found.
     */
    private void updatePlayPauseButtons(boolean starting)
    {
        boolean playing = starting && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and reusing it
     * afterwards, restores the saved scroll row, and then consumes any pending auto-play request
     * once a service is bound.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628239));

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            boolean playing = false;

            // autoPlayTrack, taken from the launching intent, takes priority over autoPlayPending.
            // The track starts only when the service is stopped, or paused on another list, so a
            // track already playing or paused on this list is not restarted; both flags are
            // cleared either way so the request runs once.
            if (autoPlayTrack >= 0)
            {
                playing = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || (audioService.isPaused() && !playing))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }

            else if (autoPlayPending)
            {
                // Same rule as above, but starting at the first row.
                playing = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || (audioService.isPaused() && !playing))
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Content of the track-info dialog (id 2): filled by showTrackInfo, drawn by onPrepareDialog,
     * and carried across recreation by onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; onPrepareDialog
     * starts the fetch for it, and it is saved and restored so it survives recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri that hasChangedHtml compares against; restored from and saved to the instance state
     * under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a list the playlist manager has to expand; decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Selects pos in the list and asks the service, by intent, to play that index. The item is
     * fetched through the adapter, so nothing is sent before the adapter exists, when the row has
     * no item, or while no service is bound.
     */
    private void playTrackAt(int pos)
    {
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(pos);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play request goes through startService, so the service keeps running as a
            // started service after onStop unbinds it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", pos);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look the label up
            // again.
            titleView = null;

            // If the binding isn't up yet, the same intent is used to bind and onServiceConnected
            // refreshes the seek bar later; with a live binding the seek bar is refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * These setters look their views up on first use; a view that still can't be found makes the
     * call a no-op instead of an exception.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitleText(String text)
    {
        // statusText is stored before the view lookup, so saved state and later comparisons see
        // the newest text even while the label is unavailable.
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName svcName, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its reference resolved; audioService can
            // still be null after this line, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Update the seekbar position, etc.
            updateSeekBar();

            if (audioService != null && isCurrentPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                // Update the audio service's playlist if necessary.
                Playlist pl = audioService.getPlaylist();

                // When the service already holds a non-empty list that matches ours, its instance
                // is adopted so both sides share one object and the rows show the service's
                // current index; a non-matching list is left alone. An empty or absent service
                // list is replaced by ours.
                if (pl != null && pl.size() != 0)
                {
                    if (playlist.matches(pl))
                    {
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                }
                else
                {
                    // The service has no playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // As in refreshPlaylistView, the requested track plays only when the service is
                // stopped, or paused on another list. It runs once and then clears the flags.
                if (autoPlayTrack >= 0)
                {
                    if ((audioService.isStopped()) || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    // Unlike the explicit track above, the pending request here starts row 0
                    // without looking at the service state.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed now because the mode getters can fall back to the service's
            // modes when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName svcName, IBinder binder)
        {
            // cacheService must be assigned before the sync task starts, since the task reads it
            // through the activity.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio628239_cache.dat");
            // Every connection starts a fresh CacheSyncTask bound to this activity; onStop cancels
            // it and drops the reference.
            infoTask = new CacheSyncTask();
            infoTask.activity = Audio628239.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Any pending fetch is dropped together with the binding.
            cacheBound = false;

            pendingFetch = null;
        }
    };

    private static boolean sAutoStart = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refresh toolbar item whose action view is expanded while the manager works; null until the
     * menu is built and whenever the menu carries no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshButton call made before the menu existed, so onCreateOptionsMenu can
     * expand the item later; also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set for lists the manager has to expand.
     */
    private boolean refreshNeeded;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    boolean showingTrackInfo;
    private CacheSyncTask infoTask;
    private View trackInfoView;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private boolean retainingInstance;
    /**
     * A single Toast reused by showToast, with only its text changing between messages.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindRequested
     * marks a bindService call whose connection hasn't arrived, so onStart won't bind twice and
     * onStop unbinds in both cases.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Each flag gates both adding its context-menu entry or toolbar action and handling the
     * selection of that entry.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the blink; the blinker's runnable shows or hides the time label by it and
     * then flips it.
     */
    private boolean blinkVisible = false;

    private static ActivityHelper navHelper = new ActivityHelper();

    private AudioCacheApi pendingFetch;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * -1 means no request; otherwise a row index from the AutoPlayTrack intent extra, consumed
     * once by refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Passed to AppInfo.getAppName for share texts; resolved in onCreate while still -1.
     */
    int themeId = -1;
    /**
     * A ringtone-type request waiting for a permission outcome: one of the PERMISSION_REQUEST_*
     * codes and the row index. Both go back to -1 once the request is completed, refused or
     * cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

    /**
     * Lowercasing the literal gives "audio_event".
     */
    private static String buildEventName()
    {
        String activity = "Audio".toLowerCase();

        return activity + "_event";
    }

    /**
     * setAsSystemSound refuses every sound type while external storage isn't mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (album, artist, year)", skipping empty parts, appends the uri for remote items
     * and wraps the text in the listening_to string. For title "Song", artist "X", year "1999" and
     * no album the inner text is "Song (X, 1999)". An item without a title yields its uri; a null
     * item still gives the formatted string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                {
                    boolean hasAlbum, hasArtist, hasYear;
                    String album = item.album;
                    String artist = item.artist;
                    String year = item.year;

                    hasAlbum = (album != null && album.length() > 0);
                    hasArtist = (artist != null && artist.length() > 0);
                    hasYear = (year != null && year.length() > 0);

                    if (hasAlbum || hasArtist || hasYear)
                    {
                        title = title + " (";

                        if (hasAlbum)
                        {
                            title = title + album;

                            if (hasArtist)
                                title = title + ", " + artist;

                            if (hasYear)
                                title = title + ", " + year;
                        }

                        else if (hasArtist)
                        {
                            title = title + artist;

                            if (hasYear)
                                title = title + ", " + year;
                        }

                        else if (hasYear)
                            title = title + year;

                        title = title + ")";
                    }
                }

                // Remote items get their uri appended after a space, so a shared text can point at
                // the stream.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title = title + " ";

                    title = title + item.uri;
                }

                nowPlayingText = title;
            }

            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return (navHelper.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio628239_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the list's player state and
     * current index, in this activity's own preferences file; restoreListScroll reads back only
     * the row.
     */
    private void saveListScroll()
    {
        int firstCompPos = 0;

        if (layoutManager != null)
        {
            firstCompPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompPos == RecyclerView.NO_POSITION)
                firstCompPos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null)
                {
                    ed.putInt("listIndex", firstCompPos);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to the top when nothing was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private file that holds the scroll row.
     */
    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences("com.GalreNia.AudioActivity",
                Context.MODE_PRIVATE));
    }

    /**
     * Since a default is supplied, the result is null only when no preferences object exists; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode rptMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rptMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return (rptMode);
    }

    /**
     * The saved preference wins; the playlist's mode, then the service's mode, then OFF apply only
     * when no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode rptMode = loadSavedRepeatMode();

        if (rptMode == null)
        {
            if (playlist != null)
                rptMode = playlist.repeatMode;
            else if (audioService != null)
                rptMode = audioService.getRepeatMode();
            else
                rptMode = Playlist.RepeatMode.OFF;
        }

        return (rptMode);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode rptMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            rptMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return (rptMode);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, ending with SEQUENTIAL.
        Playlist.ShuffleMode shfMode = loadSavedShuffleMode();

        if (shfMode == null)
        {
            if (playlist != null)
                shfMode = playlist.shuffleMode;
            else if (audioService != null)
                shfMode = audioService.getShuffleMode();
            else
                shfMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (shfMode);
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only recolours the button with the accent and keeps its current drawable; every
     * other mode restores the shuffle drawable with the tint colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton v = findViewById(R.id.indicator_shuffle);

        if (v != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * turning shuffle on, then updates the icon, stores the mode name under PLAYLIST_MODE and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist pl = null;

        if (audioService != null)
            pl = audioService.getPlaylist();

        if (pl != null)
        {
            pl.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;

                // When the service's list already has the same order as ours, for example when
                // both fields point to one list object just shuffled above, it isn't shuffled a
                // second time.
                if (playlist != null && pl.hasSameOrder(playlist))
                    shuffle = false;

                if (shuffle)
                    pl.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", newMode.name());

                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable in the accent colour; ALL_TRACKS shows the plain
     * repeat drawable in the accent colour, and OFF shows it in the tint colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView v = findViewById(R.id.indicator_repeat);

        if (v != null)
        {
            switch (mode)
            {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setter rather than
     * through its playlist; the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());

                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Tests only that the service's list matches ours, not the playback state, so a paused or
     * stopped service still counts as holding this list.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * These codes double as pendingRequestType values and as permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code that identifies the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int CHANGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSystemSettings()
    {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= 23)
            granted = Settings.System.canWrite(this);

        return (granted);
    }

    /**
     * A device without a TelephonyManager counts as having a radio; otherwise only PHONE_TYPE_NONE
     * means no radio.
     */
    private boolean hasCellularRadio()
    {
        boolean hasRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
            hasRadio = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return (hasRadio);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back press or
     * touching outside goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request, then offers to open the system write-settings screen for this
     * package; its return comes to onActivityResult. Declining or cancelling the offer clears the
     * remembered request.
     */
    private void requestWriteSettingsPermission(final int typeId, final int id)
    {
        pendingRequestType = typeId;
        pendingItemId = id;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int result)
                    {
                        switch (result)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.GalreNia"));

                                startActivityForResult(intent, CHANGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a system sound: storage write permission. When it is already granted
     * the sound is set at once and the pending request cleared; otherwise the permission is
     * requested, after an explanation dialog if the system asks for one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int typeId, int id)
    {
        pendingRequestType = typeId;
        pendingItemId = id;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int result)
                            {
                                switch (result)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType still holds typeId here, so it serves
                                        // as the request code.
                                        ActivityCompat.requestPermissions(Audio628239.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }

            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeId);
            }
        }

        // We already have permission - just handle the request.

        else
        {
            // typeId values map onto RingtoneManager types; an unknown value sets nothing but
            // still clears the pending request.
            switch (typeId)
            {
                case Audio628239.PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSystemSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Audio628239.PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSystemSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Audio628239.PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsSystemSound(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid row and that the item
     * isn't a live stream; a ringtone also needs a cellular radio. Only then does
     * SetRingtoneService receive the item, the playlist folder and the sound type. Each failed
     * check shows its own long toast.
     */
    private void setAsSystemSound(int id, int typeId)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(id))
                    item = playlist.getItem(id);

                if (item != null)
                {
                    // If it's a live stream then ringtone/notification/alarm
                    // clip can't be fetched.

                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(typeId)),
                                Toast.LENGTH_LONG).show();

                    // If it's TYPE_RINGTONE, then check for a cellular radio

                    else if (hasCellularRadio() || typeId != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", typeId);

                        startService(intent);
                    }

                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                }

                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }

            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else
            // Notify user
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(typeId)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Puts a list built from the current modes and owner class into the manager's static slot,
     * then starts the EXPAND action with the resource array ids and file name, asking the manager
     * to save afterwards. The refresh indicator runs until PLAYLIST_EXPANDED or ERROR comes back.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.GalreNia.Audio628239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628239_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio628239/playlist_21";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio628239_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628239_track_files);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628239_track_titles);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628239_track_descriptions);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628239_track_types);
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628239_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * maxAge goes to the manager in milliseconds; its LOAD result returns as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.GalreNia.Audio628239.PlaylistManager.action.LOAD", null, this,
                Audio628239_PlaylistManager.class);

        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628239_playlist.json");
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list to save travels through the manager's static slot, which is filled just before the
     * service starts.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.GalreNia.Audio628239.PlaylistManager.action.SAVE", null, this,
                Audio628239_PlaylistManager.class);

        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628239_playlist.json");
        Audio628239_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * With a refresh item present its action view is expanded now and progressRunning ends false;
     * with no menu yet, progressRunning is set so onCreateOptionsMenu expands the item once it
     * exists.
     */
    private void showRefreshButton()
    {
        boolean showMsg = false;
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

        else
            showMsg = true;

        progressRunning = showMsg;
    }

    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressRunning = false;
    }

    /**
     * Receives a fetch result: clears the pending fetch at once, then on the UI thread closes the
     * progress dialog, fills the info fields and opens the info dialog. Artist, album and year are
     * set empty; the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String property = System.getProperty("line.separator");
                    String shoutcastDetail = "";

                    if (result != null && result != LoadResult.empty())
                    {
                        // With a song title in the result, the dialog title stacks it under the
                        // item title. Example: item "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + property +
                                property + result.getSongTitle() : item.title);
                        // The status line reads online for any non-zero status, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastDetail = getString((result.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + property;
                        shoutcastDetail = shoutcastDetail + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + property +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + property +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + property +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastDetail;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml; null counts as unchanged.
     */
    private boolean hasChangedHtml(String s)
    {
        boolean changedHtml = (s != null);

        if (changedHtml)
        {
            if (s.equals(lastHtml))
                changedHtml = false;
        }

        return (changedHtml);
    }

    /**
     * After the write-settings screen returns, the remembered request moves on to the
     * storage-permission step only if writing is now allowed; otherwise it is cleared. The outcome
     * is read from canWriteSystemSettings rather than from resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CHANGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSystemSettings())
            {
                if (pendingRequestType != -1 && pendingItemId != -1)
                    requestRingtonePermission(pendingRequestType, pendingItemId);
            }

            else
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play, pause and stop go to the service by intent. Prev and next go to the service only while
     * it holds this list; otherwise they move this list's own cursor and redraw the rows, or show
     * a toast when there is no list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                Intent intent;

                // Play first installs this list on the service, so the button plays this screen's
                // list from its current index, or index 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.GalreNia.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }

        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast for the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // with a toast.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other row plays at once.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and its action as the group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back. The
     * ringtone entry also needs a cellular radio, and the cache service adds its own entries for
     * downloadable tracks.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Check for cellular radio.
            if (showRingtoneMenu && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // The cache entries are offered for a track the cache service can download.
            if (item != null && item.isDownloadable() && cacheService != null)
            {
                cacheService.addMenuEntries(menu, position, item.uri);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist row. An item id of -1, or a
     * group no case handles, is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();

        if (id != -1)
        {
            int typeNum = item.getGroupId();
            AudioItem audioItem;

            // Track info: the item is parked in pendingItem and the progress dialog opens;
            // onPrepareDialog for id 3 then starts the matching fetch.
            if (typeNum == 6)
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            else
            {
                switch (typeNum)
                {
                    // The sound entries need write-settings access first and storage permission
                    // second; each step remembers the type and row, so the flow can resume after a
                    // system screen or permission prompt.
                    case 1:
                        if (showRingtoneMenu)
                        {
                            // Need WRITE_SETTINGS
                            if (canWriteSystemSettings())
                            {
                                // Need WRITE_EXTERNAL_STORAGE
                                requestRingtonePermission(Audio628239.PERMISSION_REQUEST_SET_RINGTONE, id);
                            }

                            else
                                requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, id);
                        }

                        break;

                    case 2:
                        if (showNotificationMenu)
                        {
                            // Need WRITE_SETTINGS
                            if (canWriteSystemSettings())
                            {
                                // Need WRITE_EXTERNAL_STORAGE
                                requestRingtonePermission(Audio628239.PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                            }

                            else
                                requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                        }

                        break;

                    case 3:
                        if (showAlarmMenu)
                        {
                            // Need WRITE_SETTINGS
                            if (canWriteSystemSettings())
                            {
                                // Need WRITE_EXTERNAL_STORAGE
                                requestRingtonePermission(Audio628239.PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                            }

                            else
                                requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                        }

                        break;

                    // Share builds its text from the chosen row with buildNowPlayingText and sends
                    // it as plain text through ACTION_SEND.
                    case 4:
                        if (showShareMenu)
                        {
                            Intent intent = null;

                            if (playlist != null)
                            {
                                audioItem = playlist.getItem(id);

                                if (audioItem != null)
                                {
                                    String nowPlayingText = buildNowPlayingText(audioItem);

                                    if (nowPlayingText.length() == 0)
                                        nowPlayingText = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, themeId));

                                    intent = new Intent(Intent.ACTION_SEND);

                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                }

                                else
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                            }

                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            if (intent != null)
                                startActivity(intent);
                        }


                        break;

                    // Download then play: builds a PendingIntent that plays row id on
                    // AudioService, carrying the list id, the manager key prefix and a
                    // PendingIntent that reloads the saved list, and hands it to the cache
                    // service. Without a bound cache service the same request goes out as a
                    // DOWNLOAD intent with AUTOPLAY set.
                    case 11:
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(id);

                            // Live streams can't be downloaded.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                String fromUri = audioItem.uri;

                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so separate requests with equal intents aren't matched to one
                                // PendingIntent.
                                int n = IdGenerator.next();
                                PendingIntent playIntent = null;
                                Playlist pl = playlist;
                                String title = audioItem.title;

                                Intent intent = new Intent("com.GalreNia.audio.action.PLAY", null, this,
                                        AudioService.class);

                                intent.putExtra("com.GalreNia.extra.TRACK_INDEX", id);
                                intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

                                if (pl != null)
                                    intent.putExtra("com.GalreNia.extra.PLAYLIST_ID", pl.id);

                                intent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio628239_PlaylistManager.getKeyPrefix());

                                if (title != null && !(title.isEmpty()))
                                    intent.putExtra("com.GalreNia.extra.TITLE", title);

                                Intent loadIntent = Audio628239_PlaylistManager.createLoadIntent(this,
                                        "Audio628239_playlist.json");

                                intent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                playIntent = PendingIntent.getService(this, n, intent, 0);

                                if (playIntent != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload(fromUri, false, true, playIntent);
                                    } else
                                    {
                                        intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.GalreNia.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                                        intent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(intent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;

                    // Plain download without auto-play, with the same bound or unbound split as
                    // the entry above; live streams and non-downloadable items are skipped.
                    case 12:
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(id);

                            // Live streams can't be downloaded.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri);
                                }

                                else
                                {
                                    Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }


                        break;

                    // Cancelling a download needs a bound cache service; without one the selection
                    // is ignored.
                    case 13:
                        if (playlist != null && cacheService != null)
                        {
                            audioItem = playlist.getItem(id);

                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }

                        break;

                    // Both groups play the chosen row.
                    case 14:
                    case 15:
                        playTrackAt(id);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause is sent only when the service holds this list and the chosen row is
                    // its current track.
                    case 16:
                        if (audioService != null && playlist != null)
                        {
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (playlist.isCurrentIndex(id))
                                {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);

                                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }

                        break;

                    // Stop follows the same rule as pause: this list and the current row only.
                    case 17:
                        if (audioService != null && playlist != null)
                        {
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (playlist.isCurrentIndex(id))
                                {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);

                                    Intent intent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }

                        break;

                    // Resets progress to 0. For the current row of the service's list it also
                    // seeks the player to 0; for any other row it only resets the cached progress,
                    // which needs a bound cache service. The rows redraw if either happened.
                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            boolean stopped = false;

                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }

                                stopped = true;
                            } else if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                stopped = true;
                            }

                            if (stopped)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }

                        break;

                    // Deletes the cached copy, directly through a bound cache service or by a
                    // DELETE intent when none is bound.
                    case 19:
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(id);

                            if (audioItem != null)
                            {
                                if (cacheService == null)
                                {
                                    Intent intent = new Intent("com.GalreNia.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.GalreNia.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }

                                else
                                {
                                    cacheService.deleteCached(audioItem.uri);
                                }
                            }
                        }

                        break;

                    default:
                        result = super.onContextItemSelected(item);
                }
            }
        }

        else
        {
            result = super.onContextItemSelected(item);
        }

        return (result);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list, restores dialog and title state, then either asks the
     * playlist manager to load the saved list or builds the list straight from resource arrays.
     * Binding and receivers wait for onStart, so manager broadcasts are only handled from then on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628239_activity_title);

        // The stub is inflated before the button lookups below run.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View img = stub.inflate();
            if (img == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = findViewById(R.id.prev);

        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = findViewById(R.id.next);

        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppInfo.getAppNameId(this);

        boolean showingInfo;

        if (savedInstanceState != null)
        {
            // A saved in-flight fetch also sets showingInfo, which makes the load below ask for a
            // max age of 0.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitleText(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else
            showingInfo = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // Row to play once the list and service are ready, or -1 when the intent asks for
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager isn't already loading, an expandable list triggers a load whose result
        // arrives later by broadcast, while a plain list is built from resources and shown at
        // once. While the manager is loading, only the flags are set and the refresh indicator
        // resumes if it is expanding.
        if (!Audio628239_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio628239_track_types,
                            R.array.Audio628239_track_files);

            if (playlistExpandable)
            {
                // Schedule the playlist load.
                refreshNeeded = true;
                // A max age of 0 while track info is open; otherwise 86,400,000 ms, which is 24
                // hours.
                startPlaylistLoad((showingTrackInfo || showingInfo) ? 0L : 86400000L);
            }

            else
            {
                // Create the playlist directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio628239/playlist_21";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio628239_track_files,
                        R.array.Audio628239_track_titles,
                        R.array.Audio628239_track_descriptions,
                        R.array.Audio628239_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }

        else
        {
            if (savedInstanceState == null)
            {
                // The chained assignment sets both flags to the same expandable result on a fresh
                // start.
                playlistExpandable =
                        refreshNeeded =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Audio628239_track_types,
                                        R.array.Audio628239_track_files);
            }

            if (Audio628239_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share action is shown as a toolbar icon or removed; the refresh item is kept only when
     * refreshNeeded, and a refresh started before the menu existed is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning)
                showRefreshButton();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * An accent of -1 is derived as the contrast colour of the toolbar theme's colour; if no
     * toolbar theme resolves, the previous accent stays. The tint for the shuffle and repeat
     * indicators blends the toolbar colour with the accent, or equals the accent when no theme
     * resolves.
     */
    private void applyThemeColors(int accent)
    {
        if (accent == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                accentColor = ThemeUtils.getThemeColor(this, themeId);
                accentColor = ThemeUtils.getContrastColor(accentColor);
            }
        }
        else
        {
            accentColor = accent;
        }

        tintColor = accentColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            int color = ThemeUtils.getThemeColor(this, themeId);

            tintColor = ThemeUtils.blendColors(color, accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);

        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(accentColor);

        textView = findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(accentColor);

        view = (ImageView) findViewById(R.id.prev);

        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);

        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog built around a fresh audio_track_info view, 3 an
     * indeterminate progress dialog shown while info loads. Closing dialog 2 by OK or by cancel
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // track info
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    android.support.v7.app.AlertDialog.Builder builder;

                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    builder = new android.support.v7.app.AlertDialog.Builder(this);
                    dialog = builder
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;

            case 3: // getting track info
                {
                    ProgressDialog d = new ProgressDialog(this);
                    dialog = d;

                    d.setMessage(getString(R.string.getting_track_info));
                    d.setIndeterminate(true);
                    d.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the fetch and removeDialog
                            // discards the dialog, so the next showDialog(3) builds a new one and
                            // onPrepareDialog runs again.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    /**
     * A fetch still running is cancelled so it can't report to a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the info view from the
     * trackInfo fields, hiding the heading, line and text of every empty section; for 3 it starts
     * the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // The view is only filled while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));


                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (valueText != null)
                        {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (valueText != null)
                        {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (valueText != null)
                        {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (valueText != null)
                        {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);


                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (valueText != null)
                        {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, restoring the offset
                            // saved in onSaveInstanceState or the 0 set by showTrackInfo.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                {
                    // pendingItem is read here, so showDialog(3) must be preceded by setting it.
                    final AudioItem item = pendingItem;

                    if (item != null)
                    {
                        // A live stream fetches its HTML info only when its uri differs from
                        // lastHtml; otherwise the info dialog opens with an empty result.
                        if (item.type.isLiveStream())
                        {
                            // HTML
                            if (hasChangedHtml(item.uri))
                            {
                                pendingItem = item;

                                HtmlTrackInfoTask.TrackLoadListener listener =
                                        new Audio628239TrackLoadListener(this, item);

                                HtmlTrackInfoTask currentTask = new HtmlTrackInfoTask(listener);
                                pendingTask = currentTask;
                                currentTask.execute(new String[]{item.uri});
                            }

                            else
                                showTrackInfo(item, LoadResult.empty());
                        }

                        else
                        {
                            pendingItem = item;

                            TrackInfoCallback listener = new Audio628239TrackInfoCallback(this, item);

                            // Assets are opened as an AssetFileDescriptor, with the playlist
                            // folder prefixed when set; other items are read from their uri by
                            // StreamTrackInfoTask. The chosen task is kept in pendingTask so the
                            // dialog's cancel listener can stop it.
                            if (item.isAsset())
                            {
                                AssetMetadataTask currentTask = new AssetMetadataTask(listener);
                                pendingTask = currentTask;

                                try
                                {
                                    String fileName = item.uri;
                                    String path = playlist != null ? playlist.folder : null;

                                    if (path != null && !("".equals(path)))
                                        fileName = path + "/" + fileName;

                                    AssetFileDescriptor afd = getAssets().openFd(fileName);
                                    currentTask.execute(new AssetFileDescriptor[]{afd});
                                } catch (IOException ioe)
                                {
                                    // A failed open abandons the fetch; on the UI thread a toast
                                    // names the uri and the progress dialog is removed.
                                    ioe.printStackTrace();
                                    pendingTask = null;
                                    pendingItem = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(
                                                        Audio628239.this,
                                                        getString(R.string.unable_to_read_data, item.uri),
                                                        Toast.LENGTH_LONG)
                                                        .show();

                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }

                            else
                            {
                                StreamTrackInfoTask currentTask = new StreamTrackInfoTask(listener);
                                pendingTask = currentTask;
                                currentTask.execute(new String[]{item.uri});
                            }
                        }
                    }

                    else if (handler != null)
                    {
                        // No pending item, for example after the fetch was cleared, so the
                        // progress dialog closes with a toast.
                        handler.post(new Audio628239TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus that match the current modes
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null)
        {
            SubMenu subm = shuffle.getSubMenu();

            if (subm != null)
            {
                MenuItem item;

                item = subm.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null)
        {
            SubMenu subm = repeat.getSubMenu();

            if (subm != null)
            {
                MenuItem item;

                Playlist.RepeatMode mode = getRepeatMode();

                int resId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                item = subm.findItem(resId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share, refresh, mode, current-track and stop items. The shuffle items apply their mode but
     * report not handled, as do the repeat items when there is no list, so the superclass also
     * sees those selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.share:
                {
                    String nowPlayingText = "";

                    // Share text comes from the service's current track if it has one, else from
                    // the list's current item, else from the app name.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String currentTrackTitle = audioService.getNowPlayingText();

                        if (currentTrackTitle != null &&
                                currentTrackTitle.length() > 0 &&
                                !(currentTrackTitle.equals(getString(R.string.no_track))))
                            nowPlayingText += getString(R.string.listening_to, currentTrackTitle);

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.isRemote())
                        {
                            if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";

                            nowPlayingText += currentItem.uri;
                        }
                    }

                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Without a service track the list's current item is described instead,
                        // but only when it has a current index.
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                    }

                    intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(intent);
                }

                break;

            // The scroll row is saved first so restoreListScroll returns to it once the rebuilt
            // list is shown.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                else
                    handled = false;
                break;

            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            default:
                handled = false;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Stores the scroll row, player state and current index every time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListScroll();

        retainingInstance = false;
    }

    /**
     * The request code is the PERMISSION_REQUEST_* type; a grant sets the remembered row's sound.
     * A refusal or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including refusals and codes that
        // went to the superclass.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable lists, a manager status of EXPANDED triggers a fresh expansion and SAVED a
     * reload when the file is older than 24 hours; any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Audio628239_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                // Reload the saved playlist if it's outdated.
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the in-flight item, the info dialog content, the refresh flags and the title text,
     * which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;

        // The info scroll offset is read and written only while the info dialog is showing;
        // otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null &&
                (scrollView = trackInfoView.findViewById(R.id.scrollview)) != null)
        {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, binds the cache service, registers the three receivers with
     * the local broadcast manager and refreshes the seek bar. onStop undoes each of these.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested)
        {
            Intent intent;
            bindRequested = true;

            intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService's return value becomes cacheBound, so a bind that fails is tried again on
        // the next onStart.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receivers.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
            filter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.GalreNia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GalreNia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalreNia.Audio628239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops the cached title and seek bar
     * views, so no broadcast reaches a stopped screen.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio628239_PlaylistManager.isSaving(this))
            savePlaylistFile();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected, since bindService
        // was called in both cases.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onStart's updateSeekBar and the title setter look these views up again.
        titleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    /**
     * A swatch of -1 keeps the controls' background; the accent, which may be -1, goes on to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout linearLayout = findViewById(R.id.music_controls);

            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.swatchColor);
        }

        applyThemeColors(accentColor);
    }

    /**
     * Syncs seek bar, time labels, title and buttons with the service. For a track of this list it
     * sets the maximum to the duration, shows position and total, and polls once a second while
     * playing; otherwise it disables the bar, shows zeros and the "no track" title, and redraws
     * the rows.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // A position or duration of -1 is shown as 0:00 and leaves the bar at 0.
                    int max = audioService.getDuration();
                    int progress = 0;

                    seekBar.setMax(max);

                    // Update title view text
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    progress = audioService.getCurrentPosition();

                    String progressText;

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    } else
                    {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }

                    // Set current time view
                    setCurrentTimeText(progressText);

                    int total = audioService.getDuration();

                    progressText = (total != -1) ? TimeFormatter.format(total) : "0:00";

                    // Set total time view
                    setTotalTimeText(progressText);

                    // progressRunnable is only scheduled while playing; a paused track keeps its
                    // last position on screen.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }

                else
                    seekBar.setProgress(0);

                // A new listener is attached on every call; it seeks only for user drags while the
                // service holds this list, and the current time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Passes the service's playing flag, so a paused track shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blinker and makes the time label visible; does nothing before the label has been
     * looked up.
     */
    private void resetBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time view on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and current time from the service, then posts itself again one second later
     * while the service is playing; the chain ends by itself once playback stops or the service or
     * seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int secs = audioService.getCurrentPosition();
                    String text;

                    // -1 means the service has no position yet, so the label shows 0:00.
                    if (secs != -1)
                    {
                        seekBar.setProgress(secs);
                        text = TimeFormatter.format(secs);
                    } else
                    {
                        seekBar.setProgress(secs);
                        text = "0:00";
                    }

                    // Set current time view
                    setCurrentTimeText(text);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

}
