/*
 * Runs the audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download state, and reacts to local broadcasts from the
 * audio service, the ringtone setter and the playlist manager. onStart sets up the bindings,
 * receivers and cache sync, and onStop tears them down. The playlist is either built from resource
 * arrays in onCreate or, when expandable, delivered by the playlist manager service and pushed to
 * the audio service through syncServicePlaylist. Most UI updates depend on
 * isPlayingCurrentPlaylist, and shuffle and repeat modes persist in shared preferences.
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
 * Main activity for the audio player
 */
public class Audio628231 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
   PlaylistAdapter.ContextMenuListener {

   // checks whether the parent activity can be reached
   private static AndromoActivity.ActivityHelper parentNavigation = new AndromoActivity.ActivityHelper();

   // id passed to AppInfo to look up the app name
   int themeId = -1;
   // pending permission request code for setting a sound (1 ringtone, 2 notification, 3 alarm), or -1 if none
   private int pendingPermissionRequest = -1;
   // pending track index for setting ringtone
   private int pendingTrackIndex = -1;

   /**
    * Obtained in onCreate. Every receiver registered in onStart is registered and unregistered
    * through this manager, so the receivers only see broadcasts sent through it within this
    * process.
    */
   private LocalBroadcastManager broadcastManager;
   // the currently playing or most recently played playlist
   private Playlist playlist;
   // the view displaying the playlist
   protected RecyclerView playlistView;
   // the RecyclerView layout manager
   protected LinearLayoutManager layoutManager;
   // whether the current time view is hidden by the blink timer
   private boolean timeHidden = false;
   // blinks the current time while paused
   private Blinker blinkTimer = new Blinker(new Runnable() {
      // Each tick of the blinker runs this runnable on whatever schedule Blinker applies. It does
      // nothing until the current-time label has been looked up by setCurrentTimeText.
      @Override
      public void run() {
         // Flips the label between visible and invisible. timeHidden mirrors the last state set,
         // so the next tick does the opposite; stopTimeBlink forces the label visible.
         if (currentTimeView != null) {
            if (timeHidden) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeHidden = !timeHidden;
         }
      }
   });
   // last status text shown in the title view
   private String statusText;
   // toast is maintained here so it can be replaced rather than creating a new one
   private Toast toast = null;
   // whether the AudioService is currently bound to this activity
   private boolean serviceBound = false;
   // whether bind is pending
   private boolean bindPending = false;
   // the audio player service
   private AudioService audioService;
   // our receiver to listen for AudioService broadcasts
   private AudioServiceReceiver audioServiceReceiver;
   // our receiver to listen for SetRingtoneService broadcasts
   private SetRingtoneReceiver setRingtoneReceiver;
   // our receiver to listen for PlaylistManager broadcasts
   private PlaylistManagerReceiver playlistManagerReceiver;
   // runnable to update the seek bar and current time
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Ends the update loop without rescheduling. onStop nulls seekBar, so a tick still queued
         // after onStop stops here instead of touching a detached view.
         if (audioService == null || seekBar == null) {
            return;
         }
         // The service reports -1 when it has no usable position. That value still goes to the
         // seek bar, but the label shows 0:00 instead of a formatted negative time.
         int pos = Audio628231.this.audioService.getCurrentPosition();
         if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
         } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
         }
         // check again in a second
         if (audioService.isPlaying()) {
            // Reschedules itself one second later only while the service reports playing, so a
            // pause or stop ends the loop. refreshPlaybackUi posts it again when playback resumes.
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };
   // seek bar
   private SeekBar seekBar;
   // current time text
   private TextView currentTimeView;
   // total time text
   private TextView totalTimeView;
   // title view
   private TextView titleView;
   // refresh menu item
   private MenuItem refreshItem;
   // whether the "set as ringtone" option is offered
   private boolean ringtoneEnabled = true;
   // whether the "set as notification sound" option is offered
   private boolean notificationEnabled = true;
   // whether the "set as alarm sound" option is offered
   private boolean alarmEnabled = true;
   // whether share option is shown
   private boolean shareEnabled = true;
   // whether to show share icon in toolbar
   private boolean showShareAction = true;
   // whether the refresh spinner should start once the menu item is available
   private boolean startProgressWhenReady;
   // whether the refresh action is needed (i.e. if there's a playlist to expand)
   private boolean needRefreshAction;
   // whether the AudioCacheService is bound
   private boolean cacheBound;
   // the audio cache service
   private AudioCacheService cacheService;
   // sync cache task
   private CacheSyncTask cacheTask;
   // view with actual track info in dialog
   private View trackInfoView;
   // track info title
   String trackInfoTitle;
   // track info album
   String trackInfoAlbum;
   // track info artist
   String trackInfoArtist;
   // track info year
   String trackInfoYear;
   // track info description
   String trackInfoDescription;
   // track info for shoutcast data
   String trackInfoShoutcast;
   // track info scroll y
   int trackInfoScrollY;
   // task to load track metadata
   TrackInfoTask trackInfoTask;
   // audio item to get metadata for
   AudioItem trackInfoItem;
   // whether track info dialog is being shown
   boolean showingTrackInfo;
   // last html checked when getting track info
   volatile String lastErrorHtml;
   // player type read from the podcast preferences
   private PlayerType playerType = PlayerType.STREAM;
   // whether this playlist can be expanded
   private boolean playlistExpanded;

   /**
    * When true, the first track is played once, either by the audio connection after binding or by
    * refreshPlaylistView. onCreate sets it false, and each consumer clears it after one use.
    */
   private boolean autoPlayFirst;
   /**
    * Set true while the activity is handing off a retained instance, and cleared again in onPause.
    */
   private boolean retainingInstance;

   // color of active controls
   private int activeColor = -536870913;
   // color of inactive controls
   private int inactiveColor = -536870913;

   // toolbar color updated when image theme swatch is ready
   private int toolbarColor;

   /**
    * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed once, by the
    * audio connection or by refreshPlaylistView, and then reset to -1.
    */
   private int autoPlayTrack = -1;

   // used for binding the audio cache service
   private ServiceConnection cacheConnection = new ServiceConnection() {
      // Runs each time the cache service binds, which happens on every onStart where cacheBound
      // was false.
      @Override
      public void onServiceConnected(ComponentName name, IBinder s) {
         // The binder only carries a reference to the service, and the service object is taken
         // from it. The sync task below reads cacheService directly, so this field is assigned
         // first.
         cacheService = (AudioCacheService) ((ServiceBinder) s).serviceRef.get();
         cacheBound = true;
         // The shared cache file is selected before the screen's own cache file is merged into it
         // and deleted, in that order.
         cacheService.selectFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio628231_cache.dat");
         // A new sync task is created on every connect. It reads this screen's playlist and
         // services from a background thread, and onStop cancels it before unbinding.
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Audio628231.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flags are cleared here. cacheService keeps its last reference until onStop
         // nulls it.
         cacheBound = false;
         pendingRequest = null;
      }
   };

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The base class call comes first, because the view lookups below depend on the content view
      // it sets through setContentView.
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio628231_activity_title);

      // inflate the music controls panel
      ViewStub itemDetails = (ViewStub) findViewById(R.id.music_controls);
      // The stub may be absent from some layouts. If inflation yields nothing, the stub is hidden
      // so it takes no space.
      if (itemDetails != null) {
         itemDetails.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
         // id.
         itemDetails.setInflatedId(View.NO_ID);
         View inflated = itemDetails.inflate();
         if (inflated == null) {
            // inflation failed
            itemDetails.setVisibility(View.GONE);
         }
      }

      // play/pause/previous/next button handlers
      if (playButton == null) {
         // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
         // their visibility later. A lookup happens only while a field is still null.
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
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // shuffle and repeat icons
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      ImageButton img = (ImageButton) findViewById(R.id.indicator_repeat);
      if (img != null) {
         img.setOnClickListener(this);
      }

      // set up the view holding the playlist
      this.playlistView = (RecyclerView) findViewById(R.id.recycler);
      // The recycler view is used without null checks here and in many handlers, so the layout
      // must define R.id.recycler.
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      // -1 marks "not looked up yet"; AppInfo supplies the id once and it is reused for the share
      // text fallbacks.
      if (this.themeId == -1) {
         this.themeId = AppInfo.getAppNameId(this);
      }

      boolean savedPlaying = false;
      // Restores the track-info state and flags written by onSaveInstanceState. The key strings
      // must stay identical on both sides.
      if (savedInstanceState != null) {
         // restore state
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // savedPlaying is true when the saved state had the info dialog open or a lookup item
         // pending. Its only use is choosing the max age passed to loadPlaylist below.
         savedPlaying = showingTrackInfo;
         lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         // The pending lookup item is restored so that onPrepareDialog can restart the lookup for
         // the progress dialog.
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            savedPlaying = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The last status text is shown immediately so the title is not blank before the service
         // binds.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpanded = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      // The AutoPlayTrack index is kept until a bound service and a loaded playlist can both use
      // it.
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // load the playlist
      this.autoPlayFirst = false;
      boolean expandPlaylist;
      // When the playlist manager is already loading, playlist stays null here. It is filled in
      // later by PlaylistManagerReceiver on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
      if (!Audio628231_PlaylistManager.isLoading(this)) {
         // PlaylistManager is not running
         this.playlistExpanded = Playlist.isExpandable(this, R.array.Audio628231_track_types, R.array.Audio628231_track_files);
         if (this.playlistExpanded) {
            // playlist can be expanded
            needRefreshAction = true;
            // load the playlist from its file, at most a day old unless state was restored
            expandPlaylist = !showingTrackInfo && !savedPlaying;
            // Worked example: on a fresh start both flags are false, so maxAge is 86400000 ms (24
            // × 60 × 60 × 1000). A state restored with the info dialog open or a lookup pending
            // passes 0 instead.
            loadPlaylist(expandPlaylist ? 86400000L : 0L);
         } else {
            // playlist cannot be expanded; build it from the resources here
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // The same id string is used by expandPlaylist, so both ways of building the playlist
            // give it one identity.
            builder.id = "Audio628231/playlist_13";
            Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio628231_track_files,
                  R.array.Audio628231_track_titles, R.array.Audio628231_track_descriptions,
                  R.array.Audio628231_track_types);
            tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
            // The modes come from getShuffleMode and getRepeatMode. playlist is still null here,
            // so they resolve from saved preferences, which default to SEQUENTIAL and OFF.
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = getRepeatMode();
            tracks.ownerClassName = getClass().getName();
            playlist = tracks.build();
            refreshPlaylistView();
         }
      } else {
         // On a restore, playlistExpanded and needRefreshAction were already read from the bundle.
         // They are recomputed only on a fresh start.
         if (savedInstanceState == null) {
            // PlaylistManager is still loading, but we have no saved instance so we need to set playlistExpanded here
            this.playlistExpanded = Playlist.isExpandable(this, R.array.Audio628231_track_types, R.array.Audio628231_track_files);
            needRefreshAction = this.playlistExpanded;
         }
         // check and show refresh spinner; this is safe to call even if already showing
         if (Audio628231_PlaylistManager.isExpanding(this)) {
            // The spinner request is deferred through startProgressWhenReady when the menu does
            // not exist yet, so calling it this early is harmless.
            showRefreshSpinner();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // secondary native express ad load
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      // The layout may lack the ad container, in which case null is passed on to AdLoader.
      AdLoader.load(this, contentAdLayout);

      // The current screen rotation is recorded in displayRotation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // apply the control colors from the toolbar theme
      applyToolbarColors(-1);
   }

   @Override
   protected void onRestoreInstanceState(Bundle b) {
      super.onRestoreInstanceState(b);
   }

   @Override
   public void onStart() {
      // Builds the links that onStop releases: the two service bindings, the three local
      // receivers, and a first playback UI refresh. The refresh runs before the new binding
      // connects, and the audio connection calls it again once the service is available.
      super.onStart();
      // The player type is read from podcast preferences on every start, so a change made
      // elsewhere takes effect when the user returns.
      playerType = PodcastPreferences.getPlayerType(this);

      // bindPending covers the gap between bindService and onServiceConnected, so a second onStart
      // does not bind twice. onStop unbinds when either flag is set.
      if (!serviceBound && !this.bindPending) {
         // we need to bind here so state is retrieved on activity start
         this.bindPending = true;
         Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound) {
         // cacheBound takes the result of bindService, so a failed bind stays false and is retried
         // on the next onStart.
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // start listening for audio messages
      if (audioServiceReceiver == null) {
         // The receivers are null only after onStop or on first start, so each start registers
         // exactly one instance of each.
         IntentFilter intentFilter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.GalreNia.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      // start listening for ringtone messages
      if (setRingtoneReceiver == null) {
         // Ringtone results are received, but SetRingtoneReceiver takes no action on either of
         // them.
         IntentFilter intentFilter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      // start listening for playlist manager messages
      if (playlistManagerReceiver == null) {
         // These actions must match the broadcasts sent by the playlist manager.
         // PlaylistManagerReceiver compares against the same literal strings.
         IntentFilter intentFilter = new IntentFilter("com.GalreNia.Audio628231.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.GalreNia.Audio628231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.GalreNia.Audio628231.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.GalreNia.Audio628231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.GalreNia.Audio628231.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // update UI
      refreshPlaybackUi();
   }


   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining this instance; the flag is cleared in
      // onPause.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onPause() {
      super.onPause();

      // Saves the first fully visible row before leaving, so restoreListScroll can return to it
      // after a reload or a rotation.
      saveListScroll();
      this.retainingInstance = false;
   }

   @Override
   public void onStop() {
      super.onStop();

      // save playlist
      if (playlistExpanded && !Audio628231_PlaylistManager.isSaving(this)) {
         // Only an expandable playlist is written to the playlist file, and not while the manager
         // is already saving one.
         savePlaylist();
      }

      // cancel pending cache sync
      if (this.cacheTask != null) {
         // Cancels the sync task before the cache service is unbound below. Its background loop
         // checks isCancelled on every track, so it stops early.
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // disconnect from the audio service
      if (serviceBound || this.bindPending) {
         // Unbinds even when only a bind is pending, so a connection that never completed is still
         // released. audioService itself is kept until onDestroy.
         unbindService(audioConnection);
         this.serviceBound = false;
         this.bindPending = false;
      }

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheService = null;
      }

      // unregister from audio messages
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      // unregister from ringtone messages
      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      // unregister from playlist manager messages
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // clear these references so garbage collection can occur
      titleView = null;
      // seekBar and titleView are dropped so the views are not held while stopped. The setters and
      // refreshPlaybackUi look them up again, and progressUpdater stops once seekBar is null.
      seekBar = null;
      // Also clears startProgressWhenReady, so a spinner request does not carry over to the next
      // menu creation.
      hideRefreshSpinner();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only an expandable playlist is refreshed on restart, based on the status the manager last
      // recorded.
      if (playlistExpanded) {
         // check for ad refresh
         AdLoader.resume();
         PlaylistStatus status = Audio628231_PlaylistManager.readStatus(this);
         // EXPANDED expands again from resources. SAVED reloads the saved file with a 24-hour max
         // age, the same 86400000 ms used in onCreate.
         if (status == PlaylistStatus.EXPANDED) {
            // playlist was previously expanded; expand again
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            // playlist was previously saved; reload it if it is more than 24 hours old
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onDestroy() {
      // Cancels any track-info lookup so its callback does not show a dialog on a destroyed
      // activity.
      if (this.trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   // normally called when we leave this activity to go to the home activity
   @Override
   protected void onUserLeaveHint() {
      // no need to call super method
   }

   // result of the write settings screen
   @Override
   public void onActivityResult(int reqCode, int resultCode, Intent data) {
      // Handles the return from the system write-settings screen started by
      // requestWriteSettingsPermission with request code 50.
      switch (reqCode) {
         case REQUEST_WRITE_SETTINGS:
            // The permission is re-checked rather than trusting resultCode. The settings screen
            // does not report a useful result, but canWrite reflects the user's choice.
            if (canWriteSettings()) {
               if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                  // Resumes the sound request that was saved before leaving.
                  // setSoundWithPermission then runs the storage permission step.
                  setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
               }
            } else {
               // The user did not grant the permission, so the pending request is dropped.
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
            break;
      }
      super.onActivityResult(reqCode, resultCode, data);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared helper whether the parent screen for the "material" style can be navigated
      // to.
      return parentNavigation.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   // called when top toolbar image set
   @Override
   protected void onToolbarSwatchReady(int color, int statusColor) {
      // A color of -1 means no swatch was found, and the bottom control panel keeps its current
      // background.
      if (color != -1) {
         this.toolbarColor = color;
         // set background color for user controls at bottom of screen
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      // The control tint follows the status color value passed in. If it is -1, applyToolbarColors
      // falls back to the toolbar theme's contrast color.
      applyToolbarColors(statusColor);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Retries the content ad in the same container used by onCreate.
      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   // returns the name to display as the activity title for analytics purposes
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio628231_activity_title);
   }

   // returns the type of activity for analytics purposes
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Define a dialog
    *
    * @param id Dialog ID
    * @return Dialog structure
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      // The literal cases 2 and 3 are the values of DIALOG_TRACK_INFO and
      // DIALOG_GETTING_TRACK_INFO, and they must stay in step with those constants.
      switch (id) {
         // DIALOG_TRACK_INFO
         case 2:
            // The inflated view is kept in a field because onPrepareDialog fills its text views
            // each time the dialog is shown.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
                  trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  // Both the OK button and a back-button cancel clear showingTrackInfo. After
                  // that, onSaveInstanceState no longer records the dialog as open.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  // this is fired from the back button
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               });

            dialog = builder.create();
            break;
         // DIALOG_GETTING_TRACK_INFO
         case 3:
            // An indeterminate progress dialog is shown while onPrepareDialog runs the metadata
            // lookup.
            ProgressDialog p = new ProgressDialog(this);
            p.setMessage(getString(R.string.getting_track_info));
            p.setIndeterminate(true);
            p.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog cancels the lookup and clears the pending item,
                  // so a late result cannot open the info dialog.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     // removeDialog discards the managed dialog instead of only dismissing it, so
                     // the next showDialog creates and prepares a fresh one.
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            dialog = p;
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }


   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Fills the info dialog from the trackInfo fields, or starts the metadata lookup for the
      // progress dialog.
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO:
            // Skips filling when the dialog is not flagged as showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
               return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // An empty title shows the placeholder string instead of a blank line.
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            // if artist exists, copy to dialog
            View header = trackInfoView.findViewById(R.id.artist_heading);
            // The artist, album, year, shoutcast and description sections each have a heading, a
            // divider line and a text view. A section is shown only when its field is non-empty,
            // and all three views are hidden otherwise.
            View divider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // showTrackInfo sets artist, album and year to empty strings, so after a lookup
            // handled there these sections stay hidden.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            // if album exists, copy to dialog
            header = trackInfoView.findViewById(R.id.album_heading);
            // The album section uses the same show-or-hide rule as the artist section.
            divider = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            // if year exists, copy to dialog
            header = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            // The year section uses the same show-or-hide rule.
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            // if shoutcast data exists, copy to dialog
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // The shoutcast text is the multi-line listener and bitrate summary built in
            // showTrackInfo. It is empty when no stream metadata was loaded.
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            // if description exists, copy to dialog
            header = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description comes from the item itself, so this section can appear even when no
            // metadata was loaded.
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (divider != null) {
                  divider.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The saved scroll offset is restored with a posted call, so it runs after the
                  // dialog has laid out its content. trackInfoScrollY is captured in
                  // onSaveInstanceState and reset to 0 for each new lookup.
                  final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                  if (scrollview != null) {
                     scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollview.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (divider != null) {
                  divider.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO:
            // With no item to look up, for example a restored state whose item was not saved, an
            // error runnable is posted and the progress dialog is left to that runnable.
            if (this.trackInfoItem == null) {
               if (handler != null) {
                  handler.post(new Audio628231TrackInfoErrorRunnable(this));
               }
               return;
            }
            // The item is held in a local final so the listeners below keep it even if
            // trackInfoItem is cleared during the lookup.
            final AudioItem curr = this.trackInfoItem;
            // for a live stream, the track data is read from the stream's html
            if (curr.type.isLiveStream()) {
               // A live stream is looked up from its page only when its uri differs from
               // lastErrorHtml. A uri equal to the recorded one skips the network and shows the
               // item with an empty result.
               if (isNewHtml(curr.uri)) {
                  this.trackInfoItem = curr;
                  HtmlTrackInfoTask loader = new HtmlTrackInfoTask(new Audio628231TrackLoadListener(this, curr));
                  trackInfoTask = loader;
                  // load track data asynchronously
                  loader.execute(new String[]{curr.uri});
               } else {
                  // Shows the dialog from the item's own title and description with no stream
                  // metadata.
                  showTrackInfo(curr, LoadResult.empty());
               }
               return;
            }

            this.trackInfoItem = curr;
            Audio628231TrackInfoCallback listener = new Audio628231TrackInfoCallback(this, curr);
            // Assets are read through a file descriptor, and remote tracks through a stream task.
            // Both report to the same callback.
            if (curr.isAsset()) {
               AssetMetadataTask task = new AssetMetadataTask(listener);
               trackInfoTask = task;
               try {
                  String filename = curr.uri;
                  // Worked example: with a playlist folder "audio" and an item uri "track1.mp3",
                  // the asset opened is "audio/track1.mp3". An empty or null folder leaves the uri
                  // unchanged.
                  String path = this.playlist != null ? this.playlist.folder : null;
                  // get the complete file path
                  if (path != null && !"".equals(path)) {
                     filename = path + "/" + filename;
                  }
                  // openFd throws IOException when the asset is missing or cannot be opened this
                  // way, which leads to the catch block below.
                  AssetFileDescriptor afd = getAssets().openFd(filename);
                  task.execute(afd);
               } catch (IOException e) {
                  // On failure the task and item are cleared, and a runnable shows what is known
                  // about the item without metadata.
                  e.printStackTrace();
                  trackInfoTask = null;
                  this.trackInfoItem = null;
                  // unable to open asset; show what we know
                  if (handler != null) {
                     handler.post(new Audio628231BlankTrackInfoRunnable(this, curr));
                  }
               }
            } else {
               // Remote tracks are read from their uri in the background. The task is stored so
               // that cancel and onDestroy can stop it.
               StreamTrackInfoTask loader = new StreamTrackInfoTask(listener);
               trackInfoTask = loader;
               // load track data asynchronously
               loader.execute(new String[]{curr.uri});
            }
            break;
      }
   }

   // creates options menu in overflow menu
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Builds the overflow menu. It removes the share and refresh items when they are not wanted
      // and records the refresh item so the spinner can be shown on it.
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            // The share action is forced into the toolbar with its share icon whenever
            // showShareAction is set.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         // remove share icon
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         // The refresh item is recorded so that showRefreshSpinner and hideRefreshSpinner can
         // expand and collapse its action view.
         refreshItem = menu.findItem(R.id.refresh);
         // Replays a spinner request made before the menu existed, such as the one from onCreate
         // while the manager was still expanding.
         if (startProgressWhenReady) {
            showRefreshSpinner();
         }
      } else {
         refreshItem = null;
         // remove refresh button if there's no playlist to expand
         menu.removeItem(R.id.refresh);
      }

      // Hands the inflated menu to the base class overload, with false as its third argument.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   // called whenever the options menu is displayed
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the radio item that matches the current shuffle and repeat modes each time the menu
      // opens, so it reflects changes made through the indicator buttons.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      SubMenu submenu = null;
      if (item != null) {
         submenu = item.getSubMenu();
      }
      if (submenu != null) {
         // SEQUENTIAL checks "shuffle off", and any other mode checks "shuffle on".
         int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
         item = submenu.findItem(id);
         if (item != null) {
            item.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      submenu = null;
      if (item != null) {
         submenu = item.getSubMenu();
      }
      if (submenu != null) {
         // Starts from "repeat off", so a mode other than ONE_TRACK or ALL_TRACKS checks the off
         // item.
         int id = R.id.repeat_mode_off;
         Playlist.RepeatMode currentRepeatMode = getRepeatMode();
         switch (currentRepeatMode) {
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;
         }
         item = submenu.findItem(id);
         if (item != null) {
            item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Called when a menu item is selected.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Only the share, stop, refresh, repeat and go-to-track branches set handled. Unhandled
      // items, including the two shuffle items, also go to the base class.
      int itemId = item.getItemId();
      boolean handled = false;
      switch (itemId) {
         // share icon
         case R.id.share:
            String text = "";
            // The share text prefers what the service is actually playing, then the playlist's
            // current item, then the app name.
            if (this.audioService != null && this.audioService.hasTrack()) {
               // get current track title
               String actualTitle = this.audioService.getNowPlayingText();
               // The service's "no track" placeholder is not shared as a title.
               if (actualTitle != null && actualTitle.length() > 0 && !actualTitle.equals(getString(R.string.no_track))) {
                  // text = "Listening to <TRACK_TITLE>"
                  text = getString(R.string.listening_to, actualTitle);
               }
               // For a remote item its uri is appended after a space. Worked example: now-playing
               // text "Song A" gives the listening_to string for "Song A", then a space and the
               // item's uri.
               AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // text = "Listening to <TRACK_TITLE>"
               text = describeTrack(playlist.getCurrentItem());
            }
            // The app name fallback uses the themeId looked up in onCreate.
            if (text.length() == 0) {
               // default to "Listening to App Name"
               text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            }

            // A plain-text SEND intent is started directly, with no chooser.
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
            break;
         // stop icon
         case R.id.stop:
            // The stop action string comes from the bound service, and the intent is sent to the
            // service's own class.
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(),
                  null, this, this.audioService.getClass());
               // stop
               startService(intent);
            }
            handled = true;
            break;
         // refresh icon
         case R.id.refresh:
            // The scroll position is saved first because the expanded playlist is reloaded into
            // the list, and refreshPlaylistView restores the saved row.
            saveListScroll();
            // expand the playlist
            expandPlaylist();
            // analytics event
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         // "shuffle off" item
         case R.id.shuffle_mode_off:
            // The mode change is applied without a toast, and handled stays false, so the base
            // class also sees this item.
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         // "shuffle on" item
         case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         // "repeat off" item
         case R.id.repeat_mode_off:
            // Repeat items are applied and consumed only when a playlist exists. Otherwise they
            // fall through to the base class.
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         // "repeat single track" item
         case R.id.repeat_mode_single:
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         // "repeat playlist" item
         case R.id.repeat_mode_all:
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         // "Go To Current Track" item
         case R.id.goto_current_track:
            // This item only shows a toast and does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }
      if (!handled) {
         // default handling
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   // called when a playlist item context menu is created
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int toolbar) {
      // The toolbar parameter is used as the playlist index of the long-pressed row. It becomes
      // each added item's id, which is how onContextItemSelected gets the index back.
      if (this.playlist != null && this.playlist.isValidIndex(toolbar)) {
         AudioItem item = this.playlist.getItem(toolbar);
         if (item != null) {
            // set menu title
            menu.setHeaderTitle(item.title);
            // Group ids identify the action: 6 is track info, 1 to 3 are the sound types, and 4 is
            // share. The cache service adds its own entries, and onContextItemSelected handles
            // them as groups 11 to 19.
            menu.add(6, toolbar, 0,
               R.string.audio_context_menu_track_info);
         } else {
            // set default menu title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // only offer ringtones on devices with phone service
         if (ringtoneEnabled) {
            // The ringtone option is offered only when the device reports a phone type.
            // hasPhoneService also counts a missing telephony service as having one.
            if (hasPhoneService()) {
               // show "Set as Ringtone" option
               menu.add(1, toolbar, 0,
                  R.string.audio_context_menu_ringtone);
            }
         }
         if (notificationEnabled) {
            // show "Set as Notification Sound" option
            menu.add(2, toolbar, 0,
               R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            // show "Set as Alarm Sound" option
            menu.add(3, toolbar, 0,
               R.string.audio_context_menu_alarm_sound);
         }
         // Sharing from the context menu describes the selected row, not the track that is
         // playing.
         if (shareEnabled) {
            // show "Share" option
            menu.add(4, toolbar, 0,
               R.string.audio_context_menu_share);
         }
         // The cache entries are offered for a track the cache service can download.
         if (item != null && item.isDownloadable() && cacheService != null) {
            // Cache entries are added only for downloadable items while the cache service is
            // bound.
            cacheService.addMenuEntries(menu, toolbar, item.uri);
         }

      }
   }

   /**
    * Called when user selects an item from the context menu.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the playlist index set in onCreateItemContextMenu. Items with id -1 come
      // from elsewhere and go straight to the base class.
      int toolbar = item.getItemId();
      if (toolbar == -1) {
         return super.onContextItemSelected(item);
      }
      boolean handled = true;
      // Dispatches on the group id, so one item id (the track index) can carry several actions.
      switch (item.getGroupId()) {
         // "Track Info" menu item
         case 6:
            // Records the item and opens the progress dialog. onPrepareDialog starts the actual
            // lookup for trackInfoItem.
            if (this.playlist != null) {
               // get the item from the backing list
               AudioItem loc = this.playlist.getItem(toolbar);
               if (loc != null) {
                  // show track info
                  trackInfoItem = loc;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         // "Set as Ringtone" menu item
         case 1:
            // The values 1, 2 and 3 are also the permission request codes, which
            // onRequestPermissionsResult maps back to ringtone, notification and alarm types.
            if (!ringtoneEnabled) break;
            // On Android M and later, writing system settings needs the user's grant first.
            // requestWriteSettingsPermission stores the request and resumes it in
            // onActivityResult.
            if (canWriteSettings()) {
               setSoundWithPermission(1, toolbar);
            } else {
               requestWriteSettingsPermission(1, toolbar);
            }
            break;
         // "Set as Notification Sound" menu item
         case 2:
            if (!notificationEnabled) break;
            if (canWriteSettings()) {
               setSoundWithPermission(2, toolbar);
            } else {
               requestWriteSettingsPermission(2, toolbar);
            }
            break;
         // "Set as Alarm Sound" menu item
         case 3:
            if (!alarmEnabled) break;
            if (canWriteSettings()) {
               setSoundWithPermission(3, toolbar);
            } else {
               requestWriteSettingsPermission(3, toolbar);
            }
            break;
         // "Share" menu item
         case 4:
            // The intent stays null on any failure path, so nothing is started after a toast has
            // been shown.
            Intent shareIntent = null;
            if (!shareEnabled) break;
            if (playlist != null) {
               // get the item from the backing list
               AudioItem loc = playlist.getItem(toolbar);
               if (loc != null) {
                  String text = describeTrack(loc);
                  if (text.length() == 0) {
                     // default to "Listening to <APP_NAME>"
                     text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                  }

                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
               } else {
                  // unable to get selected item for share
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
               startActivity(shareIntent);
            }
            break;
         // "Download" menu item
         case 11:
            if (this.playlist != null) {
               // get the item from the backing list
               AudioItem loc = this.playlist.getItem(toolbar);
               // Download and play is offered only for downloadable items that are not live
               // streams.
               if (loc != null && loc.isDownloadable() && !loc.type.isLiveStream()) {
                  // Fresh request codes keep these PendingIntents from being matched to earlier
                  // ones whose intents are equal.
                  int requestCode = IdGenerator.next();
                  Playlist currPlaylist = this.playlist;
                  // get track title for notification
                  String trackTitle = loc.title;
                  // intent that plays the track once it is downloaded
                  Intent intent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.GalreNia.extra.TRACK_INDEX", toolbar);
                  intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
                  if (currPlaylist != null) {
                     intent.putExtra("com.GalreNia.extra.PLAYLIST_ID", currPlaylist.id);
                  }
                  intent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628231_PlaylistManager.getPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                     intent.putExtra("com.GalreNia.extra.TITLE", trackTitle);
                  }
                  // A pending load intent is attached so the playlist can be reloaded from its
                  // saved file when the PLAY intent runs after the download.
                  Intent loadIntent = Audio628231_PlaylistManager.createLoadIntent(this, "Audio628231_playlist.json");
                  intent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                        IdGenerator.next(), loadIntent, 0));
                  // The PLAY intent is wrapped as a PendingIntent, so the cache service can start
                  // playback once the download completes.
                  PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                  if (pending != null) {
                     // download the track
                     if (cacheService != null) {
                        // Uses the bound service directly when available, and otherwise starts the
                        // cache service with a DOWNLOAD intent carrying the same uri and autoplay
                        // intent.
                        cacheService.startDownload(loc.uri, false, true, pending);
                     } else {
                        // cache service isn't bound; send intent to it
                        Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                              null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", loc.uri);
                        downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", pending);
                        startService(downloadIntent);
                     }

                     // analytics event
                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(
                        this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // "Download Only" menu item
         case 12:
            if (this.playlist != null) {
               // get the item from the backing list
               AudioItem loc = this.playlist.getItem(toolbar);
               // Download only uses the same eligibility check as download and play, but sets
               // AUTOPLAY to false and attaches no play intent.
               if (loc != null && loc.isDownloadable() && !loc.type.isLiveStream()) {
                  if (this.cacheService != null) {
                     // download
                     this.cacheService.download(loc.uri);
                  } else {
                     // start the cache service to download the item without playing
                     Intent downloadIntent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD",
                           null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.GalreNia.extra.FROM_URI", loc.uri);
                     downloadIntent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         // "Cancel Download" menu item
         case 13:
            // Cancelling needs the bound cache service; nothing is sent when it is unbound.
            if (this.playlist != null && this.cacheService != null) {
               // get the item from the backing list
               AudioItem loc = this.playlist.getItem(toolbar);
               if (loc != null) {
                  // cancel the cache download
                  this.cacheService.cancelDownload(loc.uri);
               }
            }
            break;
         // "Play" menu item
         case 14:
         // Groups 14 and 15 both start playback of the selected row.
         case 15:
            playTrackAt(toolbar);
            // analytics event
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // "Pause" menu item
         case 16:
            if (this.audioService != null && this.playlist != null) {
               // Pause only acts when the service holds this playlist and the selected row is its
               // current track. Pausing another row has no effect.
               if (this.playlist.matches(this.audioService.getPlaylist())
                     && this.playlist.isCurrentIndex(toolbar)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoPlay(false);
                  Intent intent = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                  startService(intent);
               }
            }
            break;
         // "Stop" menu item
         case 17:
            if (this.audioService != null && this.playlist != null) {
               if (this.playlist.matches(this.audioService.getPlaylist())
                     && this.playlist.isCurrentIndex(toolbar)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoPlay(false);
                  Intent intent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                  startService(intent);
               }
            }
            break;
         // "Reset" menu item
         case 18:
            // Reset rewinds the selected track. It seeks the service when the track is current,
            // and it always clears the stored progress in the cache when the cache service is
            // bound.
            if (this.audioService != null && this.playlist != null) {
               boolean changed = false;
               // Worked example: if the service plays this playlist at index 2 and row 2 is reset,
               // it seeks to 0 and clears stored progress. Resetting row 5 only clears row 5's
               // stored progress.
               if (this.playlist.matches(this.audioService.getPlaylist())
                     && this.playlist.isCurrentIndex(toolbar)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoPlay(false);
                  // seek to 0
                  this.audioService.seekTo(0);
                  if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUri(toolbar), 0);
                  }
                  changed = true;
               } else {
                  // reset progress in cache if not current playlist
                  if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUri(toolbar), 0);
                     changed = true;
                  }
               }
               if (changed) {
                  // update list indicators
                  RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // "Remove Download" menu item
         case 19:
            if (this.playlist != null) {
               // get the item from the backing list
               AudioItem loc = this.playlist.getItem(toolbar);
               // Deletion goes through the bound cache service, or through a DELETE intent when
               // the service is unbound.
               if (loc != null) {
                  if (cacheService != null) {
                     this.cacheService.deleteCached(loc.uri);
                  } else {
                     // cache is not available; start the cache service
                     Intent intent = new Intent("com.GalreNia.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.GalreNia.extra.FROM_URI", loc.uri);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            handled = false;
            break;
      }

      // Unhandled groups fall back to the base class.
      return handled || super.onContextItemSelected(item);
   }

   /**
    * Occurs when a user clicks on a playlist item.
    */
   @Override
   public void onItemClick(int toolbar) {
      // Negative positions come from header rows and start nothing.
      if (toolbar < 0) {
         // header item clicked
         return;
      }
      // start playing the clicked item
      playTrackAt(toolbar);

      // analytics event
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Handle clicks for the player control buttons
    */
   @Override
   public void onClick(View v) {
      // validate view
      if (v == null) {
         return;
      }

      // button clicks
      int id = v.getId();
      // Play hands the service this playlist and asks it to play the playlist's current index, or
      // index 0 when there is no playlist.
      if (id == R.id.play) {
         // Without a bound service, the play button does nothing.
         if (this.audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // play the current track
            Intent intent = new Intent(this.audioService.getPlayAction(),
                  null, this, this.audioService.getClass());
            intent.putExtra("com.GalreNia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
            startService(intent);
            // analytics event
            getEventName();
            getActivityTitleForAnalytics();

         }
      } else if (id == R.id.pause) {
         if (this.audioService != null) {
            // pause
            Intent intent = new Intent(this.audioService.getPauseAction(),
                  null, this, this.audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         if (this.audioService != null) {
            // stop
            Intent intent = new Intent(this.audioService.getStopAction(),
                  null, this, this.audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         // When the service is playing this playlist, it moves to the previous track. Otherwise
         // only the local playlist's current index moves, and the list is redrawn to show the new
         // selection.
         if (isPlayingCurrentPlaylist()) {
            // the service is running our current playlist
            Intent intent = new Intent(this.audioService.getPreviousAction(),
                  null, this, this.audioService.getClass());
            startService(intent);

         } else if (playlist != null) {
            // move to the previous track in our own playlist
            playlist.previous();
            // Redrawing the list lets the highlighted row follow the moved index.
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         // Next works the same way as previous. With no active service playlist, the local index
         // advances with the MANUAL reason.
         if (isPlayingCurrentPlaylist()) {
            // the service is running our current playlist
            Intent intent = new Intent(this.audioService.getNextAction(),
                  null, this, this.audioService.getClass());
            startService(intent);

         } else if (playlist != null) {
            // move to the next track in our own playlist
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
         // new state.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
         } else {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
         // toast.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode) {
            case ALL_TRACKS:
               applyRepeatMode(Playlist.RepeatMode.OFF,
                   getString(R.string.repeat_is_off));
               break;
            case ONE_TRACK:
               applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                   getString(R.string.repeating_all_songs));
               break;
            case OFF:
               applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                   getString(R.string.repeating_current_song));
               break;
            default:
               break;
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle state) {
      // Saves the track-info dialog state and the refresh flags under the keys that onCreate reads
      // back.
      super.onSaveInstanceState(state);

      // The pending lookup item is written only when present, so onCreate reads null when no
      // lookup was running.
      AudioItem curr = this.trackInfoItem;
      if (curr != null) {
         state.putParcelable("GettingTrackInfo", curr);
      }
      state.putString("LastBad7Html", this.lastErrorHtml);
      state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The live scroll offset is read only while the dialog is open. Otherwise the last stored
      // offset is saved.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      state.putString("TrackInfoTitle", this.trackInfoTitle);
      state.putString("TrackInfoAlbum", this.trackInfoAlbum);
      state.putString("TrackInfoArtist", this.trackInfoArtist);
      state.putString("TrackInfoYear", this.trackInfoYear);
      state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      state.putString("TrackInfoDescription", this.trackInfoDescription);
      state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      state.putBoolean("NeedRefreshAction", this.needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", this.playlistExpanded);
      state.putString("StatusText", this.statusText);
   }

   @Override
   public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
      // Request codes 1, 2 and 3 are the sound types chosen in the context menu. Their grant
      // starts the matching RingtoneManager type for the pending track index.
      switch (reqCode) {
         // request code for Ringtone
         case 1:
            // An empty grantResults array, which happens when the request is interrupted, counts
            // as not granted.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         // request code for Notification
         case 2:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         // request code for Alarm
         case 3:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(reqCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared after every result, whether granted, denied or passed to
      // the base class.
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Stores the sound request, then asks the user to open the system write-settings screen. The
    * result comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
    */
   private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
      pendingPermissionRequest = ringtoneType;
      pendingTrackIndex = index;
      String message = getString(R.string.write_settings_permission_request);
      // construct an alert dialog
      showConfirmDialog(
         message,
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               // The same listener serves both buttons, so it switches on which button was
               // pressed.
               switch (whichButton) {
                  // Yes
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(
                           Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The settings screen is opened for the package named in this uri.
                     Uri uri = Uri.parse("package:com.GalreNia");
                     intent.setData(uri);
                     // Uses request code 50, which onActivityResult matches before resuming the
                     // stored request.
                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                     break;
                  // cancel or No
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     // Declining or cancelling the dialog drops the stored request, so a later
                     // onActivityResult cannot resume it.
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   // display a toast
   private void showToast(String text) {
      // Null or empty text shows nothing.
      if (text != null && text.length() > 0) {
         // A single toast is reused, so quick repeated taps replace its text instead of queueing
         // several toasts.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   // used for service bind
   private ServiceConnection audioConnection = new ServiceConnection() {
      // Runs when the audio service binds. It refreshes the UI, reconciles the service's playlist
      // with this screen's, and runs any pending autoplay.
      @Override
      public void onServiceConnected(ComponentName name, IBinder s) {
         // The binder only carries a reference to the service, and the service object is taken
         // from it.
         ServiceBinder b = (ServiceBinder) s;
         // get the service object
         audioService = (AudioService) b.serviceRef.get();
         // bindPending stays set here. Both flags are cleared together in onStop.
         serviceBound = true;
         // update the playback ui
         refreshPlaybackUi();
         // blink the time while paused
         if (audioService != null && isPlayingCurrentPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            // Resumes the paused-time blink when the service is paused on this playlist.
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }
         // Reconciling needs this screen's playlist. When it is still loading,
         // PlaylistManagerReceiver handles the service later.
         if (playlist != null && audioService != null) {
            // compare the service's playlist to this activity's playlist
            Playlist currServicePlaylist = audioService.getPlaylist();
            // A service with no playlist, or an empty one, is given ours without starting
            // playback.
            if (currServicePlaylist == null || currServicePlaylist.size() == 0) {
               // the service has no playlist; give it ours
               audioService.setPlaylist(playlist);
               // startPosition and autoplay are reset so handing over the playlist does not resume
               // or start a track by itself.
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.matches(currServicePlaylist)) {
               // the service is playing our playlist; use its instance
               playlist = currServicePlaylist;
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               // When the playlists match, the screen adopts the service's instance so both share
               // one current index and player state. The adapter is rebound to that instance.
               PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(currServicePlaylist);
               }
            }
            // Autoplay of a received index takes priority over autoPlayFirst, and both flags are
            // cleared afterwards.
            if (autoPlayTrack >= 0) {
               // play the received index if nothing is playing, or it is paused on another playlist
               if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                  playTrackAt(autoPlayTrack);
               }
               // reset
               autoPlayTrack = -1;
               autoPlayFirst = false;
            } else if (autoPlayFirst) {
               // play the first item
               playTrackAt(0);
               autoPlayFirst = false;
            }
         }
         // The indicators are refreshed after the playlist is settled, since the modes may come
         // from the service's playlist.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   // refresh top-level UI with current playback info
   private void refreshPlaybackUi() {
      // The seek bar is looked up on every call because onStop clears the field. Without the view,
      // nothing else here runs.
      SeekBar b = (SeekBar) findViewById(R.id.seekbar);
      this.seekBar = b;
      if (b != null) {
         // if service is playing our current playlist
         if (audioService != null && isPlayingCurrentPlaylist()) {
            // The controls are live only while the service plays this screen's playlist. Any other
            // state shows the idle layout in the else branch.
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The title is replaced only when none is shown or the placeholder is showing.
               // Now-playing or error text set by a broadcast is therefore kept.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               // Worked example: a position of -1 sets progress 0 and shows 0:00, and any other
               // value is set and formatted as given.
               int pos = this.audioService.getCurrentPosition();
               String timeText;
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  timeText = TimeFormatter.format(pos);
               } else {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);
               // A duration of -1 shows 0:00 as the total.
               pos = audioService.getDuration();
               String total;
               if (pos != -1) {
                  total = TimeFormatter.format(pos);
               } else {
                  total = "0:00";
               }
               setTotalTimeText(total);
               // start the progress bar
               if (audioService.isPlaying()) {
                  // Restarts the one-second progress loop. It stops itself when playback stops.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               // not prepared yet; reset the progress bar
               seekBar.setProgress(0);
            }

            // seek to new position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek the player. Programmatic setProgress calls from the
                  // updater and broadcasts also reach this listener and must not cause a seek.
                  if (fromUser) {
                     if (audioService != null) {
                        // The time label follows the drag even when the service holds another
                        // playlist, but the player is sought only when it plays this one.
                        if (isPlayingCurrentPlaylist()) {
                           // seek to here.
                           audioService.seekTo(progress);
                        }
                        // set the new time display
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            // update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            // the service is not playing our playlist
            seekBar.setEnabled(false);
            // The idle layout shows zero progress, both times at 0:00, the play button, the
            // placeholder title and a steady time label.
            seekBar.setProgress(0);
            // restore buttons
            updatePlayPauseButtons(false);
            // reset counters
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // update player status
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // update the playlist view
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Handles messages from the audio service
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Updates the controls from service broadcasts. Each broadcast is ignored while the
         // service holds a different playlist. The STATE extra must be the exact name of a
         // PlaybackState constant, because valueOf throws on a missing or unknown name.
         String action = intent.getAction();
         // ignore all broadcasts when we are using a different playlist
         if (!Audio628231.this.isPlayingCurrentPlaylist()) {
            return;
         }

         // state change broadcast
         if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action)) {
            // get current state
            String state = intent.getStringExtra(
                  "com.GalreNia.extra.STATE");
            intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

            // update the ui
            switch (AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  // display the new title
                  if (audioService != null) {
                     // Preparing shows the new title, switches to the pause button, stops the
                     // blink and resets progress to zero.
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  // update play/pause buttons
                  updatePlayPauseButtons(true);

                  stopTimeBlink();

                  // reset progress bar to absolute zero
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  break;
               // Playing refreshes the whole control area, which also sets the seek bar's maximum
               // and restarts the progress loop.
               case Playing:
                  refreshPlaybackUi();

                  // update play/pause buttons
                  updatePlayPauseButtons(true);

                  stopTimeBlink();

                  break;
               // Paused shows the play button and starts blinking the current time.
               case Paused:
                  // update play/pause buttons
                  updatePlayPauseButtons(false);

                  // blink the time while paused
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }

                  break;
               // Stopped zeroes progress, shows play, stops blinking and blanks a real title.
               case Stopped:
                  // clear SeekBar
                  if (seekBar == null) {
                     // The seek bar may have been cleared by onStop, so it is looked up again
                     // before it is reset.
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  // update play/pause buttons
                  updatePlayPauseButtons(false);

                  stopTimeBlink();

                  // update player status
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     // The title is blanked only when real text is showing, so the placeholder
                     // stays.
                     setTrackTitle("");
                  }

                  break;
               default:
                  break;
            }

            // update the playlist view
            RecyclerView.Adapter adapter = Audio628231.this.playlistView.getAdapter();
            // Every state change redraws the list so the rows' playing indicators stay current.
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

         // progress update broadcast
         else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action)) {
            // Position broadcasts move the seek bar and time label without seeking the player,
            // because setProgress here is not from the user.
            if (seekBar != null) {
               // update the visual position
               int sec = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);
               // The SEEK_POSITION extra is used as the seek bar progress value, defaulting to 0
               // when absent.
               seekBar.setProgress(sec);
               setCurrentTimeText(TimeFormatter.format(sec));
            }
         }
         // stream title change broadcast
         else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            // update the display
            String text = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
            // Empty text shows the placeholder. Real text is blanked while the service is stopped
            // and a real title is already showing, which matches the Stopped handling above.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               text = "";
            }
            setTrackTitle(text);

         }
         // track change broadcast
         else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do
         }
         // error broadcast
         else if ("com.GalreNia.broadcast.ERROR".equals(action)) {
            // report the error
            String msg = intent.getStringExtra(
                  "com.GalreNia.extra.ERROR_MESSAGE");
            // Error text replaces the title until the next state or text broadcast.
            if (msg != null) {
               setTrackTitle(msg);
            }
         }
      }
   }

   /**
    * Builds the analytics event name from the activity type, giving "audio_event".
    */
   private static String getEventName() {
      return "Audio"
                .toLowerCase()
                + "_event";
   }

   /**
    * Handles result message from SetRingtoneService
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Both ringtone result actions are received, and neither changes the screen.
         String action = intent.getAction();
         // set ringtone broadcast
         if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // ringtone was set successfully
            // do nothing
         }
         // error broadcast
         else if ("com.GalreNia.SetRingtoneService.ERROR".equals(action)) {
            // do nothing
         }
      }
   }

   /**
    * Receives messages from the playlist manager
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Applies playlists produced by the playlist manager and toggles the refresh spinner.
         // Load failures fall back to expanding from resources.
         String action = intent.getAction();
         // isService is computed before playlist is replaced. It records whether the service had
         // no playlist or was holding the old one, and only then is it given the new one.
         boolean isService;

         // playlist loaded
         if ("com.GalreNia.Audio628231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // whether the service has no playlist or is playing this one
            isService= audioService != null && (audioService.getPlaylist() == null
                  ||
                  audioService.getPlaylist().matches(playlist));
            // get current shuffle and repeat modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The current modes are read before the swap and applied to the new playlist, so a
            // reload keeps the user's shuffle and repeat choice.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager hands over the result through its static current playlist rather than
            // the broadcast extras.
            Playlist newPlaylist = Audio628231_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               // The new playlist replaces the old one, then the service is synced, the list
               // rebound and the indicators refreshed, in that order.
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // update the audio service
               syncServicePlaylist(playlist);
               refreshPlaylistView();

               // update the list indicators for shuffle and repeat
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded playlist is saved again right after loading, through the same static
               // hand-off used by the manager.
               savePlaylist();

               // A service that was idle or on the old playlist is pointed at the new instance,
               // after syncServicePlaylist has already handled a matching one.
               if (isService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               // update the UI
               refreshPlaybackUi();

               // blink the time while paused
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         }
         // playlist not loaded
         else if ("com.GalreNia.Audio628231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed or declined load falls back to building the playlist from the resource
            // arrays.
            expandPlaylist();
         }
         // playlist expanded
         else if ("com.GalreNia.Audio628231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // whether the service has no playlist or is playing this one
            isService= audioService != null && (audioService.getPlaylist() == null
                  ||
                  audioService.getPlaylist().matches(playlist));
            // get current shuffle and repeat modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio628231_PlaylistManager.getCurrentPlaylist();
            // Expanded playlists follow the same steps as loaded ones, except for the save.
            // expandPlaylist already asks the manager to save after expanding.
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // update the audio service
               syncServicePlaylist(playlist);
               refreshPlaylistView();

               // update the list indicators for shuffle and repeat
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The spinner is hidden even when the manager returned no playlist, so it cannot
               // stay spinning.
               if (isService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // update the refresh icon
            hideRefreshSpinner();
         }
         // "save complete" broadcast
         else if ("com.GalreNia.Audio628231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         }
         // error broadcast
         else if ("com.GalreNia.Audio628231.PlaylistManager.broadcast.ERROR".equals(action)) {
            // get the status
            String status = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
            // The status extra must be the exact name of a PlaylistStatus constant, because
            // valueOf throws on an unknown name.
            if (status != null) {
               // Only ERROR_EXPANDING hides the spinner; other error statuses leave the screen as
               // it is.
               PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
               switch (statusEnum) {
                  case ERROR_EXPANDING:
                     // hide refresh icon
                     hideRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Handles result message from AudioCacheService
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Reconciles cache records with the files on disk and with the service's play state, then
    * redraws the list when anything changed. It reads the activity's fields from a background
    * thread.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio628231 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean isUpdated = false;
         // The services are copied into locals once, so a field cleared mid-run does not change
         // which service this pass uses.
         final AudioCacheService cacheService = this.activity.cacheService;
         final AudioService audioService = this.activity.audioService;
         // Returns false without work when there is no playlist yet or the cache service is gone.
         if (this.activity.playlist == null || cacheService == null) {
            return isUpdated;
         }
         // The two policy flags are read once per pass. Cache-disallowed makes every cached file
         // count as unavailable, and download-disallowed leaves QUEUED items waiting.
         boolean mediaAvailable = NetworkPolicy.isCacheAllowed();
         boolean allowDownload = NetworkPolicy.isDownloadAllowed();
         if (audioService != null) {
            // isService is true only when the service holds this playlist. Otherwise no item
            // counts as playing, because the empty item matches none of them.
            boolean isService = this.activity.playlist.matches(audioService.getPlaylist());
            // The empty item stands in when another playlist is playing, so areSame below is false
            // for every row.
            AudioItem playingItem = isService ? audioService.getCurrentItem() : AudioItem.empty();
            int trackCount = this.activity.playlist.size();
            for (int index = 0; index < trackCount && !isCancelled(); ++index) {
               AudioItem audioItem = this.activity.playlist.getItem(index);
               if (audioItem == null) {
                  continue;
               }
               String complete = audioItem.uri;
               boolean isPlayingItem = AudioItem.areSame(audioItem, playingItem);
               // Only tracks with a cache record are reconciled; others just get the play-state
               // step below.
               if (cacheService.hasItem(complete)) {
                  CacheItem item = cacheService.getItem(complete);
                  // Worked example: an item marked available whose file is gone is set
                  // unavailable. A DOWNLOADED item whose file exists is set available again, and
                  // one whose file is gone drops back to NONE.
                  if (item.available) {
                     if (!(mediaAvailable && this.activity.isCachedFileAvailable(cacheService, item.fileName))) {
                        cacheService.setAvailable(complete, false);
                        isUpdated = true;
                     }
                  } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                     if (mediaAvailable && this.activity.isCachedFileAvailable(cacheService, item.fileName)) {
                        cacheService.setAvailable(complete, true);
                     } else {
                        cacheService.setState(complete, CacheItem.CacheState.NONE);
                     }
                     isUpdated = true;
                  }
                  // The state is read from the record fetched before the updates above, so a state
                  // reset in this pass is not seen until the next pass.
                  CacheItem.CacheState state = item.state;
                  // A QUEUED download is started only when downloads are allowed, and never for
                  // live streams.
                  if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                     if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        cacheService.download(audioItem.uri);
                     }
                  } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isService || !isPlayingItem)) {
                     // A record still marked PLAYING or STREAMING is set to STOPPED when its track
                     // is not the one the service is playing.
                     cacheService.setState(complete, CacheItem.CacheState.STOPPED);
                     isUpdated = true;
                  }
               }
               // Only the service's current track reaches the play-state update below.
               if (!isService || !isPlayingItem) {
                  continue;
               }
               // The playing track is marked STREAMING or PLAYING according to the service. A
               // paused track is marked PAUSED, and a stopped track is left alone.
               if (audioService.isPlaying()) {
                  cacheService.setState(complete, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  isUpdated = true;
                  continue;
               }
               if (!audioService.isPaused()) {
                  continue;
               }
               cacheService.setState(complete, CacheItem.CacheState.PAUSED);
               isUpdated = true;
            }
         } else {
            // Without an audio service, only file availability is reconciled, using the same rules
            // as the branch above.
            int trackCount = this.activity.playlist.size();
            for (int index = 0; index < trackCount && !isCancelled(); ++index) {
               AudioItem audioItem = this.activity.playlist.getItem(index);
               if (audioItem == null) {
                  continue;
               }
               String complete = audioItem.uri;
               if (!cacheService.hasItem(complete)) {
                  continue;
               }
               CacheItem accessState = cacheService.getItem(complete);
               // The available, file-present case is the only one that continues without counting
               // as an update.
               if (accessState.available) {
                  if (!(mediaAvailable && this.activity.isCachedFileAvailable(cacheService, accessState.fileName))) {
                     cacheService.setAvailable(complete, false);
                  } else {
                     continue;
                  }
               } else if (accessState.state == CacheItem.CacheState.DOWNLOADED) {
                  if (mediaAvailable && this.activity.isCachedFileAvailable(cacheService, accessState.fileName)) {
                     cacheService.setAvailable(complete, true);
                  } else {
                     cacheService.setState(complete, CacheItem.CacheState.NONE);
                  }
               } else {
                  continue;
               }
               isUpdated = true;
            }
         }
         return isUpdated;
      }

      @Override
      protected final void onPostExecute(Object result) {
         // result is the Boolean returned by doInBackground. A cancelled task, or a pass with no
         // changes, does not redraw the list.
         Boolean isUpdated = (Boolean) result;
         if (!this.isCancelled() && isUpdated && this.activity.playlistView != null) {
            RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }

   // whether the cached file with the given name exists
   private boolean isCachedFileAvailable(AudioCacheService cacheService, String filename) {
      // Null or empty names count as unavailable. Otherwise the cache service maps the name to a
      // path, and only a file that exists on disk counts.
      return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getPath(filename)).exists();
   }

   // hands the loaded playlist to the audio service, keeping the service's current track
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Reconciles the service's playlist with a newly loaded or expanded one. The track index is
      // synced when the service holds a separate instance of the same playlist. If the
      // service holds a different playlist that is not the same as the new one, the method returns
      // and leaves the service untouched.
      if (audioService != null && newPlaylist != null) {
         // A service with no playlist skips reconciling and simply receives the new one below.
         Playlist currServicePlaylist = audioService.getPlaylist();
         if (currServicePlaylist != null) {
            Playlist.checkState();
            // When the service already holds this exact instance, only the player state is copied.
            if (currServicePlaylist != newPlaylist) {
               if (!currServicePlaylist.matches(newPlaylist)) {
                  return;
               }
               // When the new playlist holds the track the service is playing at the service's own
               // index, that index is reused as-is. Otherwise the track is searched for in the
               // new playlist, first by item and then by uri.
               int currPlaylistTrackIndex = currServicePlaylist.getCurrentIndex();
               // Worked example: the service is at index 3 and the new playlist has the same track
               // at index 3, so 3 is kept. Otherwise the track is searched for by item, then by
               // uri, and a -1 result leaves the new playlist's index unchanged.
               if (currPlaylistTrackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currPlaylistTrackIndex), audioService.getCurrentItem())) {
                  // sync the current track
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currPlaylistTrackIndex = newPlaylist.indexOf(currentItem);
                     if (currPlaylistTrackIndex == -1) {
                        // fall back to matching by uri
                        currPlaylistTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currPlaylistTrackIndex = -1;
                  }
               }
               // sync the position
               if (newPlaylist.isValidIndex(currPlaylistTrackIndex)) {
                  // The found index is applied only when it is valid for the new playlist.
                  newPlaylist.setCurrentIndex(currPlaylistTrackIndex);
               }
            }
            // sync the player status
            newPlaylist.playerState = audioService.getState();
         }
         // update the audio player
         audioService.setPlaylist(newPlaylist);
         // The service gets the new playlist with startPosition 0 in every case that reaches here,
         // including when it had none.
         audioService.startPosition = 0;
      }
   }

   /**
    * Asks the playlist manager to load the saved playlist file. The result arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
      Intent svc = new Intent("com.GalreNia.Audio628231.PlaylistManager.action.LOAD", null, this, Audio628231_PlaylistManager.class);
      svc.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628231_playlist.json");
      // The max age is in milliseconds; callers pass 86400000 (24 hours) or 0.
      svc.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(svc);
   }

   /**
    * Asks the playlist manager to write the current playlist to the same file that loadPlaylist
    * reads.
    */
   private void savePlaylist() {
      Intent svc = new Intent("com.GalreNia.Audio628231.PlaylistManager.action.SAVE", null, this, Audio628231_PlaylistManager.class);
      svc.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628231_playlist.json");
      // The intent carries only the file name, so the playlist to write is published to the
      // manager first.
      Audio628231_PlaylistManager.setCurrentPlaylist(playlist);
      startService(svc);
   }

   // The track-info listener, callback and blank runnable reach this screen's members through these.
   static void showLoadedTrackInfo(Audio628231 activity, AudioItem item, LoadResult result) { activity.showTrackInfo(item, result); }
   static void clearTrackInfoTask(Audio628231 activity) { activity.trackInfoTask = null; }
   static void clearTrackInfoItem(Audio628231 activity) { activity.trackInfoItem = null; }
   static void resetTrackInfoScroll(Audio628231 activity) { activity.trackInfoScrollY = 0; }

   // shows the track info dialog for the given item and stream metadata
   private void showTrackInfo(
final AudioItem audioItem, final LoadResult track) {
      // clean up vars
      trackInfoTask = null;
      // The task and item are cleared at once, so a cancel from the progress dialog finds nothing
      // left to cancel.
      trackInfoItem = null;
      // The dialog work is posted to the handler created with the activity, so it runs on that
      // thread even when the lookup callback comes from elsewhere.
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // The progress dialog is removed, not dismissed, so it is rebuilt and re-prepared
               // the next time it is shown.
               Audio628231.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
               String title;
               String shoutcast = "";
               // With no stream result, the title is the item's own and the shoutcast text stays
               // empty, which hides that section.
               if (track == null || track == LoadResult.empty()) {
                  title = audioItem.title;
               } else {
                  String newline = System.getProperty("line.separator");
                  // Worked example: item title "Station" and song title "Tune" give "Station", two
                  // line separators, then "Tune". An empty song title leaves just "Station".
                  title = (track.getSongTitle().length() > 0)
                     ? audioItem.title + newline + newline + track.getSongTitle()
                     : audioItem.title;
                  // A non-zero status reads as online. Listener counts, peak, maximum and bitrate
                  // follow on separate lines.
                  shoutcast = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                  shoutcast += getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newline;
                  shoutcast += getString(R.string.metadata_peak_listeners, track.peakListeners) + newline;
                  shoutcast += getString(R.string.metadata_max_listeners, track.maxListeners) + newline;
                  shoutcast += getString(R.string.metadata_bitrate, track.bitrate);
               }
               // actual data will be set in onPrepareDialog
               trackInfoTitle = title;
               // Album, artist and year are cleared to empty strings, so onPrepareDialog hides
               // those sections.
               Audio628231.this.trackInfoAlbum = "";
               Audio628231.this.trackInfoArtist = "";
               Audio628231.this.trackInfoYear = "";
               Audio628231.this.trackInfoShoutcast = shoutcast;
               Audio628231.this.trackInfoDescription = audioItem.description;
               // The scroll offset starts at 0 for each new result, so a new track does not open
               // scrolled.
               Audio628231.this.trackInfoScrollY = 0;
               // show the track info dialog
               Audio628231.this.showingTrackInfo = true;
               // showDialog triggers onPrepareDialog, which copies these fields into the dialog
               // views.
               Audio628231.this.showDialog(DIALOG_TRACK_INFO);
               Audio628231.this.isNewHtml(audioItem.uri);
            }
         });
      }
   }

   // applies the shuffle mode to our playlist and the service's, updates the UI, and saves the mode
   private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      // Applies the mode to this screen's playlist and to the service's. It then updates the
      // indicator, saves the mode and optionally shows a toast.
      if (playlist != null) {
         // update the playlist
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Shuffling is triggered only by SHUFFLE; switching to SEQUENTIAL does not reorder
            // anything here.
            playlist.shuffle();
         }
      }
      // get the service's playlist
      Playlist altPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      // The service's playlist may be this same object or another instance.
      if (altPlaylist != null) {
         // apply the change
         altPlaylist.shuffleMode = mode;
         // The service's playlist is shuffled only when it is not equal to ours. Shuffling the
         // same playlist twice would reorder it again.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
              // no need to shuffle again if it is our own playlist
              !altPlaylist.isEqualTo(playlist))) {
            altPlaylist.shuffle();
         }
      }
      // update UI
      updateShuffleIndicator(mode);
      // save change
      SharedPreferences prefs = getPrefs();
      // commit writes synchronously, so getShuffleMode reads the new value immediately afterwards.
      if (prefs != null) {
         SharedPreferences.Editor status = prefs.edit();
         if (status != null) {
            status.putString(PLAYLIST_SHUFFLE_MODE, mode.name());
            status.commit();
         }
      }
      // show toast
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      // update UI
      ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (image != null) {
         // shuffle mode
         switch (mode) {
            case SEQUENTIAL:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               // SHUFFLE only changes the tint, and keeps whatever drawable the button already
               // has.
               image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Pushes the repeat mode to the service first, then to the local playlist. It then updates the
    * indicator, saves the mode and optionally shows a toast.
    */
   private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      // update UI
      updateRepeatIndicator(mode);
      // save change
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor status = prefs.edit();
         if (status != null) {
            status.putString(REPEAT_MODE, mode.name());
            // Stored as the enum name, which loadSavedRepeatMode parses back with valueOf.
            status.commit();
         }
      }
      // show toast
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      // update UI
      ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
      if (image != null) {
         switch (mode) {
            case OFF:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               // get theme attribute for color
               image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The pause button shows only when playback is reported and the service holds this playlist. In
    * every other case the play button shows, so exactly one of the two is visible.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      // show or hide toggle actions
      isPlaying = isPlaying && isPlayingCurrentPlaylist();
      // update the UI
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

   // stops blinking the current time and leaves it visible
   private void stopTimeBlink() {
      // Leaves the label visible after stopping the blinker. When the label has not been looked up
      // yet, nothing changes.
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Null counts as not new. Any other string is new unless it equals the value recorded in
    * lastErrorHtml.
    */
   private boolean isNewHtml(String html) {
      return (html != null && !html.equals(this.lastErrorHtml));
   }

   /**
    * Starts the playlist manager expanding the playlist from the resource arrays, and shows the
    * spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.GalreNia.Audio628231.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio628231_PlaylistManager.class);

      // pass playlist info so the expand service can build the playlist
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      // Uses the same id and modes as the playlist built in onCreate, so both paths describe the
      // same playlist.
      builder.id = "Audio628231/playlist_13";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      // The manager is seeded with a built playlist before the service starts. The resource ids
      // tell it what to fill in.
      Audio628231_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628231_track_files);
      intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628231_track_titles);
      intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628231_track_descriptions);
      intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628231_track_types);
      intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628231_playlist.json");
      // Asks the manager to save after expanding, which is why the EXPANDED handler does not save
      // again.
      intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      // The application context is used for this intent, unlike the activity context used by
      // loadPlaylist.
      startService(intent);

      // Shows the spinner, or defers it until the menu exists.
      showRefreshSpinner();
   }

   /**
    * Binds the current playlist to the list, restores the saved scroll row, and then runs any
    * pending autoplay.
    */
   private void refreshPlaylistView() {
      if (this.playlistView == null) {
         return;
      }

      // The adapter is created once, with this activity as its click and context-menu listener.
      // Later calls only rebind the playlist.
      if (this.playlistView.getAdapter() == null) {
         this.playlistView.setAdapter(new PlaylistAdapter(this, this, this,
               this.playlist, R.layout.audio_list_row_audio628231));
      } else {
         // rebind the data
         PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // restore scroll
      this.restoreListScroll();

      // Autoplay waits until both a playlist and a bound service exist. The flags are kept for the
      // audio connection to use.
      if (playlist == null || audioService == null) {
         return;
      }

      // autoPlayTrack takes priority over autoPlayFirst and is cleared whether or not it played.
      if (autoPlayTrack >= 0) {
         boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());
         // Plays when the service is stopped, or when it is paused on another playlist. A service
         // already playing is left alone.
         if (audioService.isStopped() || audioService.isPaused() && isNewPlaylist) {
            // nothing is playing, or it is paused on another playlist
            playTrackAt(autoPlayTrack);
         }
         autoPlayTrack = -1;
      } else if (autoPlayFirst) {
         boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());
         if (audioService.isStopped() || audioService.isPaused() && isNewPlaylist) {
            // nothing is playing, or it is paused on another playlist
            playTrackAt(0);
         }
      }
      // autoPlayFirst is cleared on every call that reaches this point, whether or not it started
      // playback.
      autoPlayFirst = false;
   }

   /**
    * Reads from the activity's own preferences file, which is separate from the named file used
    * for the modes.
    */
   private void restoreListScroll() {
      // restore audio list position
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         // With no saved index, the list scrolls to row 0.
         int restoredIndex = prefs.getInt(LIST_INDEX, 0);
         if (this.layoutManager != null) {
            // restore scroll
            this.layoutManager.scrollToPosition(restoredIndex);
         }
      }
   }

   /**
    * Writes the first fully visible row, plus the playlist's player state and current track, to
    * the activity's own preferences.
    */
   private void saveListScroll() {
      if (this.layoutManager != null) {
         // Returns -1 when no row is fully visible, for example on an empty list or a single row
         // taller than the view.
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 is stored as 0 so that restoreListScroll always gets a valid position.
         if (firstVisible == -1) {
            firstVisible = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LIST_INDEX, firstVisible);
               if (playlist != null) {
                  // Stores the player state by enum name along with the playlist's current index.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Named preferences holding the shuffle and repeat modes, kept apart from the per-activity file
    * used for the scroll position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }

   /**
    * Saved preferences win. The playlist, the service, and then OFF are used only when no
    * preference object is available.
    */
   private Playlist.RepeatMode getRepeatMode() {
      // loadSavedRepeatMode returns OFF, not null, when nothing was saved, so the fallbacks below
      // apply only when getPrefs returns null.
      Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Follows the same order as getRepeatMode: saved preference, then playlist, then service, then
    * SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode loadSavedRepeatMode() {
      Playlist.RepeatMode mode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // The stored string must be a RepeatMode constant name, because valueOf throws on
         // anything else. applyRepeatMode always writes name().
         mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }
      return mode;
   }

   /**
    * Mirrors loadSavedRepeatMode, with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode loadSavedShuffleMode() {
      Playlist.ShuffleMode mode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_SHUFFLE_MODE,
            Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }
      return mode;
   }

   /**
    * Selects the track locally, then asks the bound service to play it from this playlist.
    */
   private void playTrackAt(int position) {
      if (playlist != null) {
         // The local index moves even when playback cannot start below.
         playlist.setCurrentIndex(position);
      }
      // The item is taken from the adapter, so a tap before any playlist is bound finds nothing
      // and starts no playback.
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(position) : null;
      // item=null if user manually clicks playlistView before playlist is loaded
      if (item != null && audioService != null) {
         // The service is given this playlist with startPosition 0 and autoplay off before the
         // PLAY intent carries the index.
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.GalreNia.extra.TRACK_INDEX", position);
         startService(intent);

         // set new title
         titleView = null;
         // If the binding dropped, the same PLAY intent is reused to bind again, and
         // refreshPlaybackUi runs when it connects. Otherwise the UI refreshes now.
         if (!serviceBound) {
            this.bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            // update the UI to show activity starting
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Builds the share text for one item and passes it through the listening_to string.
    */
   private String describeTrack(AudioItem audioItem) {
      String toastText = "";
      if (audioItem != null) {
         String label = audioItem.title;
         if (label != null && label.length() > 0) {
            // get common metadata
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            // show more than just the name
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Worked example: title "Song", album "Live", artist "Band" and no year give "Song
            // (Live, Band)". Only a year gives "Song (<year>)", and no metadata leaves "Song".
            if (hasAlbum || hasArtist || hasYear) {
               label += " (";
               // "Track Title (Album, Artist, Year)"
               if (hasAlbum) {
                  label += album;
                  if (hasArtist) {
                     label += ", " + artist;
                  }
                  if (hasYear) {
                     label += ", " + year;
                  }
               } else if (hasArtist) {
                  label += artist;
                  if (hasYear) {
                     label += ", " + year;
                  }
               } else if (hasYear) {
                  label += year;
               }
               label += ")";
            }
            // For a remote item its uri is appended after a space.
            if (audioItem.isRemote()) {
               if (label.length() > 0) {
                  label += " ";
               }
               label += audioItem.uri;
            }
         } else {
            // An untitled item is described by its uri, or by an empty label when the uri is empty
            // too.
            label = "";
            if (audioItem.uri != null && audioItem.uri.length() > 0) {
               label = audioItem.uri;
            }
         }
         toastText = label;
      }
      return getString(R.string.listening_to, toastText);
   }

   /**
    * statusText is recorded even when the view is missing. It is saved across restarts and checked
    * against the placeholder in several places.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.titleView == null) {
         this.titleView = (TextView) findViewById(R.id.track_title);
      }
      if (this.titleView != null) {
         this.titleView.setText(text);
      }
   }

   /**
    * Looks up the total-time view once and reuses it.
    */
   private void setTotalTimeText(String s) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(s);
      }
   }

   /**
    * Looks up the current-time view once. The blinker and stopTimeBlink work on the same cached
    * view.
    */
   private void setCurrentTimeText(String s) {
      // set the current time text
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(s);
      }
   }

   // returns true if service is playing this playlist
   private boolean isPlayingCurrentPlaylist() {
      // The test that nearly every control and broadcast handler relies on. It is false while
      // either side is missing, and otherwise depends on Playlist.matches.
      return audioService != null && this.playlist != null &&
            // compare the service's playlist to this activity's playlist
            this.playlist.matches(audioService.getPlaylist());
   }

   // sets a sound once the storage permission is granted; ringtoneType is the request code (1, 2 or 3)
   private void setSoundWithPermission(int ringtoneType, int index) {
      // first save pending request data in case we need to callback later
      pendingPermissionRequest = ringtoneType;
      // Stores the request, then checks storage permission. If it is granted, the sound is set
      // right away. If not, the system request runs, after a rationale dialog when Android asks
      // for one, with ringtoneType as the request code.
      pendingTrackIndex = index;
      // check for WRITE_EXTERNAL_STORAGE permission
      if (android.support.v4.content.ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
         // permission not granted
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // request rationale
            String message = getString(R.string.file_save_permission_request);
            // construct an alert dialog
            showConfirmDialog(
               message,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // Yes requests the permission using the stored request value as the code, so
                     // onRequestPermissionsResult maps it to a sound type. No or cancel drops the
                     // request.
                     switch (whichButton) {
                        // Yes
                        case DialogInterface.BUTTON_POSITIVE:
                           // call onRequestPermissionsResult when complete
                           ActivityCompat.requestPermissions(Audio628231.this,
                                 new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 pendingPermissionRequest);
                           break;
                        // cancel or No
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingPermissionRequest = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                  }
               });
         } else {
            // request permission directly
            // call onRequestPermissionsResult when complete
            ActivityCompat.requestPermissions(this,
                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  ringtoneType);
         }
      } else {
         // permission granted
         switch (ringtoneType) {
            // Maps 1, 2 and 3 to ringtone, notification and alarm. Any other value sets nothing
            // but still clears the pending request.
            case 1:
               startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               startSetRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         // cancel pending
         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Checks storage, playlist, index, live stream and phone support in that order, showing a toast
    * at the first failure.
    */
   private void startSetRingtone(int index, int ringtoneType) {
      // External storage must be mounted before the ringtone service is asked to set the sound.
      if (isStorageMounted()) {
         if (playlist != null) {
            AudioItem audioItem;
            // An out-of-range index is treated like a missing item.
            if (playlist.isValidIndex(index)) {
               audioItem = playlist.getItem(index);
            } else {
               audioItem = null;
            }
            if (audioItem != null) {
               // live streams can't be used as sounds
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               } else {
                  // A ringtone needs phone service; notification and alarm sounds do not.
                  if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  } else {
                     // start the set ringtone service
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for the error toasts.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      switch (ringtoneType) {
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
            // Only the three sound types are accepted. Any other value throws.
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
      return getString(resId);
   }

   /**
    * The same click listener receives both the OK and Cancel buttons, and the cancel listener
    * handles back or outside taps.
    */
   private void showConfirmDialog(
         String message,
         DialogInterface.OnClickListener clickListener,
         DialogInterface.OnCancelListener cancelListener) {
      // construct an alert dialog
      android.support.v7.app.AlertDialog.Builder d = new android.support.v7.app.AlertDialog.Builder(this);
      // The dialog is built and shown in one chain and is not kept, so it is not restored after a
      // rotation.
      d.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
   }

   // returns whether App has been granted WRITE_SETTINGS permission
   private boolean canWriteSettings() {
      // Before Android M, write-settings access needs no runtime grant, so it counts as granted.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   // returns whether this device has phone service
   private boolean hasPhoneService() {
      // A missing telephony service counts as having phone service. Only PHONE_TYPE_NONE rules it
      // out.
      TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   // returns whether external storage is mounted
   private static boolean isStorageMounted() {
      // Only the MEDIA_MOUNTED state counts; read-only and other states do not.
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   // colors the player controls; -1 takes the color from the toolbar theme
   private void applyToolbarColors(int color) {
      // For -1 the active color becomes the contrast of the toolbar theme color. If the theme
      // attribute does not resolve, activeColor keeps its previous value.
      if (color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            activeColor = color;
         }
      } else {
         activeColor = color;
      }
      // The inactive color starts equal to the active one and becomes a blend of the theme color
      // and the active color when the theme resolves.
      inactiveColor = activeColor;
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         // The shuffle and repeat buttons get this inactive tint. The update indicator methods
         // re-tint them with the active color when a mode is on.
         inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, theme), activeColor);
      }
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(activeColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(activeColor);
      }
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(activeColor);
      }
   }

   // show the refresh spinner
   private void showRefreshSpinner() {
      // With the refresh item available, its action view is expanded. Otherwise the request is
      // stored for onCreateOptionsMenu to replay.
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         // The stored request is cleared once the spinner is actually shown.
         startProgressWhenReady = false;
      } else {
         // this will be called from onCreateOptionsMenu
         startProgressWhenReady = true;
      }
   }

   // hide the refresh spinner
   private void hideRefreshSpinner() {
      // Collapses the spinner when the item exists. The stored request is cleared in both cases.
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   // preference keys
   private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
   /**
    * Key for the repeat mode in the named preferences. Values are RepeatMode enum names.
    */
   private static final String REPEAT_MODE = "REPEAT_MODE";
   /**
    * Key for the first visible row in the per-activity preferences.
    */
   private static final String LIST_INDEX = "listIndex";
   /**
    * Name of the preferences file that holds the shuffle and repeat modes.
    */
   private static final String PREFS_NAME = "com.GalreNia.AudioActivity";
   /**
    * Request code for the write-settings screen. It differs from the permission codes 1 to 3
    * handled in onRequestPermissionsResult.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;
   // dialog IDs
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * The same values as the literal cases 2 and 3 in onCreateDialog.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheApi pendingRequest;
   /**
    * Looked up lazily by onCreate and updatePlayPauseButtons, and kept for visibility toggling.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   // screen rotation read in onCreate
   private int displayRotation = -1;

   /**
    * Created with the activity, so it uses the looper of the thread that constructed the activity.
    * showTrackInfo and onPrepareDialog post their dialog work through it.
    */
   private final Handler handler = new Handler();
}
