/*
 * Runs the audio screen: a track list in a RecyclerView, a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar, and per-track context actions. In onStart it binds
 * AudioService for playback and AudioCacheService for downloads and registers local broadcast
 * receivers, and onStop undoes all of these. The playlist is either built straight from resource
 * arrays or loaded, expanded and saved by Audio628216_PlaylistManager, which hands results back
 * through a static slot and broadcasts. The activity, the service and PlaylistCacheTask share the
 * playlist object, and shuffle and repeat modes persist in shared preferences.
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
 * Acts as the click listener for the control-bar buttons and as the PlaylistAdapter's row-click
 * and context-menu callback, so taps and long presses on rows arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio628216 extends AndromoActivity
         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean firstLaunch = true;
   /**
    * When true, the next point where both the service and the playlist exist (onServiceConnected
    * or refreshTrackList) starts track 0 and clears the flag; onCreate resets it to false.
    */
   private boolean refreshPending;

   // Player Objects

   private boolean serviceBound = false;
   /**
    * Set as soon as bindService is called and cleared in onStop. Together with serviceBound it
    * keeps onStart from binding a second time while a bind is still in flight, and it lets onStop
    * unbind a connection that has not completed yet.
    */
   private boolean serviceBinding = false;
   /**
    * Decides whether the refresh item stays in the options menu; set for expandable playlists and
    * carried across recreation in the saved state bundle.
    */
   private boolean needsRefresh;
   /**
    * Records that a refresh animation was asked for before the refresh menu item existed;
    * onCreateOptionsMenu replays it, and the flag is saved across recreation.
    */
   private boolean refreshInProgress;
   /**
    * Each of these four flags gates one context-menu entry and the matching branch in
    * onContextItemSelected.
    */
   private boolean shareEnabled = true;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   /**
    * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
    */
   private boolean retainingConfig;
   /**
    * True when the track list comes from Audio628216_PlaylistManager, loaded from or saved to the
    * JSON file, rather than built directly from resource arrays; onRestart and onStop only talk to
    * the manager when it is set.
    */
   private boolean playlistExpandable;
   private boolean showShareInMenu = true;
   /**
    * Alternates on each blink tick: true makes the next tick show the current-time view, false
    * makes it hide it.
    */
   private boolean blinkState = false;

   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. It is consumed
    * once, by whichever of onServiceConnected or refreshTrackList first sees both the service and
    * the playlist, and it is reset to -1 even when that track is not started.
    */
   private int autoPlayTrack = -1;
   /**
    * Starting tints only; applyThemeColors overwrites both once the theme or toolbar colors are
    * known.
    */
   private int accentColor = -536870913;
   private int iconColor = -536870913;
   private int toolbarColor;

   /**
    * Read again from PodcastPreferences on every onStart.
    */
   private PlayerType playbackType  = PlayerType.STREAM;
   private SeekBar progressBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * The refresh action item, or null while the menu is not built or the item was removed because
    * needsRefresh is false.
    */
   private MenuItem refreshItem;
   /**
    * Obtained from the binder in onServiceConnected and null until then, so most methods check it
    * before use.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   private CacheBinding cacheSession;

   private boolean cacheBound;

   // Layout Objects
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Last text handed to setTrackTitle, kept even when the view is missing. Several paths compare
    * it with the no_track string to decide whether the title may be overwritten, and it is saved
    * across recreation.
    */
   private String statusText;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * One reused Toast, so a new showToast message replaces the one on screen instead of queuing
    * behind it.
    */
   private Toast toast = null;

   /**
    * The activity's playlist. onServiceConnected and the playlist receiver may replace it, and
    * when it matches the service's playlist the activity adopts the service's instance so both
    * sides share the current index and modes.
    */
   private Playlist playlist;

   /**
    * Static, so one helper is shared by every instance of this activity.
    */
   private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   protected RecyclerView trackList;

   protected LinearLayoutManager listLayoutManager;
   private PlaylistCacheTask cacheSyncTask;

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Possible parent activities come from a string-array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Passes the fixed theme key "material" to the shared helper.
      return themeHelper.isReachable(this, "material");
   }

   /**
    * Builds "audio_event": "Audio" lowercased, then "_", then "event".
    */
   static private String getEventName() {
      return "Audio".toLowerCase() + "_" + "event";
   }

   /**
    * Background pass that reconciles the cache service's entries for every playlist track with the
    * files on disk and, when the audio service is bound, with its playback state. doInBackground
    * returns whether any entry changed, and onPostExecute then redraws the list rows. The cache
    * connection starts it, and onStop cancels it.
    */
   final class PlaylistCacheTask extends AsyncTask {

      /**
       * The activity whose playlist, cacheService and audioService fields the task reads from its
       * worker thread.
       */
      Audio628216 owner;

      PlaylistCacheTask(Audio628216 owner) {
         this.owner = owner;
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected Object doInBackground(Object[] args) {

         // Both fields are copied once, so onStop clearing cacheService later does not affect this
         // run; without either of them the task reports no change.
         Playlist playlist = owner.playlist;
         AudioCacheService cache = owner.cacheService;
         if (playlist == null || cache == null) {
            return false;
         }

         // When caching is not allowed, the file check below is false for every entry, so
         // available entries are marked unavailable and downloaded ones are reset to NONE.
         boolean eliminateDuplicates = NetworkPolicy.isCacheAllowed();
         // Gates whether QUEUED entries are handed to the cache for download.
         boolean queuingAllowed = NetworkPolicy.isDownloadAllowed();

         boolean updated = false;
         // With a bound service the pass also aligns play states; the branch for an unbound
         // service only checks files.
         if (owner.audioService != null) {
            // Play states are compared with the service's current item only when the service holds
            // this playlist; otherwise AudioItem.empty() is compared instead.
            boolean samePlaylist = playlist.matches(owner.audioService.getPlaylist());
            AudioItem current = samePlaylist? owner.audioService.getCurrentItem() : AudioItem.empty();
            int count = playlist.size();
            for (int idx = 0; idx < count; ++idx) {
               // onStop cancels the task; the loop then stops early and onPostExecute ignores the
               // result.
               if (isCancelled()) {
                  break;
               }
               AudioItem item = playlist.getItem(idx);
               if (item == null) {
                  continue;
               }
               String uri = item.uri;
               // Computed before the cache checks because both the STOPPED reset and the state
               // update at the end of the loop depend on it.
               boolean isCurrent = AudioItem.areSame(item, current);
               if (cache.hasItem(uri)) {
                  CacheItem ci = cache.getItem(uri);
                  // An entry marked available stays so only if caching is allowed and its named
                  // file exists; a null or empty file name counts as missing. Example: an entry
                  // whose file name is "a.mp3" but whose path no longer exists is marked
                  // unavailable.
                  if (ci.available) {
                     boolean validWifi = eliminateDuplicates &&
                        (cache != null && ci.fileName != null && ci.fileName.length() > 0 && new File(cache.getPath(ci.fileName)).exists()
                     );
                     if (!validWifi) {
                        cache.setAvailable(uri, false);
                        updated = true;
                     }
                  } else {
                     // A downloaded entry not yet marked available is promoted when its file
                     // exists and otherwise dropped back to NONE; either outcome counts as a
                     // change.
                     if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean validWifi = eliminateDuplicates &&
                           (cache != null && ci.fileName != null && ci.fileName.length() > 0 && new File(cache.getPath(ci.fileName)).exists()
                        );
                        if (validWifi) {
                           cache.setAvailable(uri, true);
                        } else {
                           cache.setState(uri, CacheItem.CacheState.NONE);
                        }
                        updated = true;
                     }
                  }
                  // The state is taken from the CacheItem fetched before the setState calls above.
                  CacheItem.CacheState state = ci.state;
                  // Queued items are downloaded only when downloads are allowed, the item is
                  // downloadable and it is not a live stream.
                  if (queuingAllowed && state == CacheItem.CacheState.QUEUED) {
                     if (item.isDownloadable() && !item.type.isLiveStream()) {
                        cache.download(item.uri);
                     }
                  } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                     if (!samePlaylist || !isCurrent) {
                        cache.setState(uri, CacheItem.CacheState.STOPPED);
                        updated = true;
                     }
                  }
               }
               // Runs whether or not the cache has an entry for the uri. The service's current
               // item gets STREAMING or PLAYING while it plays and PAUSED while it is paused; a
               // stopped service leaves the state unchanged.
               if (samePlaylist && isCurrent) {
                  if (owner.audioService.isPlaying()) {
                     if (owner.audioService.isStreaming()) {
                        cache.setState(uri, CacheItem.CacheState.STREAMING);
                     } else {
                        cache.setState(uri, CacheItem.CacheState.PLAYING);
                     }
                     updated = true;
                  } else if (owner.audioService.isPaused()) {
                     cache.setState(uri, CacheItem.CacheState.PAUSED);
                     updated = true;
                  }
               }
            }
         } else {
            // Without a service only file availability is reconciled; play states are left alone.
            int count = playlist.size();
            for (int idx = 0; idx < count; ++idx) {
               if (isCancelled()) {
                  break;
               }
               AudioItem item = playlist.getItem(idx);
               if (item == null) {
                  continue;
               }
               String uri = item.uri;
               if (cache.hasItem(uri)) {
                  CacheItem ci = cache.getItem(uri);
                  if (ci.available) {
                     boolean validWifi = eliminateDuplicates &&
                        (cache != null && ci.fileName != null && ci.fileName.length() > 0 && new File(cache.getPath(ci.fileName)).exists()
                     );
                     // A consistent entry is skipped with continue, so it does not set updated.
                     if (validWifi) {
                        continue;
                     }
                     cache.setAvailable(uri, false);
                  } else {
                     // Only DOWNLOADED entries need a file check here; the others are skipped.
                     if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                        continue;
                     }
                     boolean validWifi = eliminateDuplicates &&
                        (cache != null && ci.fileName != null && ci.fileName.length() > 0 && new File(cache.getPath(ci.fileName)).exists()
                     );
                     if (validWifi) {
                        cache.setAvailable(uri, true);
                     } else {
                        cache.setState(uri, CacheItem.CacheState.NONE);
                     }
                  }
                  // Reached only after one of the changes above has been made.
                  updated = true;
               }
            }
         }
         return updated;
      }

      /**
       * Runs on the main thread and redraws all rows when the background pass changed something
       * and the task was not cancelled.
       */
      @Override
      protected void onPostExecute(Object result) {
         // Both return paths of doInBackground yield a boxed boolean.
         Boolean updated = (Boolean) result;
         if (!isCancelled() && updated) {
            if (owner.trackList != null) {
               RecyclerView.Adapter adapter = owner.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Connection for AudioService, opened in onStart or playTrackAt and closed in onStop.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
         // The binder carries a reference to the service; its get() result can be null, which the
         // steps below check before using audioService.
         audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
         serviceBound = true;
         // Runs before the playlist sync so the control bar reflects the service's state as soon
         // as it is bound.
         refreshPlaybackUi();
         if (audioService != null) {
            // A service already paused on this playlist restarts the blinking time display that a
            // Paused broadcast would otherwise have started.
            if (isPlaylistPlaying()) {
               if (audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         }
         // An empty service gets this playlist without autoplay. A service already holding a
         // matching playlist keeps its own, and the activity and the adapter adopt that instance
         // so the list shows the service's current track.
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
            // A requested autoplay track starts only when the service is stopped or paused on a
            // different playlist, so a track already playing here is not interrupted; the request
            // is cleared either way.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               refreshPending = false;
            } else {
               // Without an autoplay request, a pending refresh starts the first track.
               if (refreshPending) {
                  playTrackAt(0);
                  refreshPending = false;
               }
            }
         }
         // The icons follow the persisted modes, which can differ from the service's.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }
      @Override
      public void onServiceDisconnected(ComponentName serviceName) {
         // Only the flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };
   /**
    * Connection for AudioCacheService; onStart stores bindService's result in cacheBound.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
         cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
         cacheBound = true;
         // Selects the shared cache file, then calls mergeAndDelete with this activity's own cache
         // file name.
         cacheService.selectFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio628216_cache.dat");
         // The sync task is started only here because it returns without work while cacheService
         // is null.
         cacheSyncTask = new PlaylistCacheTask(Audio628216.this);
         cacheSyncTask.execute();
      }
      @Override
      public void onServiceDisconnected(ComponentName serviceName) {
         cacheBound = false;
         cacheSession = null;
      }
   };

   /**
    * Moves the playlist to index, then, if the adapter has an item there and the service is bound,
    * hands the playlist to the service and starts its play action with TRACK_INDEX. The playlist
    * index changes even when nothing is played.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      AudioItem item = adapter != null? adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         // The action and the component class both come from the bound service object.
         Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio628216.this, audioService.getClass());
         playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", index);
         startService(playIntent);
         // Clearing the cached view makes the next setTrackTitle look it up again.
         trackTitleView = null;
         // Binding with the play intent covers the case where no connection exists yet; an already
         // bound service only needs the UI refresh.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   @Override
   public void onItemClick(int trackIndex) {
      // Negative indexes are ignored.
      if (trackIndex < 0) {
         return;
      }
      playTrackAt(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Request code for the system write-settings screen, matched in onActivityResult; it is kept
    * apart from the permission request codes 1 to 3.
    */
   private static final int SETTINGS_REQUEST_CODE = 50;

   /**
    * Group ids encode the action and the item id carries the track index: 6 is track info, 1
    * ringtone, 2 notification sound, 3 alarm, 4 share. The cache service may add further entries
    * through addMenuEntries.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled) {
            // Ringtone is offered only on devices that hasCellularRadio accepts.
            boolean hasCellularRadio = hasCellularRadio();
            if (hasCellularRadio) {
               menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
         }
         if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
         // The cache entries are offered for a track the cache service can download.
         if (item != null && item.isDownloadable() && cacheService != null) {
            cacheService.addMenuEntries(menu, trackIndex, item.uri);
         }
      }
   }

   /**
    * The menu item id is the track index and the group id selects the action. An id of -1 and
    * unknown groups are passed to super; every handled case returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }
      int groupId = menuItem.getGroupId();
      // The item is parked in pendingItem and the progress dialog, id 3, is shown; onPrepareDialog
      // then starts the metadata fetch for it.
      if (groupId == 6) {
         // track info
         if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
               pendingItem = item;
               showDialog(3);
            }
         }
         return true;
      }
      switch (groupId) {
         // Sound actions first need the system write-settings grant. With it,
         // applySoundWithPermission goes on to check storage permission; without it the user is
         // sent to the settings screen and onActivityResult resumes the action.
         case 1:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  applySoundWithPermission(1, itemId);
               } else {
                  requestWriteSettingsPermission(1, itemId);
               }
            }
            break;
         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  applySoundWithPermission(2, itemId);
               } else {
                  requestWriteSettingsPermission(2, itemId);
               }
            }
            break;
         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  applySoundWithPermission(3, itemId);
               } else {
                  requestWriteSettingsPermission(3, itemId);
               }
            }
            break;
         // Shares a text/plain description of the chosen track through ACTION_SEND, falling back
         // to the app name when the description is empty.
         case 4:
            if (shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem item = playlist.getItem(itemId);
                  if (item != null) {
                     String text = describeTrack(item);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
         // A play intent for this track, carrying the playlist id, the manager's action prefix and
         // the title, is wrapped in a PendingIntent and handed to the download as its autoplay
         // intent.
         case 11: {
            // download the track, then play it
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  // Fresh request codes keep these PendingIntents from matching and replacing
                  // earlier ones with equal intents.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = item.title;
                  Intent playIntent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.GalreNia.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628216_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.GalreNia.extra.TITLE", title);
                  }
                  // A load intent for the playlist JSON file travels along as a second
                  // PendingIntent with its own request code.
                  Intent loadIntent = Audio628216_PlaylistManager.newLoadIntent(this, "Audio628216_playlist.json");
                  playIntent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (autoplayIntent != null) {
                     // With the bound cache service the download starts directly; otherwise the
                     // same request goes out as a DOWNLOAD intent to AudioCacheService.
                     if (cacheService != null) {
                        cacheService.startDownload(item.uri, false, true, autoplayIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         // Download only, skipping live streams and non-downloadable items, with the same
         // bound-or-intent choice as above.
         case 12:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if (cacheService == null) {
                     Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
                     downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  } else {
                     cacheService.download(item.uri);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; without it nothing happens.
         case 13:
            if (playlist != null && cacheService != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  cacheService.cancelDownload(item.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the chosen track.
         case 14:
         case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop act only when the service holds this playlist and the chosen row is its
         // current track.
         case 16:
            if (audioService != null && playlist != null
               && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         case 17:
            if (audioService != null && playlist != null
               && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         // The current track in the service is seeked to 0 and its stored progress reset; for any
         // other track only the cache's stored progress is reset, which needs the cache service.
         // Either change redraws the list.
         case 18:
            // rewind the track to its start
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(itemId), 0);
                  }
                  changed = true;
               } else if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached file, directly through the bound service or else by a DELETE intent.
         case 19:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  if (cacheService == null) {
                     Intent deleteIntent = new Intent("com.GalreNia.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
                     startService(deleteIntent);
                  } else {
                     cacheService.deleteCached(item.uri);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
      }
      return true;
   }

   /**
    * A missing TelephonyManager also counts as having a radio; only PHONE_TYPE_NONE reports false.
    */
   private boolean hasCellularRadio() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * OK and Cancel share one listener, which tells them apart by its which argument; cancelling by
    * back or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message);
      builder.setPositiveButton(android.R.string.ok, listener);
      builder.setNegativeButton(android.R.string.cancel, listener);
      builder.setOnCancelListener(cancelListener);
      android.support.v7.app.AlertDialog dlg = builder.create();
      dlg.show();
   }

   /**
    * These hold the sound action (1 ringtone, 2 notification, 3 alarm) and the track index while a
    * permission dialog or the settings screen is open; -1 in either means nothing is pending.
    * pendingPermissionType holds the track index.
    */
   private int pendingRequestCode = -1;
   private int pendingPermissionType = -1;

   /**
    * The request code doubles as the sound action, so onRequestPermissionsResult can map a grant
    * straight to a ringtone type. With storage permission already granted the sound is set at once
    * and the pending values cleared; otherwise a rationale dialog or a direct request follows and
    * the values wait for the result callback.
    */
   private void applySoundWithPermission(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingPermissionType = trackIndex;
      String writeExternalStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
      int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, writeExternalStoragePermission);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         // When Android says a rationale should be shown, the request waits for the user to
         // confirm; declining or cancelling clears the pending values.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStoragePermission)) {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(
                              Audio628216.this,
                              new String[] { writeExternalStoragePermission },
                              pendingRequestCode
                           );
                           break;
                        default:
                           pendingRequestCode = -1;
                           pendingPermissionType = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingPermissionType = -1;
                  }
               }
            );
         } else {
            ActivityCompat.requestPermissions(
               this,
               new String[]{writeExternalStoragePermission},
               requestCode
            );
         }
      } else {
         // Example: requestCode 2 sets the track as TYPE_NOTIFICATION; codes outside 1 to 3 set
         // nothing but still clear the pending values.
         int audioStreamType = -1;
         switch (requestCode) {
            case 1:
               audioStreamType = RingtoneManager.TYPE_RINGTONE;
               setAsSound(trackIndex, audioStreamType);
               break;
            case 2:
               audioStreamType = RingtoneManager.TYPE_NOTIFICATION;
               setAsSound(trackIndex, audioStreamType);
               break;
            case 3:
               audioStreamType = RingtoneManager.TYPE_ALARM;
               setAsSound(trackIndex, audioStreamType);
               break;
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingPermissionType = -1;
      }
   }

   /**
    * Stores the pending action, then asks the user to open the system screen that lets this
    * package write settings; that screen's result comes back to onActivityResult under
    * SETTINGS_REQUEST_CODE.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingPermissionType = trackIndex;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.GalreNia"));
                     startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                     break;
                  default:
                     pendingRequestCode = -1;
                     pendingPermissionType = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestCode = -1;
               pendingPermissionType = -1;
            }
         }
      );
   }

   /**
    * After the settings screen, a granted permission retries the pending action, which may still
    * need the storage permission, and a refusal drops it. Other request codes only reach super.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case SETTINGS_REQUEST_CODE:
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                  applySoundWithPermission(pendingRequestCode, pendingPermissionType);
               }
            } else {
               pendingRequestCode = -1;
               pendingPermissionType = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * From API 23 the write-settings grant must be checked; older versions are treated as granted.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Request codes 1 to 3 are the sound actions from applySoundWithPermission, and the track index
    * comes from pendingPermissionType. An empty grantResults, as when the request is interrupted,
    * counts as a denial. The pending values are cleared after every result.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(
                  pendingPermissionType,
                  RingtoneManager.TYPE_RINGTONE
               );
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(
                  pendingPermissionType,
                  RingtoneManager.TYPE_NOTIFICATION
               );
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(
                  pendingPermissionType,
                  RingtoneManager.TYPE_ALARM
               );
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingPermissionType = -1;
   }

   /**
    * Setting a sound needs external storage in the MEDIA_MOUNTED state.
    */
   private static boolean isStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Builds "title (album, artist, year)" from the parts present, then wraps it in the
    * listening_to string. Example: title "Song", no album, artist "Band", year "1999" gives "Song
    * (Band, 1999)", and a remote item then adds a space and its uri. Without a title the uri alone
    * is used, and a null item leaves the text empty.
    */
   private String describeTrack(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear= year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
               text = title + " (";
               if (hasAlbum) {
                  text += album;
                  if (hasArtist) {
                     text += ", " + artist;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else {
                  if (hasArtist) {
                     text += artist;
                     if (hasYear) {
                        text += ", " + year;
                     }
                  } else {
                     if (hasYear) {
                        text += year;
                     }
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
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, text);
   }

   /**
    * Checks storage, the playlist, a valid index, that the item is not a live stream and, for
    * ringtones, a cellular radio, showing a toast for the first failure. Otherwise
    * SetRingtoneService receives the item, the playlist folder and the type; SetRingtoneReceiver
    * is registered for its RINGTONE_SET and ERROR broadcasts.
    */
   private void setAsSound(int trackIndex, int ringtoneType) {
      if (isStorageMounted()) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                  Toast.makeText(Audio628216.this, message, Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                  Toast.makeText(Audio628216.this, message, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent setRingtoneIntent = new Intent(Audio628216.this, SetRingtoneService.class);
               setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
               setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               setRingtoneIntent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(setRingtoneIntent);
            } else {
               String message = getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(Audio628216.this, message, Toast.LENGTH_LONG).show();
            }

         } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(Audio628216.this, message, Toast.LENGTH_LONG).show();
         }
      } else {
         String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the three RingtoneManager types have names and anything else throws; the callers in this
    * class pass only those three.
    */
   private String getSoundTypeName(int ringTonetype) {
      int resId;
      switch (ringTonetype) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringTonetype);
      }
      return getString(resId);
   }

   /**
    * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
    * mode restore the plain shuffle drawable in iconColor. A layout without the indicator is
    * skipped.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon == null) return;
      switch (mode) {
         case SEQUENTIAL:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK end up tinted with
    * accentColor, the last setColorFilter call winning, while OFF uses iconColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon == null) return;
      switch (mode) {
         case OFF:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio628216.this, R.attr.colorPrimary));
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            break;
      }
   }

   /**
    * Applies the mode to the activity's playlist and to the service's, shuffling as needed, then
    * updates the icon, persists the mode name under PLAYLIST_MODE and shows the message if there
    * is one.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist current = audioService != null? audioService.getPlaylist() : null;
      if (current != null) {
         current.shuffleMode = shuffleMode;
         // The service's playlist is shuffled only when hasSameOrder reports an order different
         // from the activity's playlist, or when the activity has no playlist.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
            (playlist != null? !current.hasSameOrder(playlist) : true)) {
            current.shuffle();
         }
      }
      updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit blocks until the value is written.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * The service is told first, then the activity's playlist, the icon and the REPEAT_MODE
    * preference follow the same pattern as setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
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
    * Updates the seek bar and current time once and reposts itself every 1000 ms for as long as
    * the service reports playing, so the chain ends on its own after a pause or stop. A position
    * of -1 shows "0:00".
    */
   private Runnable progressTicker = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (progressBar != null) {
               int playPos = audioService.getCurrentPosition();
               if (playPos != -1) {
                  progressBar.setProgress(playPos);
                  setCurrentTimeText(TimeFormatter.format(playPos));
               } else {
                  progressBar.setProgress(playPos);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressTicker, 1000);
               }
            }
         }
      }
   };

   /**
    * The view is looked up lazily and cached; statusText is stored first so it survives even when
    * the layout has no title view.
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
    * Same lazy lookup as setTrackTitle, here and in setCurrentTimeText for the two time views.
    */
   private void setTotalTimeText(String totalTimeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTimeText);
      }
   }

   private void setCurrentTimeText(String currentTimeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTimeText);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio628216_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * A primary color of -1 leaves the control bar background unchanged; the text color is passed
    * on, where -1 means derive it from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int clrPrimary, int textColor) {
      if (clrPrimary != -1) {
         toolbarColor = clrPrimary;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }

   /**
    * Picks accentColor from the given text color or, for -1, from the contrast color of the
    * toolbar theme, and blends the toolbar theme color with it for iconColor. Play, pause, prev,
    * next, the title and both times use accentColor, the shuffle and repeat indicators iconColor.
    * With -1 and no toolbar theme, accentColor keeps its previous value.
    */
   private void applyThemeColors(int clrText) {
      if (clrText == -1) {
         int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeAttr != 0) {
            clrText = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeAttr));
            accentColor = clrText;
         }
      } else {
         accentColor = clrText;
      }
      iconColor = accentColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         iconColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);
      }
      ImageView imgView = (ImageView) findViewById(R.id.play);
      if (imgView != null) {
         imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imgView = (ImageView) findViewById(R.id.pause);
      if (imgView != null) {
         imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView txtView = (TextView) findViewById(R.id.track_title);
      if (txtView != null) {
         txtView.setTextColor(accentColor);
      }
      txtView = (TextView) findViewById(R.id.time_current);
      if (txtView != null) {
         txtView.setTextColor(accentColor);
      }
      imgView = (ImageView) findViewById(R.id.prev);
      if (imgView != null) {
         imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imgView = (ImageView) findViewById(R.id.next);
      if (imgView != null) {
         imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imgView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imgView != null) {
         imgView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      imgView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imgView != null) {
         imgView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      txtView = (TextView) findViewById(R.id.time_total);
      if (txtView != null) {
         txtView.setTextColor(accentColor);
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Order matters: the control bar is inflated before its buttons are looked up, the list exists
    * before a playlist is bound to it, and saved state is read before choosing how to load the
    * playlist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

      // Set toolbar title

      setToolbarTitle(R.string.Audio628216_activity_title);

      // Inflates the control bar into the stub; NO_ID keeps the inflated root's own id. A failed
      // inflation hides the stub.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The fields are filled only if empty; updatePlayPauseButtons reuses them.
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

      ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleToggle != null) {
         shuffleToggle.setOnClickListener(this);
      }

      ImageButton repeatToggle = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatToggle != null) {
         repeatToggle.setOnClickListener(this);
      }

      // Display View for list of tracks

      trackList = (RecyclerView) findViewById(R.id.recycler);
      // Adapter changes do not resize the RecyclerView itself.
      trackList.setHasFixedSize(true);
      listLayoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(listLayoutManager);

      // Resolved once and reused for the fallback share text.
      if (appTitleRes == -1) {
         appTitleRes = AppInfo.getAppNameId(this);
      }
      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         // A pendingItem in the bundle means a metadata fetch was interrupted, which also counts
         // as restoring track info.
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
             restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         // The refresh and expandable flags come back from the bundle instead of being recomputed.
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         // Defaults to -1 when the extra is absent.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      refreshPending = false;
      // If the manager is not already loading, an expandable playlist is requested from the
      // manager's JSON file, while a fixed one is built here from resource arrays and shown at
      // once.
      if (!Audio628216_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio628216_track_types, R.array.Audio628216_track_files);
         if (playlistExpandable) {
            needsRefresh = true;
            // The maximum age is 86400000 ms, one day, unless track info is showing or being
            // restored, in which case 0 is passed.
            long duration = !showingTrackInfo && !restoringTrackInfo? 86400000L : 0L;
            loadPlaylistFile(duration);
         } else {
            // The id and the four resource arrays match those expandPlaylist sends, so both paths
            // describe the same playlist.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio628216/playlist_2";
            Playlist.PlaylistExpander configured = expander.
               fromResources(this, R.array.Audio628216_track_files, R.array.Audio628216_track_titles,
                  R.array.Audio628216_track_descriptions, R.array.Audio628216_track_types);
            configured.loadMode = Playlist.LoadMode.AUTOMATIC;
            configured.shuffleMode = getShuffleMode();
            configured.repeatMode = getRepeatMode();
            configured.ownerClassName = getClass().getName();
            playlist = configured.build();
            refreshTrackList();
         }
      } else {
         // A load already running will broadcast its result to PlaylistManagerReceiver, so none is
         // started. The expandable flag is recomputed only on a fresh start, because otherwise the
         // bundle restored it.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628216_track_types, R.array.Audio628216_track_files);
            needsRefresh = playlistExpandable;
         }
         if (Audio628216_PlaylistManager.isExpanding(this)) {
            // If the menu does not exist yet this only sets refreshInProgress, which
            // onCreateOptionsMenu replays.
            startRefreshAnimation();
         }
      }

      // Volume keys then adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Show or hide ad

      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 asks for colors derived from the toolbar theme until onToolbarSwatchReady supplies real
      // ones.
      applyThemeColors(-1);
   }

   /**
    * Asks the manager to load the playlist JSON file if it is no older than maxAge; the outcome
    * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
    */
   private void loadPlaylistFile(long maxAge) {
      Intent loadIntent = new Intent("com.GalreNia.Audio628216.PlaylistManager.action.LOAD", null, Audio628216.this, Audio628216_PlaylistManager.class);
      loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628216_playlist.json");
      loadIntent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }

   /**
    * Creates the adapter on first use or swaps its playlist, restores the scroll position and
    * then, with the service bound, applies a pending autoplay or refresh the same way
    * onServiceConnected does.
    */
   private void refreshTrackList() {
      if (trackList == null) {
         return;
      }
      if (trackList.getAdapter() == null) {
         trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628216));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (refreshPending) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrackAt(0);
            }
         } else {
            // Nothing is pending, so it returns before clearing refreshPending.
            return;
         }
         refreshPending = false;
      }
   }

   // Hands the given playlist to the service, keeping the service's current track where possible.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Does nothing without both the service and a new playlist. If the service holds a playlist
      // that is neither equal to the activity's nor matching the new one, the service is left
      // untouched.
      if (audioService != null && newPlaylist != null) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.checkState();
            // In the shown callers the field playlist already holds newPlaylist, so this compares
            // the service's playlist with the new one.
            if (!current.isEqualTo(playlist)) {
               if (!current.matches(newPlaylist)) {
                  return;
               }
               // Example: the service is on index 3 playing X; if the new playlist has X at index
               // 5, index 3 fails the check, indexOf returns 5 and the new playlist moves to 5. If
               // X is found neither by item nor by uri, -1 reaches isValidIndex before any change.
               int idx = current.getCurrentIndex();
               // The service's current item is found again in the new playlist, first by item and
               // then by uri. Its old index is kept when the new playlist has that same item there.
               if (idx == -1 || !AudioItem.areSame(newPlaylist.getItem(idx), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     idx = newPlaylist.indexOf(item);
                     if (idx == -1) {
                        idx = newPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     idx = -1;
                  }
               }
               if (newPlaylist.isValidIndex(idx)) {
                  newPlaylist.setCurrentIndex(idx);
               }
            }
            // The player state is copied whether or not the index was carried over, and then the
            // service takes the new playlist.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Shuffle and repeat modes live in this named preferences file; the list position uses the
    * activity's own getPreferences file instead.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.GalreNia.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Defaults to row 0 when nothing was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int idx = prefs.getInt("listIndex", 0);
         if (listLayoutManager != null) {
            listLayoutManager.scrollToPosition(idx);
         }
      }
   }

   /**
    * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
    * state and current track.
    */
   private void saveListPosition() {
      if (listLayoutManager != null) {
         int idx = listLayoutManager.findFirstCompletelyVisibleItemPosition();
         if (idx == RecyclerView.NO_POSITION) {
            idx = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", idx);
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
    * loadRepeatMode returns null only when no preferences object is available; otherwise it
    * returns the stored name or OFF, so the playlist and service fallbacks apply only in that
    * case. A stored name that is not a RepeatMode makes valueOf throw.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode result = loadRepeatMode();
      if (result == null) {
         if (playlist != null) {
            result = playlist.repeatMode;
         } else if (audioService != null) {
            result = audioService.getRepeatMode();
         } else {
            result = Playlist.RepeatMode.OFF;
         }
      }
      return result;
   }

   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode result = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      return result;
   }

   /**
    * Same lookup order as getRepeatMode, reading PLAYLIST_MODE and defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode result = loadShuffleMode();
      if (result == null) {
         if (playlist != null) {
            result = playlist.shuffleMode;
         } else if (audioService != null) {
            result = audioService.getShuffleMode();
         } else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return result;
   }

   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode result = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return result;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Play, pause and stop go to the bound service as start intents. Previous and next do so only
    * while the service holds this playlist; otherwise they move the local selection and redraw the
    * list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
    */
   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }
      switch (v.getId()) {
         case R.id.play:
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, Audio628216.this, audioService.getClass());
               // Plays the playlist's current index, or index 0 without a playlist.
               int idx = playlist != null? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.GalreNia.extra.TRACK_INDEX", idx);
               intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;
         case R.id.pause:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, Audio628216.this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Audio628216.this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.prev:
            if (isPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, Audio628216.this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  String message = getString(R.string.error_no_playlist);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
            }
            break;
         case R.id.next:
            if (isPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getNextAction(), null, Audio628216.this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  String message = getString(R.string.error_no_playlist);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
            }
            break;
         case R.id.indicator_shuffle:
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
         case R.id.indicator_repeat:
            switch (getRepeatMode()) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
            break;
         default:
            break;
      }
   }

   /**
    * True whenever the bound service holds a playlist matching the activity's, whether it is
    * playing, paused or stopped.
    */
   private boolean isPlaylistPlaying() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Empty and null messages are ignored.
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
    * Text for the track info dialog, filled by showTrackInfo, saved and restored with the instance
    * state, and shown by onPrepareDialog for id 2.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;

   /**
    * Id 2 is the track info dialog and id 3 the indeterminate progress shown while metadata loads.
    * Closing dialog 2 clears showingTrackInfo so it is not shown again after recreation.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog result = null;
      switch (id) {
         case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                     showingTrackInfo = false;
                  }
               }
            ).setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }
            );
            result = builder.create();
            break;
         }
         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     // Cancelling the progress stops the running task, forgets the item and
                     // removes dialog 3 so the next showDialog(3) builds it anew.
                     if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                     }
                  }
               }
            );
            result = progressDialog;
            break;
         }
         default:
            result = super.onCreateDialog(id);
            break;
      }

      return result;
   }

   /**
    * Inflated with dialog 2 and read again by onPrepareDialog and onSaveInstanceState for the
    * scroll position.
    */
   View trackInfoView;
   boolean showingTrackInfo;

   /**
    * For id 2, each section (artist, album, year, stream info, description) shows its heading,
    * rule and text only when its text is non-empty, and an empty title shows the
    * track_has_no_title string. For id 3 it starts the metadata fetch for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2:
            if (showingTrackInfo && trackInfoView != null) {
               TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (txtView != null) {
                  String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                     trackInfoTitle : getString(R.string.track_has_no_title);
                  txtView.setText(text);
               }

               View vHeading = trackInfoView.findViewById(R.id.artist_heading);
               View vRule = trackInfoView.findViewById(R.id.artist_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.VISIBLE);
                  }
                  if (txtView != null) {
                     txtView.setText(trackInfoArtist);
                     txtView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.GONE);
                  }
                  if (txtView != null) {
                     txtView.setVisibility(View.GONE);
                  }
               }

               vHeading = trackInfoView.findViewById(R.id.album_heading);
               vRule = trackInfoView.findViewById(R.id.album_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.VISIBLE);
                  }
                  if (txtView != null) {
                     txtView.setText(trackInfoAlbum);
                     txtView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.GONE);
                  }
                  if (txtView != null) {
                     txtView.setVisibility(View.GONE);
                  }
               }

               vHeading = trackInfoView.findViewById(R.id.year_heading);
               vRule = trackInfoView.findViewById(R.id.year_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.VISIBLE);
                  }
                  if (txtView != null) {
                     txtView.setText(trackInfoYear);
                     txtView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.GONE);
                  }
                  if (txtView != null) {
                     txtView.setVisibility(View.GONE);
                  }
               }

               vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               vRule = trackInfoView.findViewById(R.id.shoutcast_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.VISIBLE);
                  }
                  if (txtView != null) {
                     txtView.setText(trackInfoShoutcast);
                     txtView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.GONE);
                  }
                  if (txtView != null) {
                     txtView.setVisibility(View.GONE);
                  }
               }

               vHeading = trackInfoView.findViewById(R.id.description_heading);
               vRule = trackInfoView.findViewById(R.id.description_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.VISIBLE);
                  }
                  if (txtView != null) {
                     txtView.setText(trackInfoDescription);
                     txtView.setVisibility(View.VISIBLE);
                  } else {
                     return;
                  }
                  // Posting waits until layout so the saved scroll offset can take effect.
                  ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollview != null) {
                     scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollview.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               } else {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vRule != null) {
                     vRule.setVisibility(View.GONE);
                  }
                  if (txtView != null) {
                     txtView.setVisibility(View.GONE);
                  }
               }

               return;
            }
            break;
         // The metadata source depends on the item: a live stream's page via HtmlTrackInfoTask, an
         // asset's file descriptor via AssetMetadataTask, and anything else via
         // StreamTrackInfoTask. A missing item posts the error task instead.
         case 3: {
            final AudioItem item = pendingItem;
            if (item == null) {
               if (handler != null) {
                  handler.post(new TrackInfoErrorTask(this));
               }
               return;
            }
            if (item.type.isLiveStream()) {
               String htmlPath = item.uri;
               // A url equal to lastBadHtml skips the fetch and shows the basic info at once with
               // an empty result.
               if (isNewHtml(htmlPath)) {
                  this.pendingItem = item;
                  HtmlTrackInfoTask task = new HtmlTrackInfoTask(new TrackLoadHandler(this, item));
                  pendingTask = task;
                  task.execute(new String[]{htmlPath});
               } else {
                  showTrackInfo(item, LoadResult.empty());
               }
               return;
            }
            this.pendingItem = item;
            TrackInfoCallback listener = new TrackInfoHandler(this, item);
            if (item.isAsset()) {
               AssetMetadataTask task = new AssetMetadataTask(listener);
               pendingTask = task;
               try {
                  String assetName = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // Example: folder "music" and asset "a.mp3" give "music/a.mp3"; a null or empty
                  // folder leaves "a.mp3".
                  String path = folder != null && !"".equals(folder)?
                     folder + "/" + assetName : assetName;
                  task.execute(
                     new AssetFileDescriptor[]{getAssets().openFd(path)}
                  );
               } catch (IOException e) {
                  // An unreadable asset clears the pending fetch and shows the basic info.
                  e.printStackTrace();
                  pendingTask = null;
                  this.pendingItem = null;
                  if (handler != null) {
                     handler.post(new ShowTrackInfoTask(this, item));
                  }
               }
            } else {
               // Other items are read from their uri.
               StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
               pendingTask = task;
               task.execute(new String[]{item.uri});
            }
            break;
         }
      }
   }

   /**
    * Item whose info is being fetched, saved in the bundle so a recreated activity knows a fetch
    * was under way. pendingTask is the task doing it, kept so the progress dialog can cancel it.
    */
   AudioItem pendingItem;
   TrackInfoTask pendingTask;


   /**
    * Clears the pending fetch and posts to handler the work of closing the progress dialog,
    * filling the info fields and showing dialog 2. A null or empty result gives only the item
    * title; otherwise the song title and the stream statistics are added.
    */
   void showTrackInfo(AudioItem item, LoadResult track) {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String streamInfo = "";
               if (track == null || track == LoadResult.empty()) {
                  trackInfoTitle = item.title;
               } else {
                  streamInfo = "";
                  String separator = System.getProperty("line.separator");
                  // Example: item title "Radio" and song "Tune" give "Radio", two line separators,
                  // then "Tune"; an empty song title leaves just "Radio".
                  trackInfoTitle = track.getSongTitle().length() > 0 ?
                     item.title + separator + separator + track.getSongTitle() : item.title;
                  // Each statistic becomes one line: online or offline status, current and unique
                  // listeners, peak, maximum and bitrate.
                  streamInfo += getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  streamInfo += separator;
                  streamInfo += getString(
                     R.string.metadata_current_listeners,
                     track.currentListeners, track.uniqueListeners
                  );
                  streamInfo += separator;
                  streamInfo += getString(
                     R.string.metadata_peak_listeners,
                     track.peakListeners
                  );
                  streamInfo += separator;
                  streamInfo += getString(
                     R.string.metadata_max_listeners,
                     track.maxListeners
                  );
                  streamInfo += separator;
                  streamInfo += getString(
                     R.string.metadata_bitrate,
                     track.bitrate
                  );
               }

               trackInfoShoutcast = streamInfo;
               // Artist, album and year are cleared on this path, and the description comes from
               // the item.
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
    * False for a null url or one equal to lastBadHtml.
    */
   private boolean isNewHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * volatile makes a write from any thread visible to the next read; the value is saved under
    * LastBad7Html and restored in onCreate.
    */
   volatile String lastBadHtml;

   /**
    * Share is pinned to the action bar with its icon when showShareInMenu is set and removed
    * otherwise. The refresh item is kept only when needsRefresh is set, and a refresh requested
    * before the menu existed starts its animation now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater mi = getMenuInflater();
      mi.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareInMenu) {
         MenuItem menuitem = menu.findItem(R.id.share);
         if (menuitem != null) {
            menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuitem != null) {
               menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needsRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshInProgress) {
            startRefreshAnimation();
         }
      } else {
         // Clearing the field makes startRefreshAnimation fall back to setting refreshInProgress.
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(mi, menu, false);
   }

   /**
    * With a refresh item its action view is expanded; without one the request is remembered in
    * refreshInProgress for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshInProgress = false;
      } else {
         refreshInProgress = true;
      }
   }

   /**
    * Clears the flag even without an item, so no stale request is replayed.
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshInProgress = false;
   }

   /**
    * Checks the shuffle and repeat radio items that match the persisted modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu submenu = menuItem.getSubMenu();
         if (submenu != null) {
            int selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            menuItem = submenu.findItem(selectedId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu submenu = menuItem.getSubMenu();
         if (submenu != null) {
            int selectedId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case OFF:
                  selectedId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  selectedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  selectedId = R.id.repeat_mode_all;
                  break;
            }
            menuItem = submenu.findItem(selectedId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Unhandled items go to super. The shuffle items leave handled false, so they also reach super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.share: {
            String text = "";
            // With a track in the service, the share text is its now-playing text, unless that is
            // the no_track string, plus the uri of a remote item; otherwise the activity's current
            // track is described. An empty result falls back to the app name.
            if (audioService != null &&
               audioService.hasTrack()) {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 &&
                  !trackTitle.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            } else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  text = describeTrack(playlist.getCurrentItem());
               }
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
         }
         // Saves the scroll position before the expansion rebuilds the list.
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(Audio628216.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Audio628216.this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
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
         default:
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Puts a playlist built from an expander holding only this activity's id, load mode, modes and
    * owner class into the manager's static slot, then sends EXPAND with the resource arrays and
    * the file name and asks for a save afterwards. PLAYLIST_EXPANDED, or an ERROR with
    * ERROR_EXPANDING, stops the animation started here.
    */
   private void expandPlaylist() {
      Intent refreshIntent = new Intent("com.GalreNia.Audio628216.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628216_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio628216/playlist_2";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio628216_PlaylistManager.setLoadedPlaylist(expander.build());
      refreshIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628216_track_files);
      refreshIntent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628216_track_titles);
      refreshIntent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628216_track_descriptions);
      refreshIntent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628216_track_types);
      refreshIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628216_playlist.json");
      refreshIntent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(refreshIntent);
      startRefreshAnimation();
   }

   /**
    * -1 until onCreate resolves the app name resource.
    */
   int appTitleRes = -1;

   /**
    * The playlist goes into the manager's static slot before the SAVE intent is sent, so the
    * manager finds it when it handles the intent.
    */
   private void savePlaylistFile() {
      Intent saveIntent = new Intent("com.GalreNia.Audio628216.PlaylistManager.action.SAVE", null, Audio628216.this, Audio628216_PlaylistManager.class);
      saveIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628216_playlist.json");
      Audio628216_PlaylistManager.setLoadedPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * After a restart an expandable playlist is expanded again when the manager last reported
    * EXPANDED, or reloaded from a file up to one day old when it reported SAVED.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdLoader.resume();
         PlaylistStatus status = Audio628216_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFile(86400000L);
         }
      }
   }

   /**
    * Binds the audio service with a START intent and player type 0, binds the cache service, and
    * registers each of the three local receivers once; onStop reverses every step. cacheBound
    * takes bindService's return value, so a failed bind is tried again on the next start.
    */
   @Override
   public void onStart() {
      super.onStart();
      playbackType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent startIntent = new Intent("com.GalreNia.audio.action.START", null, Audio628216.this, AudioService.class);
         startIntent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
         bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }
      if (audioReceiver == null) {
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
         IntentFilter filter = new IntentFilter("com.GalreNia.Audio628216.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.GalreNia.Audio628216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.GalreNia.Audio628216.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.GalreNia.Audio628216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.GalreNia.Audio628216.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      refreshPlaybackUi();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Runs only once currentTimeView has been looked up; stopping leaves the view visible even if
    * the last tick hid it.
    */
   private void stopTimeBlink() {
      if (blinkTimer != null) {
         if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Looks the seek bar up afresh on each call. While the service holds this playlist the bar is
    * enabled, sized to the track duration, set to the current position and hooked for user seeks;
    * otherwise the bar, times and title are reset to their empty state and the blink stops.
    */
   private void refreshPlaybackUi() {
      progressBar = (SeekBar) findViewById(R.id.seekbar);
      if (progressBar != null) {
         if (audioService != null && isPlaylistPlaying()) {
            progressBar.setEnabled(true);
            if (audioService.hasTrack()) {
               progressBar.setMax(audioService.getDuration());
               // The title is replaced only when no view is cached yet, nothing has been shown, or
               // it shows no_track, so a title already shown, such as an error message, is kept
               // while the view is cached.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int currentPosition = audioService.getCurrentPosition();
               String text;
               if (currentPosition != -1) {
                  progressBar.setProgress(currentPosition);
                  text = TimeFormatter.format(currentPosition);
               } else {
                  progressBar.setProgress(0);
                  text = "0:00";
               }
               setCurrentTimeText(text);
               int duration = audioService.getDuration();
               if (duration != -1) {
                  text = TimeFormatter.format(duration);
               } else {
                  text = "0:00";
               }
               setTotalTimeText(text);
               // Starts the progress ticker when playback is running.
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressTicker, 1000);
               }
            } else {
               progressBar.setProgress(0);
            }
            progressBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener() {

                  @Override
                  public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                     // Only user drags seek, and only while the service holds this playlist; the
                     // time text follows the drag whenever the service is bound.
                     if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekbar) {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekbar) {
                  }
               }
            );
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * While playing, pause is shown and play hidden, and the reverse otherwise; enabled is forced
    * to false when the service does not hold this playlist.
    */
   private void updatePlayPauseButtons(boolean enabled) {
      enabled = enabled && isPlaylistPlaying();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (enabled) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (enabled) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Saves the list position each time the activity leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();

      saveListPosition();
      retainingConfig = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * The keys mirror those onCreate restores; the scroll offset is only read while the info dialog
    * is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
               trackInfoScrollY = scrollview.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needsRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
    * unbinds both services, unregisters the receivers and drops cached views. cacheService becomes
    * null, so later cache actions fall back to intents.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (playlistExpandable) {
         if (!Audio628216_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
         }
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Also unbinds a connection still in flight, since bindService registered it when called.
      if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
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
      trackTitleView = null;
      progressBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // Blinks the current time while playback is paused
   private Blinker blinkTimer = new Blinker(new Runnable() {
      @Override
      public void run() {
         // Each tick flips the current-time view between visible and invisible; Paused broadcasts
         // start it and stopTimeBlink ends it.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
         }
      }
   });

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Created with the activity, which Android constructs on the main thread, and used to post
    * dialog work from background tasks.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read in onCreate, -1 until then.
    */
   private int displayRotation = -1;

   /**
    * Ignores every broadcast while the service does not hold this playlist. STATE_CHANGED updates
    * buttons, time, title and blinking for the new state and then redraws the list;
    * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the
    * message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlaylistPlaying()) {
            return;
         }
         if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.GalreNia.extra.STATE");
            intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            // valueOf throws for a null or unknown state name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // Preparing already shows the pause button and resets the time to 0:00 before
               // playback starts.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;
               // Stopped resets the progress and time and blanks the title unless it already shows
               // no_track.
               case Stopped:
                  if (progressBar == null) {
                     progressBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               int currentPosition = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
               progressBar.setProgress(currentPosition);
               setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
         } else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
            // An empty text becomes no_track; a non-empty one is blanked while the service is
            // stopped and the title shows something other than no_track.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Reacts to the manager's outcomes: LOADED adopts the loaded playlist, syncs it to the service,
    * redraws and saves it back; NOT_LOADED falls back to expanding; EXPANDED adopts without saving
    * and stops the animation; ERROR stops it only for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.GalreNia.Audio628216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the field is replaced, so it compares the service with the old
            // playlist; a service without a playlist counts as the same.
            boolean samePlaylist = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            // The modes are read before the swap, so the loaded playlist takes the persisted modes
            // rather than the file's.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio628216_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // Writes the loaded playlist back through the manager's SAVE action.
               savePlaylistFile();
               // When the service was on the old playlist, it now gets the loaded one.
               if (samePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               refreshPlaybackUi();
               if (audioService != null) {
                  if (isPlaylistPlaying()) {
                     // A service paused on this playlist restarts the time blink.
                     if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                           blinkTimer.start();
                        }
                     }
                  }
               }
            }
         } else if ("com.GalreNia.Audio628216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.GalreNia.Audio628216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean samePlaylist = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio628216_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (samePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            stopRefreshAnimation();
         } else if ("com.GalreNia.Audio628216.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A status name that is not a PlaylistStatus makes valueOf throw.
            String status = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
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
}
