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
 * Playlist screen with music controls. It binds AudioService to play tracks and keeps its own
 * playlist, the service's playlist and the cache state of each row in step. While the service is
 * playing this playlist, the controls follow the service.
 */
public class Audio628230 extends AndromoActivity implements
  View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener
{
  /**
   * Sentinel for "nothing pending" in pendingRequestType and pendingRingtoneType. autoPlayTrack
   * starts at it when the start intent carries no "AutoPlayTrack" extra.
   */
  private static final int INVALID_ID = -1;

  /**
   * Name given to every playlist this screen builds, both the direct one in onCreate and the
   * unexpanded one in expandPlaylist.
   */
  private static final String PLAYLIST_NAME = "Audio628230/playlist_12";
  /**
   * File the playlist manager loads from and saves to. The load PendingIntent attached to the
   * play-now intent uses it too, so all three must name the same file.
   */
  private static final String PLAYLIST_FILENAME = "Audio628230_playlist.json";
  /**
   * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed as the maximum age of a saved
   * playlist file when loading.
   */
  private static final long DAILY_MILLISECONDS = 86400000L;
  /**
   * Request code for the system write-settings screen. onActivityResult matches on it to resume a
   * pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids for showDialog; onCreateDialog builds these dialogs and onPrepareDialog fills them.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Both preferences store an enum constant's name() and are read back with valueOf. Renaming a
   * constant makes a stored value throw on the next read.
   */
  private static final String KEY_SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";
  private static final String KEY_REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

  /**
   * Instance-state keys. onSaveInstanceState writes each one and onCreate reads it back, so every
   * pair must use the same key.
   */
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION =
    "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLL_Y =
    "TrackInfoScrollY";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_START_PROGRESS_ACTION_READY =
    "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE =
    "PlaylistIsExpandable";

  // Pending request types; also used as permission request codes.
  private static final int TYPE_RINGTONE = 1;
  /**
   * These values double as runtime permission request codes. onRequestPermissionsResult switches
   * on them, so the cases there must match.
   */
  private static final int TYPE_NOTIFICATION = 2;
  private static final int TYPE_ALARM = 3;

  // Context menu group ids.
  private static final int CATEGORY_RINGTONE = 1;
  /**
   * Context menu group ids. The playlist position goes in as the item id, and
   * onContextItemSelected switches on the group and reads the position back from the item id. All
   * group ids must stay distinct.
   */
  private static final int CATEGORY_NOTIFICATION_SOUND = 2;
  private static final int CATEGORY_ALARM_SOUND = 3;
  private static final int CATEGORY_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CATEGORY_PLAY = 11;
  private static final int CATEGORY_PROGRESSIVE_STREAM_TO_CACHE = 12;
  private static final int CATEGORY_DELETE_FROM_CACHE = 13;
  private static final int CATEGORY_PLAY_TRACK = 14;
  private static final int CATEGORY_RESUME = 15;
  private static final int CATEGORY_PAUSE = 16;
  private static final int CATEGORY_STOP = 17;
  private static final int CATEGORY_CANCEL_DOWNLOAD = 18;
  private static final int CATEGORY_CLEAR_DOWNLOAD = 19;

  private static boolean firstRun = true;

  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static AndromoActivity.ActivityHelper activityHelper =
    new AndromoActivity.ActivityHelper();

  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo only while it is still -1.
   */
  int listColor = -1;

  // Custom views.

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private int toolbarColor;
  /**
   * Starting colors, used until applyToolbarColor sets them. That call leaves playColor unchanged
   * when no color is given and the theme has no toolbar theme.
   */
  private int playColor = -536870913;
  private int accentColor = -536870913;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private Toast toast = null;

  private MenuItem refreshMenuItem;

  // Services.

  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called. Until onStop resets it, onStart and playTrackAt do not
   * bind a second time before the connection callback arrives.
   */
  private boolean bindRequested = false;

  private boolean cacheBound;
  private AudioCacheService cacheService;
  private AudioCacheApi cacheApi;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChanging;

  /**
   * -1 until onCreate reads the default display's rotation.
   */
  private int displayRotation = -1;

  private Playlist playlist;
  /**
   * Playlist position to start once both the playlist and the service are available. The start
   * intent supplies it. onServiceConnected or setupPlaylistView consumes it, whichever runs with
   * both present, and resets it to -1 so it plays only once.
   */
  private int autoPlayTrack = INVALID_ID;
  /**
   * Asks for track 0 to be played, under the same conditions as autoPlayTrack, which takes
   * precedence.
   */
  private boolean autoPlayPending;

  private AudioService playerService;
  private PlayerType playerType = PlayerType.STREAM;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  private CacheRefreshTask cacheTask;

  private String statusText;

  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Source whose last stream status fetch counted as failed; needsHtmlFetch skips a new fetch for
   * that same source. Being volatile, a write from a worker thread is seen by reads on the main
   * thread.
   */
  volatile String lastBadHtml;
  /**
   * Set when refresh progress is requested before the refresh menu item exists;
   * onCreateOptionsMenu starts the progress once the item is there.
   */
  private boolean startProgressWhenReady;
  /**
   * When false, onCreateOptionsMenu removes the refresh item entirely.
   */
  private boolean needRefreshAction;
  /**
   * True when the tracks come from the playlist manager's load/expand/save cycle instead of being
   * built directly in onCreate.
   */
  private boolean playlistExpandable;

  /**
   * Holds a TYPE_* value while a permission or write-settings prompt is open, so the request can
   * run once it is granted.
   */
  private int pendingRequestType = -1;
  /**
   * Holds the playlist position of the chosen track, not a RingtoneManager type.
   * setRingtoneFromTrack receives it as its position argument.
   */
  private int pendingRingtoneType = -1;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  /**
   * Brings each row's cache state in line with the files on disk and, when the service is bound,
   * with the player. It returns true when the adapter needs a refresh. The activity field must be
   * assigned before execute, because doInBackground dereferences it.
   */
  final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

    Audio628230 activity;

    /**
     * Runs off the main thread. The loops check isCancelled on every item, so the cancel in onStop
     * ends the task early.
     */
    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean notifyDatasetChange = false;

      // Nothing to reconcile without a playlist and a bound cache service; reports no change.
      AudioCacheService cache = activity.cacheService;
      AudioService player = activity.playerService;
      if (activity.playlist == null || cache == null) {
        return notifyDatasetChange;
      }

      // When caching is not allowed, every cache file counts as missing. Cached items are then
      // marked uncached, and downloaded items fall back to NONE.
      boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
      boolean mp3StreamCacheAllowed = NetworkPolicy.isDownloadAllowed();

      // Without a player there is no playing item to mark, so only the file checks run.
      if (player == null) {
        // No service; just make sure the cached item files still
        // exist, if caching is currently allowed.

        for (int i = 0, endI = activity.playlist.size();
             i < endI && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String key = item.uri;
            if (cache.hasItem(key)) {
              CacheItem cacheItem =
                cache.getItem(key);
              // A cached item whose file is gone is marked uncached.
              if (cacheItem.available) {
                boolean exists = cacheAllowed &&
                  activity.cacheFileExists(cache, cacheItem.fileName);

                if (!exists) {
                  cache.setAvailable(key, false);
                  notifyDatasetChange = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A finished download whose file still exists is promoted to cached; otherwise its
                // state is reset. Either way the row changes, so a refresh is always requested.
                boolean downloadStillExists = cacheAllowed &&
                  activity.cacheFileExists(cache, cacheItem.fileName);
                if (downloadStillExists) {
                  cache.setAvailable(key, true);
                }
                else {
                  cache.setState(key,
                    CacheItem.CacheState.NONE);
                }

                notifyDatasetChange = true;
              }
            }
          }
        }
      }
      else {
        // Only change the state of the playing track, if any.

        boolean playingCurrentPlaylist =
          activity.playlist.matches(player.getPlaylist());
        // When the service is playing a different playlist, the empty item is compared instead, so
        // no row here matches the service's current item.
        AudioItem currentItem = playingCurrentPlaylist ?
          player.getCurrentItem() :
          AudioItem.empty();

        for (int i = 0, endI = activity.playlist.size();
             i < endI && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String key = item.uri;
            boolean isCurrentItem = AudioItem.areSame(item, currentItem);

            if (cache.hasItem(key)) {
              CacheItem cacheItem =
                cache.getItem(key);
              if (cacheItem.available) {
                boolean exists = cacheAllowed &&
                  activity.cacheFileExists(cache, cacheItem.fileName);
                if (!exists) {
                  cache.setAvailable(key, false);
                  notifyDatasetChange = true;
                }
              }
              else if (cacheItem.state ==
                  CacheItem.CacheState.DOWNLOADED) {

                boolean downloadStillExists = cacheAllowed &&
                  activity.cacheFileExists(cache, cacheItem.fileName);
                if (downloadStillExists) {
                  cache.setAvailable(key, true);
                }
                else {
                  cache.setState(key,
                    CacheItem.CacheState.NONE);
                }

                notifyDatasetChange = true;
              }

              // A queued download is sent to the cache service again only when stream caching is
              // allowed and the item is downloadable and not a live stream.
              CacheItem.CacheState cacheState = cacheItem.state;
              if (mp3StreamCacheAllowed &&
                  cacheState == CacheItem.CacheState.QUEUED) {

                if (item.isDownloadable() &&
                    !item.type.isLiveStream()) {
                  cache.download(item.uri);
                }
              }
              else if ((cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING) &&
                  (!playingCurrentPlaylist || !isCurrentItem)) {
                // Not the actual playing item.

                cache.setState(key,
                  CacheItem.CacheState.STOPPED);
                notifyDatasetChange = true;
              }
            }

            // The player's state overrides the cache state for the item actually playing:
            // STREAMING or PLAYING while playing, PAUSED while paused.
            if (playingCurrentPlaylist && isCurrentItem) {
              if (player.isPlaying()) {
                if (player.isStreaming()) {
                  cache.setState(key,
                    CacheItem.CacheState.STREAMING);
                }
                else {
                  cache.setState(key,
                    CacheItem.CacheState.PLAYING);
                }
                notifyDatasetChange = true;
              }
              else if (player.isPaused()) {
                cache.setState(key,
                  CacheItem.CacheState.PAUSED);
                notifyDatasetChange = true;
              }
            }
          }
        }
      }

      return notifyDatasetChange;
    }

    /**
     * Runs on the main thread. A cancelled task, or a result of false, leaves the list untouched.
     */
    @Override
    protected final void onPostExecute(Boolean result) {
      if (!isCancelled() && result) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * On connect, the activity's playlist and the service's playlist are reconciled, and any pending
   * auto-play is started.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is assumed to be a ServiceBinder whose serviceRef holds an AudioService; any
      // other binder fails this cast.
      playerService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      refreshPlayerUi();

      if (playerService != null && isPlayingCurrentPlaylist()) {
        if (playerService.getState() == AudioService.PlaybackState.Paused) {
          // Show the blinker if paused.

          if (blinker != null) {
            blinker.start();
          }
        }
      }

      if (playlist != null) {
        if (playerService != null) {
          // Get the current playlist from the service.

          Playlist servicePlaylist = playerService.getPlaylist();

          // startPosition 0 and autoStart false hand the playlist over without starting playback.
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            // The service doesn't have a valid playlist; switch to ours.

            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
          }
          else {
            // When both describe the same playlist, the service's instance is adopted, so the list
            // and the service share one current index.
            if (playlist.matches(servicePlaylist)) {
              playlist = servicePlaylist;

              playerService.startPosition = 0;
              playerService.setAutoPlay(false);

              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }

          // As in setupPlaylistView, the requested track starts only when the service is stopped,
          // or paused on a different playlist.
          if (autoPlayTrack >= 0) {
            if (playerService.isStopped() ||
              (playerService.isPaused() && !playlist.matches(playerService.getPlaylist()))) {
              playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
          }
          else {
            if (autoPlayPending) {
              playTrackAt(0);
              autoPlayPending = false;
            }
          }
        }
      }

      updateShuffleIcon(getEffectiveShuffleMode());
      updateRepeatIcon(getEffectiveRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; bindRequested stays set until onStop.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;

      // The shared cache file is selected first; then this activity's own cache file is merged
      // into it and deleted.
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio628230_cache.dat");
      cacheTask = new CacheRefreshTask();
      cacheTask.activity = Audio628230.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheApi = null;
    }
  };

  private boolean blinkVisible = false;
  /**
   * Each tick toggles the current-time text. stopBlinker makes it visible again when blinking
   * ends.
   */
  private Blinker blinker = new Blinker(new Runnable() {

    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
          View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private final Handler handler = new Handler();

  /**
   * Keeps the seek bar and time text moving. It reposts itself every 1000 ms while the service is
   * playing and stops once playback stops. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (playerService != null) {
        if (seekBar != null) {
          int currentPosition = playerService.getCurrentPosition();

          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          if (playerService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Share text for one item: the title, then an optional parenthesized list of artist, album and
   * year, then the source if the item is a link. Example: title "Song", artist "Band", year
   * "1999", no album, gives "Song (Band, 1999)". With an empty
   * title, only the source is used. The result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      String base = item.title;
      if (base != null && base.length() > 0) {
        String listenersText = item.artist;
        boolean hasListeners = listenersText != null && listenersText.length() > 0;

        String timeText = item.album;
        boolean hasTimeText = timeText != null && timeText.length() > 0;

        String bitrateText = item.year;
        boolean hasBitrateText = bitrateText != null && bitrateText.length() > 0;

        String nowPlayingText = base;
        if (hasListeners || hasTimeText || hasBitrateText) {
          nowPlayingText += " (";

          if (hasListeners) {
            nowPlayingText += listenersText;
            if (hasTimeText) {
              nowPlayingText += ", " + timeText;
            }
            if (hasBitrateText) {
              nowPlayingText += ", " + bitrateText;
            }
          }
          else if (hasTimeText) {
            nowPlayingText += timeText;
            if (hasBitrateText) {
              nowPlayingText += ", " + bitrateText;
            }
          }
          else if (hasBitrateText) {
            nowPlayingText += bitrateText;
          }

          nowPlayingText += ")";
        }

        if (item.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }

          nowPlayingText += item.uri;
        }

        text = nowPlayingText;
      }
      else {
        String source = item.uri;
        if (source != null && source.length() > 0) {
          text = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Sets a track as ringtone, notification or alarm sound, first asking for external storage write
   * permission if needed. The request is stored before asking, because the answer arrives later in
   * onRequestPermissionsResult or a dialog callback.
   */
  private void setRingtoneWithPermission(int type, int option) {
    // Save the current option for later if required permissions, etc.

    pendingRequestType = type;
    pendingRingtoneType = option;

    // The grant result comes back with the TYPE_* value as request code, both through the
    // rationale dialog (via pendingRequestType) and through the direct request (via type).
    final String permissions = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    boolean granted = (ContextCompat.checkSelfPermission(this,
      permissions) == PackageManager.PERMISSION_GRANTED);

    if (!granted) {
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
        permissions);

      if (showRationale) {
        DialogInterface.OnClickListener listener =
          new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int id) {
            switch (id) {
            case DialogInterface.BUTTON_POSITIVE: {
              // Request permission to use.

              ActivityCompat.requestPermissions(Audio628230.this,
                new String[]{permissions}, pendingRequestType);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default: {
              // Clear option as it will not happen.

              pendingRequestType = INVALID_ID;
              pendingRingtoneType = INVALID_ID;
              break;
            }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestType = INVALID_ID;
            pendingRingtoneType = INVALID_ID;
          }
        };

        showPermissionDialog(getString(R.string.file_save_permission_request),
          listener, cancelListener);
      }
      else {
        // No need for explanation.

        ActivityCompat.requestPermissions(this,
          new String[]{permissions}, type);
      }
    }
    else {
      // Permission already held: act now and clear the pending request.
      switch (type) {
      case TYPE_RINGTONE: {
        setRingtoneFromTrack(option, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case TYPE_NOTIFICATION: {
        setRingtoneFromTrack(option, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case TYPE_ALARM: {
        setRingtoneFromTrack(option, RingtoneManager.TYPE_ALARM);
        break;
      }
      default: {
        break;
      }
      }

      pendingRequestType = INVALID_ID;
      pendingRingtoneType = INVALID_ID;
    }
  }

  @Override
  public final void onItemClick(final int position)
  {
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    String eventName = getEventName();
    String activityTitle = getActivityTitleForAnalytics();
  }

  /**
   * Each entry carries the row position as its item id; see onContextItemSelected. Positions
   * outside the playlist get no menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (!playlist.isValidIndex(position)) {
        return;
      }

      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
          R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled) {
        // Ringtone is offered only on devices that report a phone type.
        if (hasTelephony()) {
          menu.add(CATEGORY_RINGTONE, position, 0,
            R.string.audio_context_menu_ringtone);
        }
      }

      if (notificationEnabled) {
        menu.add(CATEGORY_NOTIFICATION_SOUND, position, 0,
          R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(CATEGORY_ALARM_SOUND, position, 0,
          R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(CATEGORY_SHARE, position, 0,
          R.string.audio_context_menu_share);
      }

      // The cache entries are offered for a track the cache service can download.
      if (item != null && item.isDownloadable() && cacheService != null) {
        cacheService.addMenuEntries(menu, position, item.uri);
      }

    }
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio628230_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Back from the write-settings screen: a stored request is retried if the grant was given, and
   * dropped otherwise.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
    case REQUEST_WRITE_SETTINGS: {
      if (canWriteSettings()) {
        if (pendingRequestType != INVALID_ID &&
          pendingRingtoneType != INVALID_ID) {
          setRingtoneWithPermission(pendingRequestType,
            pendingRingtoneType);
        }
      }
      else {
        pendingRequestType = INVALID_ID;
        pendingRingtoneType = INVALID_ID;
      }

      break;
    }
    default: {
      break;
    }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play, pause and stop go to the service. Prev, next, shuffle and repeat act on the service only
   * while it plays this playlist; otherwise they move the list's own current index.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (playerService != null) {
          // Make sure we are playing the correct playlist.

          playerService.setPlaylist(playlist);
          // Play always hands this playlist to the service first, so the play action starts at
          // this list's current index and not the service's old playlist.
          playerService.startPosition = 0;

          Intent playIntent = new Intent(playerService.getPlayAction(),
            null, this, playerService.getClass());
          // Without a playlist the index falls back to 0.
          playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX",
            (playlist != null ? playlist.getCurrentIndex() : 0));
          playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          String eventName = getEventName();
          String activityTitle = getActivityTitleForAnalytics();
        }

        return;
      }
      else if (id == R.id.pause) {
        if (playerService != null) {
          startService(new Intent(playerService.getPauseAction(), null,
            this, playerService.getClass()));
        }

        return;
      }
      else if (id == R.id.stop) {
        if (playerService != null) {
          startService(new Intent(playerService.getStopAction(), null,
            this, playerService.getClass()));
        }

        return;
      }
      else if (id == R.id.prev) {
        // When the service is on another playlist, prev/next only move the highlighted row here
        // and leave playback alone.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(playerService.getPreviousAction(), null,
            this, playerService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }

        return;
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(playerService.getNextAction(), null,
            this, playerService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }

        return;
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggle shuffle mode.
        if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }

        return;
      }
      else if (id == R.id.indicator_repeat) {
        // Toggle repeat mode: off, one, all.

        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        // Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
        switch (repeatMode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;
        }
        default: {
          break;
        }
        }

        return;
      }
    }
  }

  /**
   * The item id is the playlist position set in onCreateContextMenu. An unknown group, or an id of
   * -1, goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean matched = false;

    int arrayPosition = item.getItemId();
    if (arrayPosition != -1) {
      matched = true;

      switch (item.getGroupId()) {

      case CATEGORY_PLAY: {
        if (playlist == null) {
          break;
        }

        AudioItem audioItem = playlist.getItem(arrayPosition);
        if (audioItem == null || !audioItem.isDownloadable() ||
            audioItem.type.isLiveStream()) {
          break;
        }

        // The two PendingIntents below get separate request codes from IdGenerator. With flags 0,
        // a PendingIntent matching an existing one in component, action and request code is
        // returned with the old extras, so a shared code would lose this track's index.
        int requestCode = IdGenerator.next();
        Playlist currentPlaylist = playlist;
        String itemTitle = audioItem.title;

        Intent playNowIntent = new Intent(
          "com.GalreNia.audio.action.PLAY", null,
          this, AudioService.class);
        playNowIntent.putExtra("com.GalreNia.extra.TRACK_INDEX",
          arrayPosition);
        playNowIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

        if (currentPlaylist != null) {
          playNowIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID",
            currentPlaylist.id);
        }

        playNowIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX",
          Audio628230_PlaylistManager.getActionPrefix());

        if (itemTitle != null && !itemTitle.isEmpty()) {
          playNowIntent.putExtra("com.GalreNia.extra.TITLE",
            itemTitle);
        }

        // The nested load intent lets the service reload this playlist file before it plays the
        // given index.
        Intent loadPlaylistIntent =
          Audio628230_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        playNowIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
          PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
          playNowIntent, 0);
        if (pendingIntent != null) {
          // The cache service downloads the track and then fires pendingIntent to start playback.
          // When the cache service is not bound, the same request goes out as a DOWNLOAD intent
          // with AUTOPLAY set.
          if (cacheService != null) {
            cacheService.startDownload(audioItem.uri, false, true,
              pendingIntent);
          }
          else {
            Intent queueIntent = new Intent(
              "com.GalreNia.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(),
              AudioCacheService.class);
            queueIntent.putExtra("com.GalreNia.extra.FROM_URI",
              audioItem.uri);
            queueIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
            queueIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT",
              pendingIntent);
            startService(queueIntent);
          }

          String eventName = getEventName();
          String activityTitle = getActivityTitleForAnalytics();
        }
        else {
          Toast.makeText(this,
            R.string.error_unable_to_start_audio_service,
            Toast.LENGTH_LONG).show();
        }
        break;
      }

      case CATEGORY_PROGRESSIVE_STREAM_TO_CACHE: {
        if (playlist == null) {
          break;
        }

        AudioItem audioItem = playlist.getItem(arrayPosition);
        if (audioItem == null || !audioItem.isDownloadable() ||
            audioItem.type.isLiveStream()) {
          break;
        }

        // Unbound cache service: the request is sent as an intent instead, with AUTOPLAY false so
        // the track is only cached.
        if (cacheService == null) {
          Intent queueIntent = new Intent(
            "com.GalreNia.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(),
            AudioCacheService.class);
          queueIntent.putExtra("com.GalreNia.extra.FROM_URI",
            audioItem.uri);
          queueIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);

          startService(queueIntent);
        }
        else {
          cacheService.download(audioItem.uri);
        }

        break;
      }
      case CATEGORY_DELETE_FROM_CACHE: {
        if (playlist == null) {
          break;
        }

        if (cacheService == null) {
          break;
        }

        AudioItem audioItem = playlist.getItem(arrayPosition);
        if (audioItem == null) {
          break;
        }

        cacheService.cancelDownload(audioItem.uri);
        break;
      }
      case CATEGORY_PLAY_TRACK:
      case CATEGORY_RESUME: {
        playTrackAt(arrayPosition);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        break;
      }
      case CATEGORY_SHARE: {
        if (!shareEnabled) {
          break;
        }

        Intent intent = null;

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(arrayPosition);

          if (audioItem != null) {
            String text = buildNowPlayingText(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to,
                AppInfo.getAppName(this, listColor));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else {
            Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }

        if (intent != null) {
          startActivity(intent);
        }

        break;
      }
      case CONTEXT_MENU_TRACK_INFO: {
        if (playlist == null) {
          break;
        }

        AudioItem trackItem = playlist.getItem(arrayPosition);
        if (trackItem != null) {
          pendingTrackItem = trackItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }

        break;
      }
      case CATEGORY_PAUSE: {
        if (playerService == null || playlist == null) {
          break;
        }

        // See if this track is the current item.

        boolean isCurrent = false;

        // Pause and stop apply only when the service is playing this playlist and the chosen row
        // is its current track.
        if (!playlist.matches(playerService.getPlaylist())) {
          break;
        }

        isCurrent = playlist.isCurrentIndex(arrayPosition);

        if (isCurrent) {
          playerService.startPosition = 0;
          playerService.setAutoPlay(false);

          Intent pauseIntent = new Intent(playerService.getPauseAction(), null,
            this, playerService.getClass());
          startService(pauseIntent);
        }

        break;
      }
      case CATEGORY_STOP: {
        if (playerService == null || playlist == null) {
          break;
        }

        boolean isCurrent = false;

        if (!playlist.matches(playerService.getPlaylist())) {
          break;
        }

        isCurrent = playlist.isCurrentIndex(arrayPosition);

        if (isCurrent) {
          playerService.startPosition = 0;
          playerService.setAutoPlay(false);

          Intent stopIntent = new Intent(playerService.getStopAction(), null,
            this, playerService.getClass());
          startService(stopIntent);
        }

        break;
      }
      case CATEGORY_CANCEL_DOWNLOAD: {
        if (playerService == null || playlist == null) {
          break;
        }

        boolean changed = false;

        // On the playing track the position also goes back to 0. On other rows only the download
        // progress is reset, and only if the cache service is bound.
        if (playlist.matches(playerService.getPlaylist()) &&
            playlist.isCurrentIndex(arrayPosition)) {
          playerService.startPosition = 0;
          playerService.setAutoPlay(false);
          playerService.seekTo(0);

          if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(arrayPosition), 0);
          }

          changed = true;
        }
        else if (cacheService != null) {
          cacheService.setProgress(playlist.getUri(arrayPosition), 0);
          changed = true;
        }

        if (changed) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }

        break;
      }
      case CATEGORY_CLEAR_DOWNLOAD: {
        if (playlist == null) {
          break;
        }

        AudioItem audioItem = playlist.getItem(arrayPosition);
        if (audioItem == null) {
          break;
        }

        if (cacheService == null) {
          Intent deleteIntent = new Intent(
            "com.GalreNia.AudioCache.action.DELETE", null,
            getApplicationContext(),
            AudioCacheService.class);
          deleteIntent.putExtra("com.GalreNia.extra.FROM_URI",
            audioItem.uri);
          startService(deleteIntent);
        }
        else {
          cacheService.deleteCached(audioItem.uri);
        }
        break;
      }
      case CATEGORY_RINGTONE: {
        if (!ringtoneEnabled) {
          break;
        }

        // Before API 23 canWriteSettings is always true. On newer systems the user is first sent
        // to the write-settings screen, and the request resumes in onActivityResult.
        if (canWriteSettings()) {
          setRingtoneWithPermission(TYPE_RINGTONE, arrayPosition);
        }
        else {
          requestWriteSettingsThenSet(TYPE_RINGTONE, arrayPosition);
        }

        break;
      }
      case CATEGORY_NOTIFICATION_SOUND: {
        if (!notificationEnabled) {
          break;
        }

        if (canWriteSettings()) {
          setRingtoneWithPermission(TYPE_NOTIFICATION, arrayPosition);
        }
        else {
          requestWriteSettingsThenSet(TYPE_NOTIFICATION, arrayPosition);
        }

        break;
      }
      case CATEGORY_ALARM_SOUND: {
        if (!alarmEnabled) {
          break;
        }

        if (canWriteSettings()) {
          setRingtoneWithPermission(TYPE_ALARM, arrayPosition);
        }
        else {
          requestWriteSettingsThenSet(TYPE_ALARM, arrayPosition);
        }

        break;
      }
      default: {
        matched = false;
        break;
      }
      }
    }

    // matched is false only for the default group or for an item id of -1.
    return matched ? true : super.onContextItemSelected(item);
  }

  /**
   * Order matters here. The controls stub must be inflated before the buttons are looked up; the
   * recycler must exist before the playlist view is set up; saved state must be read before
   * deciding how to load the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the activity title.
    setToolbarTitle(R.string.Audio628230_activity_title);

    // Inflate the music controls view stub.

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own ids, so the lookups by R.id below still find the
      // buttons.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Get the control view items.

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton =
      (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton =
      (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Set up recycler view.

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The layout must contain R.id.recycler; the calls below dereference it without a check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (listColor == -1) {
      listColor = AppInfo.getAppNameId(this);
    }

    boolean restoringTrackInfo;

    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;

      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

      // A saved pending item means the "getting track info" dialog was open, which also counts as
      // restoring the track info.
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        // Shows the title that was on screen before recreation, before the service reconnects.
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_ACTION_READY);

      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }
    else {
      restoringTrackInfo = false;
    }

    // Get the intent received to start this activity.

    Intent intent = getIntent();
    if (intent != null) {

      // Do we need to auto-play an item?
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", INVALID_ID);

      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // Create the playlist, or load it if it is expandable.

    if (!Audio628230_PlaylistManager.isLoadingOrExpanding(this)) {
      // If the manager is already loading or expanding, no new request is started here; its
      // broadcast will deliver the playlist.
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio628230_track_types, R.array.Audio628230_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Load from file.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
          DAILY_MILLISECONDS : 0L);
      }
      else {
        // Fixed playlist: built directly from resources, with the effective shuffle and repeat
        // modes applied.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        Playlist.PlaylistExpander tracks = expander.fromResources(
          this,
          R.array.Audio628230_track_files,
          R.array.Audio628230_track_titles,
          R.array.Audio628230_track_descriptions,
          R.array.Audio628230_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getEffectiveShuffleMode();
        tracks.repeatMode = getEffectiveRepeatMode();
        tracks.ownerClassName = getClass().getName();

        playlist = tracks.build();

        setupPlaylistView();
      }
    }
    else {
      // On recreation the saved flags are kept; they are only recomputed on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio628230_track_types, R.array.Audio628230_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Shows progress for an expansion already running; if the menu item is not there yet, it
      // starts once the menu is created.
      if (Audio628230_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor take the color from the toolbar theme.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
    case DIALOG_TRACK_INFO: {
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
      break;
    }

    case DIALOG_GETTING_TRACK_INFO: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling drops the fetch and discards the managed dialog, so it is not restored
          // after recreation. With no task running, the dialog just closes.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists. A progress start requested earlier,
    // while the item was missing, runs now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels a running track info fetch, so its completion does not act on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    playerService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean matched = false;

    switch (item.getItemId()) {
    // The shuffle items leave matched false, so they are also passed to super.
    case R.id.shuffle_mode_on: {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    }
    case R.id.shuffle_mode_off: {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    }
    case R.id.repeat_mode_off: {
      if (playlist != null) {
        matched = true;

        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      break;
    }
    case R.id.repeat_mode_single: {
      if (playlist != null) {
        matched = true;

        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      break;
    }
    case R.id.repeat_mode_all: {
      if (playlist != null) {
        matched = true;

        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      break;
    }
    case R.id.goto_current_track: {
      matched = true;

      String alternateText = getString(R.string.no_current_track);
      Toast.makeText(this, alternateText,
        Toast.LENGTH_LONG).show();
      break;
    }
    case R.id.refresh: {
      matched = true;

      saveListIndex();
      expandPlaylist();

      String eventName = getEventName();
      String activityTitle = getActivityTitleForAnalytics();
      break;
    }
    case R.id.share: {
      matched = true;

      String textToShare = "";
      // Prefers the service's now-playing text, but not the no_track placeholder. A link item also
      // gets its source appended. Without service media, the list's current item is used, and the
      // app name is the last fallback.
      if (playerService != null && playerService.hasTrack()) {
        String trackTitle = playerService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 &&
          !trackTitle.equals(getString(R.string.no_track))) {
          textToShare = getString(R.string.listening_to, trackTitle);
        }

        AudioItem currentItem = playerService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (textToShare.length() > 0) {
            textToShare += " ";
          }

          textToShare += currentItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem information = playlist.getCurrentItem();
        textToShare = buildNowPlayingText(information);
      }

      if (textToShare.length() == 0) {
        textToShare = getString(R.string.listening_to,
          AppInfo.getAppName(this, listColor));
      }

      Intent shareIntent =
        new Intent(Intent.ACTION_SEND);

      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
      startActivity(shareIntent);

      break;
    }
    case R.id.stop: {
      if (playerService != null) {
        startService(new Intent(playerService.getStopAction(), null, this,
          playerService.getClass()));
      }

      matched = true;
      break;
    }
    default: {
      break;
    }
    }

    return matched ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saves the first fully visible row, plus the player state and current track, each time the
    // screen leaves the foreground.
    saveListIndex();

    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case DIALOG_TRACK_INFO: {
      // Each section is shown only when its text is non-empty; otherwise its heading, rule and
      // text are all GONE. An empty title shows track_has_no_title.
      if (showingTrackInfo && trackInfoView != null) {
        TextView shoutcast;
        TextView descriptionText;
        View descriptionHeading;
        View descriptionLine;
        TextView titleText;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;

        titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
            trackInfoTitle : getString(R.string.track_has_no_title));
        }

        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        artistLine = trackInfoView.findViewById(R.id.artist_line);
        artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
        if (hasArtist) {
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

        albumHeading = trackInfoView.findViewById(R.id.album_heading);
        albumLine = trackInfoView.findViewById(R.id.album_line);
        albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
        if (hasAlbum) {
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

        yearHeading = trackInfoView.findViewById(R.id.year_heading);
        yearLine = trackInfoView.findViewById(R.id.year_line);
        yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
        if (hasYear) {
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

        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
        if (hasShoutcast) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcast != null) {
            shoutcast.setText(trackInfoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcast != null) {
            shoutcast.setVisibility(View.GONE);
          }
        }

        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        descriptionLine = trackInfoView.findViewById(R.id.description_line);
        descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        boolean hasDescription = trackInfoDescription != null &&
          trackInfoDescription.length() > 0;
        if (hasDescription) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog is laid out; scrolling a ScrollView
            // before layout has no effect.
            final ScrollView scrollView =
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the saved scroll position.
              scrollView.post(new Runnable() {

                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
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
      }
      break;
    }

    case DIALOG_GETTING_TRACK_INFO: {

      final AudioItem pendingItem = pendingTrackItem;
      // Starts the background fetch that matches the item: stream status for live streams, tags
      // from the asset file for assets, and a stream task for other sources. Each one ends in
      // showTrackInfo.
      if (pendingItem != null) {
        // A live stream whose source equals lastBadHtml skips the fetch and shows empty metadata.
        if (pendingItem.type.isLiveStream()) {
          // Live stream; fetch the stream status unless the last
          // fetch for this source failed.

          if (needsHtmlFetch(pendingItem.uri)) {
            pendingTrackItem = pendingItem;
            HtmlTrackInfoTask fetchTask = new HtmlTrackInfoTask(new Audio628230TrackLoadListener(this, pendingItem));
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{pendingItem.uri});
          }
          else {
            showTrackInfo(pendingItem, LoadResult.empty());
          }
        }
        else {
          pendingTrackItem = pendingItem;
          Audio628230TrackInfoCallback onTaskCompletionListener = new Audio628230TrackInfoCallback(this, pendingItem);

          if (pendingItem.isAsset()) {
            // Local asset; the task reads the tags from the descriptor.

            AssetMetadataTask assetTask = new AssetMetadataTask(
              onTaskCompletionListener);
            trackInfoTask = assetTask;
            try {
              String source = pendingItem.uri;
              String folder = playlist.folder;
              // Asset path is "folder/source", or only the source when the folder is null or
              // empty.
              String path = folder != null && !"".equals(folder) ?
                folder + "/" + source : source;

              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;

              // Posted rather than called directly, so removing the progress dialog does not
              // happen inside its own prepare.
              if (handler != null) {
                handler.post(new Audio628230BlankTrackInfoRunnable(this, pendingItem));
              }
            }
          }
          else {
            // Remote file.

            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(onTaskCompletionListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{pendingItem.uri});
          }
        }
      }
      else {
        // No item to query (for example after cancel); the dialog is closed on the next loop pass,
        // outside onPrepareDialog.
        if (handler != null) {
          handler.post(new Audio628230TrackInfoErrorRunnable(this));
        }
      }
      break;
    }

    default: {
      break;
    }
    }
  }

  /**
   * Checks the submenu entries that match the effective shuffle and repeat modes; any repeat mode
   * other than ONE_TRACK or ALL_TRACKS checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Playlist.RepeatMode repeatMode;

    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu submenu = menuItem.getSubMenu();

      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

        boolean isSequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
        int checkId = isSequential ? R.id.shuffle_mode_off :
          R.id.shuffle_mode_on;
        MenuItem checkItem = submenu.findItem(checkId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu submenu = menuItem.getSubMenu();

      if (submenu != null) {
        repeatMode = getEffectiveRepeatMode();

        int checkId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK: {
          checkId = R.id.repeat_mode_single;
          break;
        }
        case ALL_TRACKS: {
          checkId = R.id.repeat_mode_all;
          break;
        }
        default: {
          break;
        }
        }

        MenuItem checkItem = submenu.findItem(checkId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
    String permissions[], int[] grantResults)
  {
    // The request codes are the TYPE_* values, and pendingRingtoneType holds the track position. A
    // denied permission is dropped silently.
    switch (requestCode) {
    case TYPE_RINGTONE: {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case TYPE_NOTIFICATION: {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case TYPE_ALARM: {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default: {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    }

    // Cleared for every request code, including ones handled by super.
    pendingRequestType = INVALID_ID;
    pendingRingtoneType = INVALID_ID;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Coming back to an expandable playlist: a finished expansion is redone, and a saved file is
    // reloaded if it is at most a day old.
    if (playlistExpandable) {
      AdLoader.resume();

      PlaylistStatus playlistStatus = Audio628230_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else {
        if (playlistStatus == PlaylistStatus.SAVED) {
          loadPlaylist(DAILY_MILLISECONDS);
        }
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
    // Set only when the activity is kept across a configuration change; onPause clears it.
    configChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
    }

    outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll position is read from the live dialog, so the description reopens at the same
    // place after recreation.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_START_PROGRESS_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The bind intent carries the START action; BIND_AUTO_CREATE creates the service if it is not
    // running.
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        Intent intent = new Intent(
          "com.GalreNia.audio.action.START", null,
          this, AudioService.class);
        intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
        bindService(intent, playerConnection,
          Context.BIND_AUTO_CREATE);
      }
    }

    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start. onStop unregisters it and nulls the field, so
    // the next onStart registers it again.
    if (audioReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.GalreNia.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.GalreNia.Audio628230.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.GalreNia.Audio628230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.GalreNia.Audio628230.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.GalreNia.Audio628230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.GalreNia.Audio628230.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    refreshPlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save the playlist, if our playlist is expandable.

    if (playlistExpandable) {
      // No save is started while the manager is already saving or expanding, so two writes to the
      // same file do not overlap.
      if (!Audio628230_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistFile();
      }
    }

    // Stops the cache reconciliation, so it does not finish against an unbound service.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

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

    // These view references are dropped so the next lookups find them again; setTrackTitle and
    // refreshPlayerUi fetch them by id when null.
    trackTitleView = null;

    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int itemColor) {
    // -1 means no toolbar color; the controls keep their background.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls = (LinearLayout)
          findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarColor(itemColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * color -1 derives the play color from the toolbar theme's primary text color. The accent color
   * is the theme's inactive variant of the play color and goes to the shuffle and repeat icons
   * while their mode is off. Without a toolbar theme both colors are equal.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      // Derive the color from the toolbar theme, if any.

      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getContrastColor(
          ThemeUtils.getThemeColor(this, toolbarTheme));
        playColor = color;
      }
    }
    else {
      playColor = color;
    }

    accentColor = playColor;

    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.blendColors(
        ThemeUtils.getThemeColor(this, toolbarTheme), playColor);
    }

    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(playColor);
    }

    TextView currentView =
      (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(playColor);
    }

    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalView =
      (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(playColor);
    }
  }

  /**
   * Asks the playlist manager to expand the track resources into a full playlist and save it to
   * PLAYLIST_FILENAME. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
      "com.GalreNia.Audio628230.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio628230_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = PLAYLIST_NAME;
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getEffectiveShuffleMode();
    expander.repeatMode = getEffectiveRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist unexpandedPlaylist = expander.build();

    // The unexpanded playlist goes to the manager directly, not through the intent, and is set
    // before the service is started.
    Audio628230_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

    intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio628230_track_files);
    intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio628230_track_titles);
    intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio628230_track_descriptions);
    intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio628230_track_types);
    intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME",
      PLAYLIST_FILENAME);
    intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);

    startService(intent);

    startRefreshProgress();
  }

  /**
   * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers an
   * expansion.
   */
  private void loadPlaylist(long maxMilliseconds) {
    Intent intent = new Intent(
      "com.GalreNia.Audio628230.PlaylistManager.action.LOAD", null,
      this, Audio628230_PlaylistManager.class);

    intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME",
      PLAYLIST_FILENAME);
    intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxMilliseconds);

    startService(intent);
  }

  private void savePlaylistFile() {
    Intent intent = new Intent(
      "com.GalreNia.Audio628230.PlaylistManager.action.SAVE", null,
      this, Audio628230_PlaylistManager.class);

    intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME",
      PLAYLIST_FILENAME);
    // The manager receives the playlist to save through this static setter; the intent carries
    // only the file name.
    Audio628230_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  // The track-info listener, callback and blank runnable reach this screen's members through these.
  static void showLoadedTrackInfo(Audio628230 activity, AudioItem item, LoadResult result) { activity.showTrackInfo(item, result); }
  static void clearTrackInfoTask(Audio628230 activity) { activity.trackInfoTask = null; }
  static void clearTrackInfoItem(Audio628230 activity) { activity.pendingTrackItem = null; }
  static void resetTrackInfoScroll(Audio628230 activity) { activity.trackInfoScrollY = 0; }

  /**
   * Called from task callbacks. Everything touching dialogs or fields shown in them is posted to

   * the main thread handler.
   */
  private void showTrackInfo(final AudioItem pendingItem, final LoadResult metadata) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Dismiss the dialog telling the user we are getting meta-data.

          removeDialog(DIALOG_GETTING_TRACK_INFO);

          StringBuilder buffer = null;

          if (metadata != null) {
            // The empty metadata is compared by reference. Only real metadata adds the song title
            // under the item title and the status lines.
            if (metadata != LoadResult.empty()) {


              String newline = System.getProperty("line.separator");

              if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = pendingItem.title + newline +
                  newline + metadata.getSongTitle();
              }
              else {
                trackInfoTitle = pendingItem.title;
              }

              // Any non-zero status shows "online".
              String statusLabel = getString((metadata.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline));

              buffer = new StringBuilder(statusLabel
                  + newline
                  + getString(R.string.metadata_current_listeners,
                      metadata.currentListeners, metadata.uniqueListeners)
                  + newline
                  + getString(R.string.metadata_peak_listeners,
                      metadata.peakListeners)
                  + newline
                  + getString(R.string.metadata_max_listeners,
                      metadata.maxListeners)
                  + newline
                  + getString(R.string.metadata_bitrate,
                      metadata.bitrate));
            }
          }

          if (buffer == null) {
            buffer = new StringBuilder();

            trackInfoTitle = pendingItem.title;
          }

          // Without metadata the status section is empty, so onPrepareDialog hides it. Artist,
          // album and year are always cleared.
          trackInfoShoutcast = buffer.toString();

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = pendingItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;

          // Now show the track info.
          showDialog(DIALOG_TRACK_INFO);

          needsHtmlFetch(pendingItem.uri);
        }
      });
    }
  }

  /**
   * Shuffle on uses the play color; off and any other mode use the accent color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator =
      (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      switch (shuffleMode) {
      case SEQUENTIAL: {
        shuffleIndicator.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
        break;
      }
      case SHUFFLE: {
        shuffleIndicator.setColorFilter(playColor,
          PorterDuff.Mode.SRC_IN);
        break;
      }
      default: {
        shuffleIndicator.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
        break;
      }
      }
    }
  }

  /**
   * Applies the mode to this playlist, to the service's playlist and to the stored preference. The
   * stored preference takes precedence over both playlists in getEffectiveShuffleMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (playerService != null) ?
      playerService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service playlist is reshuffled only if its order differs from this list's. When both
        // are the same instance, shuffling it again would change the order a second time.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_SHUFFLE_MODE_PREFERENCE,
          shuffleMode.name());
        // commit writes synchronously, so the next getSavedShuffleMode already sees the new value.
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)
      findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      switch (repeatMode) {
      case OFF: {
        repeatIndicator.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
        break;
      }
      case ONE_TRACK: {
        repeatIndicator.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(playColor,
          PorterDuff.Mode.SRC_IN);
        break;
      }
      case ALL_TRACKS: {
        repeatIndicator.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(playColor,
          PorterDuff.Mode.SRC_IN);
        break;
      }
      default: {
        repeatIndicator.setImageDrawable(getResources().
          getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
        break;
      }
      }
    }
  }

  /**
   * The service gets the mode through its setter, the playlist through its field; the stored
   * preference takes precedence over both in getEffectiveRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        editor.putString(KEY_REPEAT_MODE_PREFERENCE,
          repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.GalreNia.AudioActivity", 0);
  }

  /**
   * The stored preference comes first, with OFF when nothing is stored. Playlist, then service,
   * then OFF apply only when no preference object is available.
   */
  private Playlist.RepeatMode getEffectiveRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (playerService != null) {
        repeatMode = playerService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getEffectiveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (playerService != null) {
        shuffleMode = playerService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored name is no longer a RepeatMode constant.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
      KEY_REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
      KEY_SHUFFLE_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Uses this activity's private preferences, separate from getPrefs; saveListIndex writes the
   * same "listIndex" key.
   */
  private void restoreListIndex() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListIndex() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible; row 0 is stored instead.
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void showPermissionDialog(String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder alertBuilder =
      new android.support.v7.app.AlertDialog.Builder(this);

    alertBuilder.setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * The pause button shows only when change is true and the service is playing this playlist;
   * otherwise play shows. Exactly one of the two is visible.
   */
  private void updatePlayPauseButtons(boolean change) {
    boolean isPlaying = change && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null or empty name, or when the cache service is not bound.
   */
  private boolean cacheFileExists(AudioCacheService cache, String fileName) {
    return cache != null && fileName != null && fileName.length() > 0 &&
      new File(cache.getPath(fileName)).exists();
  }

  /**
   * False for a null source, and for the source whose last fetch counted as failed.
   */
  private boolean needsHtmlFetch(String html) {
    if (html != null) {
      if (!html.equals(lastBadHtml)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Stores the request, then offers the system write-settings screen. The request resumes in
   * onActivityResult under REQUEST_WRITE_SETTINGS, and declining or cancelling clears it.
   */
  private void requestWriteSettingsThenSet(int requestType, int ringtoneType) {
    pendingRequestType = requestType;
    pendingRingtoneType = ringtoneType;

    DialogInterface.OnClickListener listener =
      new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int id) {
        switch (id) {
        case DialogInterface.BUTTON_POSITIVE: {
          // Open the settings panel so the user can grant
          // the "write settings" permission.

          Intent intent = new Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package in this Uri must match the app's package, or the settings screen opens for
          // another app.
          intent.setData(Uri.parse("package:com.GalreNia"));
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
          break;
        }

        case DialogInterface.BUTTON_NEGATIVE:
        default: {
          // Clear option as it will not happen.

          pendingRequestType = INVALID_ID;
          pendingRingtoneType = INVALID_ID;
          break;
        }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener =
      new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        // Clear option as it will not happen.

        pendingRequestType = INVALID_ID;
        pendingRingtoneType = INVALID_ID;
      }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      listener, cancelListener);
  }

  /**
   * One Toast is reused, so quick toggles replace the text instead of queueing toasts.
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

  // Makes the service use the given playlist, keeping the service's
  // current track position if the playlists match.
  private void mergeServicePlaylist(Playlist newPlaylist) {
    if (playerService != null && newPlaylist != null) {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // Both callers assign the field before calling, so playlist and newPlaylist are the same
        // object here.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service playlist unrelated to the new one is left alone: the method returns before
          // setPlaylist.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // The service's index is kept only if the new list holds the item being played there.
          // Otherwise that item is looked up in the new list by identity, then by source.
          int servicePosition = servicePlaylist.getCurrentIndex();
          if (servicePosition == -1 ||
              !AudioItem.areSame(newPlaylist.getItem(servicePosition),
                playerService.getCurrentItem())) {
            AudioItem currentItem = playerService.getCurrentItem();
            if (currentItem != null) {
              servicePosition = newPlaylist.indexOf(currentItem);
              if (servicePosition == -1) {
                servicePosition = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              servicePosition = -1;
            }
          }

          // An index not found (-1) leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(servicePosition)) {
            newPlaylist.setCurrentIndex(servicePosition);
          }
        }

        // The service's playback state is copied into the new playlist, so rows show the right
        // state.
        newPlaylist.playerState = playerService.getState();
      }

      playerService.setPlaylist(newPlaylist);
      playerService.startPosition = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Player broadcasts update the controls only while the service is playing this playlist;
   * otherwise they are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        // Leave UI as it is.
      }
      else if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.GalreNia.extra.STATE");
        intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

        // valueOf throws if the extra is missing or names no PlaybackState.
        AudioService.PlaybackState playbackState =
          AudioService.PlaybackState.valueOf(stateText);
        switch (playbackState) {
        case Stopped: {
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");

          updatePlayPauseButtons(false);
          stopBlinker();

          // After a stop the title is cleared, unless it already shows the no_track placeholder.
          if (statusText != null && !statusText.equals(getString(
              R.string.no_track))) {
            // Clear text on a stop if there is a current track.
            setTrackTitle("");
          }

          break;
        }
        case Preparing: {
          if (playerService != null) {
            setTrackTitle(playerService.getNowPlayingText());
          }

          updatePlayPauseButtons(true);
          stopBlinker();

          // Clear the seek bar and current time indicator.
          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          setCurrentTimeText("0:00");

          break;
        }
        case Playing: {
          refreshPlayerUi();

          updatePlayPauseButtons(true);

          stopBlinker();
          break;
        }
        case Paused: {
          updatePlayPauseButtons(false);

          if (blinker != null) {
            blinker.start();
          }
          break;
        }
        default: {
          break;
        }
        }

        // Every state change refreshes the rows, since each row shows its play state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      }
      else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. After a stop, a new title is blanked so the stopped track
        // does not reappear.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (playerService != null &&
          playerService.getState() ==
          AudioService.PlaybackState.Stopped &&
          statusText != null &&
          !statusText.equals(getString(
            R.string.no_track))) {
          // Don't show this track after a stop.
          text = "";
        }

        setTrackTitle(text);
      }
      else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * The adapter is created once and later only given the new playlist. The list's scroll position
   * is restored before any auto-play.
   */
  private void setupPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_audio628230));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListIndex();

    // Is there an item to auto play?

    if (playlist != null && playerService != null) {
      if (autoPlayTrack >= 0) {
        boolean trackIsInCurrentList = playlist.matches(playerService.getPlaylist());

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a track already playing here is not interrupted.
        if (playerService.isStopped() ||
          (playerService.isPaused() && !trackIsInCurrentList)) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) {
          return;
        }

        boolean trackIsInCurrentList = playlist.matches(playerService.getPlaylist());

        if (playerService.isStopped() ||
          (playerService.isPaused() && !trackIsInCurrentList)) {
          playTrackAt(0);
        }
      }

      autoPlayPending = false;
    }
  }

  /**
   * Makes the row current and asks the service to play it. Nothing happens unless the adapter has
   * an item at that position and the service is bound.
   */
  private void playTrackAt(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(position);
    }

    if (audioItem != null) {
      if (playerService != null) {
        // Tell the service what playlist it is playing.

        playerService.setPlaylist(playlist);
        playerService.startPosition = 0;
        playerService.setAutoPlay(false);

        Intent playIntent =
          new Intent(playerService.getPlayAction(),
            null,
            this,
            playerService.getClass());

        playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", position);

        startService(playIntent);
        // Dropping the view makes refreshPlayerUi set the title again for the new track.
        trackTitleView = null;

        // Binding here covers a play request made before the connection was set up.
        if (!serviceBound) {
          bindRequested = true;
          bindService(playIntent, playerConnection,
            Context.BIND_AUTO_CREATE);
        }
        else {
          refreshPlayerUi();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Don't do anything.
      }
      else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
        // Don't do anything.
      }
    }
  }

  /**
   * Playlist manager results: a loaded or expanded playlist replaces this one; a missing file
   * starts an expansion; an expansion error stops the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.GalreNia.Audio628230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, because it must compare against the old
        // playlist. A service with no playlist also counts.
        boolean playingCurrentPlaylist =
          (playerService != null &&
            ((playerService.getPlaylist() == null ||
              playerService.getPlaylist().matches(playlist))));

        // Read before replacing the playlist, so the new list keeps the modes shown now.
        Playlist.RepeatMode restoreRepeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode restoreShuffleMode = getEffectiveShuffleMode();

        Playlist manager = Audio628230_PlaylistManager.getCurrentPlaylist();
        if (manager != null) {
          playlist = manager;
          playlist.repeatMode = restoreRepeatMode;
          playlist.shuffleMode = restoreShuffleMode;

          // Merge the current playing item information into the new playlist.

          mergeServicePlaylist(playlist);

          setupPlaylistView();

          updateShuffleIcon(getEffectiveShuffleMode());
          updateRepeatIcon(getEffectiveRepeatMode());

          // Save the updated playlist.

          savePlaylistFile();

          // Only a service that was on this playlist, or had none, is switched to the new
          // instance.
          if (playingCurrentPlaylist) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }

          refreshPlayerUi();

          if (playerService != null) {
            if (isPlayingCurrentPlaylist()) {
              AudioService.PlaybackState playbackState = playerService.getState();
              if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      }
      else if ("com.GalreNia.Audio628230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist.

        expandPlaylist();
      }
      else if ("com.GalreNia.Audio628230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playingCurrentPlaylist =
          (playerService != null &&
            ((playerService.getPlaylist() == null ||
              playerService.getPlaylist().matches(playlist))));

        Playlist.RepeatMode restoreRepeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode restoreShuffleMode = getEffectiveShuffleMode();

        Playlist manager = Audio628230_PlaylistManager.getCurrentPlaylist();

        if (manager != null) {
          playlist = manager;
          playlist.repeatMode = restoreRepeatMode;
          playlist.shuffleMode = restoreShuffleMode;

          // Merge the current playing item information into the new playlist.

          mergeServicePlaylist(playlist);

          setupPlaylistView();

          updateShuffleIcon(getEffectiveShuffleMode());
          updateRepeatIcon(getEffectiveRepeatMode());

          // No save here, because the expand request already asked the manager to save afterwards.
          if (playingCurrentPlaylist) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }
        }

        stopRefreshProgress();
      }
      else if ("com.GalreNia.Audio628230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.GalreNia.Audio628230.PlaylistManager.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
        if (text != null) {
          // valueOf throws if the status names no PlaylistStatus. Only ERROR_EXPANDING stops the
          // progress.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(text);

          switch (playlistStatus) {
          case ERROR_EXPANDING: {
            stopRefreshProgress();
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
   * From API 23 changing system sound settings needs the user's grant; before that it is always
   * allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE reports none.
    return telephonyManager == null ||
      telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * position is a playlist index; type is a RingtoneManager type. External storage must be
   * mounted; live streams are refused; a phone ringtone needs telephony. The work itself happens
   * in SetRingtoneService.
   */
  private void setRingtoneFromTrack(int position, int type) {

    if (isExternalStorageMounted()) {
      AudioItem track = null;

      if (playlist != null) {
        // Get the item information for the selected item.
        if (playlist.isValidIndex(position)) {
          track = playlist.getItem(position);
        }
        if (track != null) {
          if (track.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }
        }
        else {
          Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
          return;
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
        return;
      }

      if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this,
          R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
        return;
      }

      Intent setRingtoneIntent =
        new Intent(this, SetRingtoneService.class);
      setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM",
        track);
      setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER",
        playlist.folder);
      setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE",
        type);

      startService(setRingtoneIntent);
    }
    else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws.
   */
  private String getRingtoneTypeLabel(int type) {
    int stringId = 0;

    switch (type) {
    case RingtoneManager.TYPE_ALARM: {
      stringId = R.string.alarm_sound;
      break;
    }
    case RingtoneManager.TYPE_NOTIFICATION: {
      stringId = R.string.notification_sound;
      break;
    }
    case RingtoneManager.TYPE_RINGTONE: {
      stringId = R.string.ringtone;
      break;
    }
    default: {
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    }

    return getString(stringId);
  }

  /**
   * Looks up the seek bar again each time, because onStop drops the reference. Without a seek bar
   * nothing is updated.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // When the service is unbound or on another playlist, the controls reset to the idle state:
    // seek bar disabled, times 0:00, no_track title.
    if (playerService == null || !isPlayingCurrentPlaylist()) {

      // Service has not been bound, or it is not playing our playlist.

      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopBlinker();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    seekBar.setEnabled(true);

    if (!playerService.hasTrack()) {
      seekBar.setProgress(0);
    }
    else {
      // The seek bar's range is the track duration, so positions from the service map straight
      // onto it.
      seekBar.setMax(playerService.getDuration());

      // The title is replaced only when no title view is cached yet or when it shows the
      // placeholder, so an error or blanked title shown earlier stays.
      if (trackTitleView == null ||
          statusText == null ||
          statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(playerService.getNowPlayingText());
      }

      String currentDurationText;
      int currentPosition = playerService.getCurrentPosition();

      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        currentDurationText = TimeFormatter.format(currentPosition);
      }
      else {
        seekBar.setProgress(0);
        currentDurationText = "0:00";
      }

      setCurrentTimeText(currentDurationText);

      String totalDurationText;
      int duration = playerService.getDuration();

      if (duration != -1) {
        totalDurationText = TimeFormatter.format(duration);
      }
      else {
        totalDurationText = "0:00";
      }

      setTotalTimeText(totalDurationText);

      if (playerService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }

    // A new listener is set on every refresh. A user drag seeks only while the service plays this
    // playlist, but the time text follows the drag either way.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser) {
        if (fromUser && playerService != null) {
          if (isPlayingCurrentPlaylist()) {
            playerService.seekTo(progress);
          }

          setCurrentTimeText(TimeFormatter.format(progress));
        }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    updatePlayPauseButtons(playerService.isPlaying());
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)
        findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)
        findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * "Current" means the activity's playlist and the service's playlist are the same, not that
   * audio is playing.
   */
  private boolean isPlayingCurrentPlaylist() {
    return playerService != null &&
      playlist != null &&
      playlist.matches(playerService.getPlaylist());
  }

  /**
   * statusText mirrors what the title shows; it is saved across recreation and compared with the
   * no_track placeholder elsewhere.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void stopBlinker() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Without a refresh menu item yet, the flag stays set and onCreateOptionsMenu starts the
   * progress later.
   */
  private void startRefreshProgress() {
    // If the menu item is not there yet, start when it is created.
    startProgressWhenReady = true;

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }
}
