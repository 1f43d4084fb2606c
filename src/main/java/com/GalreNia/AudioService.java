/*
 * Plays a playlist one track at a time with a single reused MediaPlayer. Start commands go to
 * play, pause, stop, previous or next. play takes the track from an asset, the shared cache file
 * or the network, and prepares it asynchronously. onPrepared starts it, and onCompletion asks the
 * playlist for the next index. Every state change goes through setState, which drives the
 * foreground notification and the STATE_CHANGED broadcast. When a play request names a playlist
 * the service does not hold, it records the id and index and fires the load intent; the loaded
 * playlist comes back through the static onPlaylistLoaded, which finds the live service through
 * running.
 */
package com.GalreNia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one track at a time, with MediaPlayer. Screens bind it to
 * read its state and start it with the play, pause, stop, previous and next actions; it tells them
 * what happens through local broadcasts. While a track plays it stays in the foreground with a
 * notification that opens the playlist's own screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.GalreNia.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.GalreNia.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.GalreNia.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.GalreNia.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.GalreNia.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.GalreNia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.GalreNia.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.GalreNia.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.GalreNia.extra.PLAYLIST_LOAD_INTENT";

    /** The cache file all screens share; a cached copy of a track is played from it. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /**
     * The last created instance. It lets the static playlist callbacks reach the service, and
     * onDestroy clears it only if it still points here.
     */
    private static AudioService running;
    /**
     * Playlist callbacks arrive on manager worker threads; posting to the main looper makes them
     * touch service state on the thread where start commands run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Milliseconds into the next track to start at. */
    public int startPosition;

    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Echoed in every STATE_CHANGED broadcast and kept across play requests that omit it.
     */
    private int playerType;
    /**
     * Non-null only while a requested playlist load is pending; awaitedTrackIndex is the track to
     * play once it arrives.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager has loaded a playlist, on its worker thread. A play request that waits
     * for a playlist with that id plays it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                AudioService service = running;
                // A playlist that is empty, has no id, or is not the awaited one is ignored, and
                // any pending wait stays in place.
                if (service != null && loaded != null && loaded.size() > 0 && loaded.id != null
                        && loaded.id.equals(service.awaitedPlaylistId)) {
                    // Cleared before playing so a second delivery of the same playlist does not
                    // start playback again.
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.awaitedTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist into the given new one, which it saves and hands
     * on as loaded playlists are.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist takes the same path, so it plays only if its id is the one a
        // request is waiting for.
        onPlaylistLoaded(expanded);
    }

    @Override public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0; setState posts the playback
        // notification to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Only clears the static if no newer instance has replaced it.
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action and does nothing.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            // Falls back to the current value, so a request without the extra keeps the last
            // player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is requested only when the request names a playlist other than the one held
            // and brings a load intent. Example: holding "a", a request for "b" with an intent
            // waits for "b"; a request for "a", or for "b" without an intent, plays the index in
            // the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
                // The playlist is no longer here: its manager loads it and hands it on.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                    // If the load intent was cancelled, nothing is awaited and the request is
                    // dropped.
                    awaitedPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // Moving the index is left to the playlist; the service plays whatever index it
                // lands on.
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the system kills the service, it is not recreated to replay a command.
        return START_NOT_STICKY;
    }

    /**
     * These action strings let bound screens build the start intents that onStartCommand
     * recognises.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /*******************************************************
     * Playlist
     */

    /**
     * With auto-play on, the playlist's current track starts at once.
     */
    public void setPlaylist(Playlist list) {
        playlist = list;
        // With auto-play on, the playlist's current track starts at once, but only if the playlist
        // has one.
        if (autoPlay && list != null && list.getCurrentItem() != null) {
            play(list.getCurrentIndex());
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /*******************************************************
     * State
     */

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is loaded once it is prepared, until it stops.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while the loaded track comes straight from the network, not from an asset or the
     * cache.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public String getNowPlayingText() {
        return (currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "");
    }

    /**
     * -1 while no track is loaded, and for a live stream, which has no end.
     */
    public int getDuration() {
        // hasTrack implies play has set currentItem and created the player, so both can be read
        // here.
        return (hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1);
    }

    /**
     * -1 while no track is loaded.
     */
    public int getCurrentPosition() {
        return (hasTrack() ? player.getCurrentPosition() : -1);
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            // Does nothing without a loaded track; POSITION_CHANGED carries the requested
            // milliseconds, not the position the player reports.
            player.seekTo(millis);
            Intent intent = new Intent("com.GalreNia.broadcast.POSITION_CHANGED");
            intent.putExtra("com.GalreNia.extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    /*******************************************************
     * Playback
     */

    /**
     * Plays a track of the playlist; the paused track resumes where it stopped.
     */
    private void play(int index) {
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        // Nothing happens, and the state stays as it was, when there is no playlist or no item at
        // that index.
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // The comparison is by identity: the same paused object resumes, while another object,
        // even with the same URI, restarts from the beginning.
        if (state == PlaybackState.Paused && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The player is created once, on first play, and reused; this service receives all its
        // callbacks.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns the player to idle from any state, which setDataSource requires.
        player.reset();
        currentItem = item;
        try {
            // The shared cache map may be absent; the track is then streamed.
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The playlist's asset folder prefixes the URI when it is set, so folder "music"
                // and URI "a.mp3" open "music/a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                // An asset is a region of the APK, so the player gets the descriptor together with
                // that region's offset and length.
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                player.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            // A failure to open the source never reaches Preparing: fail stops the player and
            // broadcasts ERROR.
            fail(item);
            return;
        }
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.GalreNia.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.GalreNia.extra.NOW_PLAYING_TEXT", item.title));
    }

    private void pause() {
        // Only a playing track pauses; a request while Preparing, Paused or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player may not exist yet; the Stopped state is set and broadcast anyway.
        if (player != null) player.reset();
        setState(PlaybackState.Stopped);
    }

    @Override public void onPrepared(MediaPlayer mp) {
        // The seek happens before start, so a resumed track begins at startPosition rather than at
        // zero.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides what comes next from its repeat mode; at its end playback stops.
     */
    @Override public void onCompletion(MediaPlayer mp) {
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        // An index of -1 after advancing means the playlist has nothing more to play.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        return true;
    }

    private void fail(AudioItem item) {
        stop();
        broadcast(new Intent("com.GalreNia.broadcast.ERROR").putExtra("com.GalreNia.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, item.title)));
    }

    /**
     * Broadcasts the new state, and keeps the service in the foreground while a track is loaded.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Playing) {
            // Tapping the notification opens the playlist's owner screen by class name, or
            // MainActivity when it has none; fromNotification marks the launch.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName != null ?
                    playlist.ownerClassName : MainActivity.class.getName()).putExtra("fromNotification", true);
            // Called on every entry to Playing, so the notification with this id is replaced and
            // shows the current title after a resume or a track change.
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(currentItem.title)
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        } else if (newState == PlaybackState.Stopped) {
            // Paused keeps the service in the foreground with its notification; only Stopped
            // removes it.
            stopForeground(true);
        }
        broadcast(new Intent("com.GalreNia.broadcast.STATE_CHANGED")
                .putExtra("com.GalreNia.extra.STATE", newState.name())
                .putExtra("com.GalreNia.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
