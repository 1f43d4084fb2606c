/*
 * A screen that shows one fixed playlist and drives a separate playback service through start
 * intents, while binding to it and to a cache service to read their state directly. The playlist
 * is either built from resource arrays or, when expandable, loaded and expanded by a
 * playlist-manager service whose broadcasts swap in a new Playlist object and hand it to the
 * playback service. Playback, ringtone and playlist-manager broadcasts arrive through local
 * receivers registered in onStart and removed in onStop, and the control bar is redrawn from the
 * service in refreshPlaybackUi. Row menu actions cover setting a track as a ringtone, notification
 * or alarm behind write-settings and storage prompts, sharing, caching, and the track-info dialogs
 * 2 and 3. Shuffle and repeat modes are kept in shared preferences, which take precedence over the
 * playlist and the service.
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

import com.GalreNia.CacheItem.CacheState;
import com.GalreNia.Playlist.RepeatMode;
import com.GalreNia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio628254 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	private LocalBroadcastManager broadcastManager;

	/**
	 * When true, onCreateOptionsMenu keeps the refresh action and hooks up its animation; when
	 * false the action is removed. It is set for expandable playlists and carried across
	 * recreation.
	 */
	private boolean needRefreshAction;	
	/**
	 * Remembers a refresh animation requested before refreshMenuItem existed; onCreateOptionsMenu
	 * starts it once the item is found. Saved under StartProgressWhenActionReady.
	 */
	private boolean progressWhenReady;
    /**
     * True when the resource arrays describe a playlist that goes through the playlist manager. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again on every onPause.
     */
    private boolean retainedInstance;

    /**
     * Last toolbar swatch color applied as the control bar background.
     */
    private int swatchColor;
    /**
     * -1 until onCreate stores the app name id; it is passed to AppInfo.getAppName when share text
     * falls back to naming the app.
     */
    int defaultTheme = -1;
    
	/**
	 * Display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
	 * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and the
	 * service, and then reset to -1 whether or not playback started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to autoplay track 0. onCreate clears it, and the same two places consume it when
	 * autoPlayTrack is -1.
	 */
	private boolean autoPlayPending;
	/**
	 * Code 1, 2 or 3 of a ringtone, notification or alarm request that waits on a permission
	 * prompt or the write-settings screen, or -1 when nothing is pending. It is always set and
	 * cleared together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row that pendingRequestCode applies to, or -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Used without null checks in several handlers and receivers, so onCreate must assign it
	 * before any service or playlist callback runs.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Feature switches for the row menu entries and the share action; they all start true, and an
	 * entry that is switched off is neither added to the menu nor acted on when selected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Last text given to setTrackTitle. It is saved across recreation, and comparing it with the
	 * no_track string decides whether the title is reloaded from the service or blanked on stop.
	 */
	private String statusText;

	/**
	 * Taken from the binder on connection and possibly null. onStop unbinds without clearing it
	 * and only onDestroy sets it back to null, so its uses check it for null rather than relying
	 * on serviceConnected.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Connection to the playback service. On connect it refreshes the controls, restarts the pause
	 * blink, reconciles this activity's playlist with the service's, runs any pending autoplay and
	 * refreshes the mode indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// audioService may still be null here, and the uses below check for that.
			audioService = (AudioService)binder.serviceRef.get();
			serviceConnected = true;
			
			// This refresh runs before the playlist handoff below, so isPlaylistActive here still
			// compares against the playlist the service held when it connected.
			refreshPlaybackUi();
			
			// A paused track of this playlist starts the blinking time again after the service
			// reconnects, for example after returning to the screen.
			if (audioService != null && isPlaylistActive())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
					{
						blinkTask.start();
					}
				}
			}
			
			// Either the service gets this playlist, or this activity adopts the service's
			// matching one. In both cases the two sides end up sharing one Playlist object, so the
			// cursor and state stay in step.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist yet - give it ours
	        		audioService.setPlaylist(playlist);
	    			// Each handoff resets the service's start position and turns its autoplay off;
	    			// playback begins only through the explicit playTrackAt calls further down.
	    			audioService.startPosition = 0;
	    			audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// Adopt the service's playlist
					playlist = servicePlaylist;
					
	    			audioService.startPosition = 0;
	    			audioService.setAutoPlay(false);

	    			// Adopting the service's object also points the adapter at it, so the rows
	    			// reflect the service's cursor and play state.
	    			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
	    		// A track index from the launching intent wins over a pending autoplay of track 0.
	    		// Both flags are cleared here, so autoplay runs once per launch.
	    		if (autoPlayTrack >= 0)
				{
					// For example, with the service paused on some other playlist, an
					// AutoPlayTrack of 2 switches playback to track 2 here; paused on this same
					// playlist, it stays paused at its own position.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
					{
						playTrackAt(autoPlayTrack);
					}
    				autoPlayTrack = -1;
    				autoPlayPending = false;
				}
    			else if (autoPlayPending)
    			{
    				playTrackAt(0);
    				autoPlayPending = false;
    			}
			}
        	
        	// The indicators are refreshed after connecting, because the mode getters can fall
        	// back to the service.
        	updateShuffleIndicator(getShuffleMode());
        	updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value, so code elsewhere still
			// sees a non-null service.
			serviceConnected = false;
		}
	};
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
	
	// Audio Cache Service
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Bound cache service, or null. It is set on connection and cleared in onStop; row actions
	 * fall back to start intents when it is null, and the row menu then gets no cache entries.
	 */
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// The cache file names are set again on every connection.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio628254_cache.dat");
			// A new sync pass starts on every connection to bring cache records in line with the
			// playlist; onStop cancels it, and its activity field has to be set before execute.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio628254.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheServiceHandle = null;
		}
	};
	private AudioCacheApi cacheServiceHandle;
	/**
	 * Holds the result of bindService from onStart and is set again on connection; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;	
	
	/**
	 * Visibility to apply at the next blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; track-info results and error runnables are
	 * posted through it so they touch dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Wraps the runnable below. It is started whenever this playlist's track is paused, and
	 * stopBlink stops it and leaves the time visible.
	 */
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips the current-time view, so a paused track blinks.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refresh action whose expanded action view serves as the progress animation. It is null until
	 * onCreateOptionsMenu finds it, and stays null when the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * This activity's playlist. The object can be swapped for the service's matching one on
	 * connection or for the manager's loaded or expanded one, so a reference taken earlier may no
	 * longer be the current playlist.
	 */
	private Playlist playlist;
	
	// Cache synchronization
	private CacheSyncTask syncTask;
	/**
	 * Looked up lazily by the helpers below; onStop drops the title view and seek bar so they are
	 * found again after the activity returns.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Copies the service position into the seek bar and current-time text and reschedules itself
	 * while playing; refreshPlaybackUi posts the first tick.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position, and it is shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// The updater posts itself again every 1000 ms only while playing. Once
						// playback pauses or stops, the ticking ends until something posts it
						// again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * One reused toast for mode changes, created on first use by showToast.
	 */
	private Toast toast = null;
	
	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll of dialog 2's description. onSaveInstanceState captures it from the live
	 * view and onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Content of dialog 2. An empty or null field hides its section in onPrepareDialog, and all of
	 * them are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), cleared once a
     * result arrives or the lookup fails or is cancelled, and saved so the lookup restarts after
     * recreation.
     */
    AudioItem pendingItem;
	/**
	 * Running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI for which dialog 3 skips a new metadata fetch and calls provideTrackInfo with the empty
	 * result; saved under LastBad7Html. volatile makes a write from another thread visible to the
	 * main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True from showDialog(2) until its OK button or a cancel. onPrepareDialog fills dialog 2 only
	 * while it is set, and after recreation it makes onCreate load the playlist with a zero age
	 * limit.
	 */
	boolean showingTrackInfo;
	
	// Theme color
    private int tintColor = Color.WHITE & 0xdfffffff;
    /**
     * Both tints start as Color.WHITE with its alpha byte masked to 0xdf (223 of 255, about 87%
     * opaque); applyThemeColors replaces them from the toolbar theme or the swatch.
     */
    private int accentTintColor = Color.WHITE & 0xdfffffff;
	
	private static boolean initialFlag = true;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return this.getString(R.string.Audio628254_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable()
    {
     	return themeHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity()
    {
    	return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
    
	@Override
  	protected void setContentView()
  	{
        this.setContentView(R.layout.audio_main);
    }
	
	/**
	 * Callers pass the effective mode from getShuffleMode or the mode just chosen; the accent tint
	 * marks shuffle as off and the main tint marks it on.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
    {
    	// In SHUFFLE mode the current drawable is kept and only re-tinted. The other modes reset
    	// the icon.
    	ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (button != null)
    	{
    		if (mode == ShuffleMode.SEQUENTIAL)
    		{
    			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			button.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
    		}
    		else if (mode == ShuffleMode.SHUFFLE)
    		{
    			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    		}
    		else
    		{
    			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			button.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
    		}
    	}
    }

	/**
	 * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
	 * PLAYLIST_MODE preference, in that order, then shows the toast if one is given. When the
	 * service holds this same object, the check below finds the orders equal and it is not
	 * shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
    	if (playlist != null)
    	{
    		// Choosing SHUFFLE reorders this activity's playlist right away. Choosing SEQUENTIAL
    		// keeps the current order.
    		playlist.shuffleMode = mode;
    		if (mode == ShuffleMode.SHUFFLE)
    		{
    			playlist.shuffle();
    		}
    	}

    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = mode;
    		
    		// Only let the service's playlist do its own shuffling if it doesn't match the activity's playlist.
    		if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
    		{
    			servicePlaylist.shuffle();
    		}
    	}

    	updateShuffleIndicator(mode);
    	
    	// The preference file is the AudioActivity one from getPrefs, so getShuffleMode reads this
    	// choice back before consulting the playlist or the service.
    	SharedPreferences settings = getPrefs();
        if (settings != null)
        {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null)
	        {
		        editor.putString("PLAYLIST_MODE", mode.name());
		    	// commit writes synchronously, so the mode is on disk before the toast.
		    	editor.commit();
	        }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
        	showToast(toastMessage);
        }
    }

	private void updateRepeatIndicator(RepeatMode mode)
    {
    	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null)
    	{
    		// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the main
    		// tint; OFF and any other value show the plain icon in the accent tint, which marks
    		// repeat as off.
    		switch (mode)
    		{
    		case OFF:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case ONE_TRACK:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case ALL_TRACKS:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		default:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
    	}
    }
	
	/**
	 * Follows the same order as setShuffleMode: service, playlist, indicator, REPEAT_MODE
	 * preference, then the optional toast. The options menu passes no message, while the indicator
	 * button passes one.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			// The repeat mode goes to the service directly, and to the local playlist separately.
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null)
	        {
		        editor.putString("REPEAT_MODE", mode.name());
		    	editor.commit();
	        }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
        	showToast(toastMessage);
        }
	}
    
	/**
	 * Validates the chosen row and hands it to SetRingtoneService; every failed check shows a long
	 * toast and stops. Callers reach it only after write-settings and storage access are in place.
	 */
	private void setAsRingtone(int trackIndex, final int ringtoneType)
    {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and a cellular radio for ringtones.
		if (isExternalStorageMounted())
		{
    		AudioItem item = null;
    		if (playlist != null)
    		{
    			if (playlist.isValidIndex(trackIndex))
    			{
    				item = playlist.getItem(trackIndex);
    			}
    			
    			if (item != null)
    			{
    				if (item.type.isLiveStream())
    				{
    					// getTypeLabel supplies the name of the requested sound type for the
    					// message.
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    					return;
    				}
    				else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
    				{
    					// Warn if they try to set a ringtone on a non-phone
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					return;
    				}
    				
			    	// The service receives the item, the playlist folder and the type; its
			    	// RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
			    	final Intent intent = new Intent(this, SetRingtoneService.class);
			        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_ITEM", item);
			        intent.putExtra("com.GalreNia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			        intent.putExtra("com.GalreNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			        startService(intent);
    			}
    			else
    			{
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		}
    		else
    		{
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Maps a sound type to its display name. Every caller in this class passes TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM, so the throwing branch is not reached from here.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		int resourceId;
		// Only ringtone, notification and alarm types have labels. Any other type throws.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else
		{
			resourceId = R.string.alarm_sound;
		}
		
		return getString(resourceId);
	}

	private void showToast(String toastMessage)
    {
    	if (toastMessage != null && toastMessage.length() > 0)
    	{
    		// Optionally display a brief notification with a toast
    		if (toast == null)
    		{
    			// A single toast is reused, so quick toggles replace its text instead of queuing
    			// new toasts.
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		
    		if (toast != null)
    		{
    			toast.setText(toastMessage);
    			toast.show();
    		}
    	}
    }

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener handles the dialog being dismissed without a button.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
    	new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(text)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
    		.setOnCancelListener(onCancelListener)
    		.create()
    		.show();
    }
	
	/**
	 * Checks storage permission for a ringtone-type request and, once granted, runs it for the
	 * given row. The request code also selects the sound type: 1 ringtone, 2 notification, 3
	 * alarm.
	 */
	private void requestStorageAndSetAs(int requestCode, final int trackIndex)
	{
		// The request is stored before any prompt, so the permission result and the return from
		// the settings screen can resume with the same track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Three outcomes: permission already granted runs the action now; a rationale first shows
		// the confirm dialog; otherwise the system prompt opens at once and
		// onRequestPermissionsResult finishes the job with the stored pending values.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
		    	// Explain to the user why we need to write the permission.
		    	String message = getString(R.string.file_save_permission_request);
		    	showConfirmDialog(message, new DialogInterface.OnClickListener()
		    	{
		    		@Override
		    		public final void onClick(DialogInterface dialog, int which)
		    		{
		    			switch (which)
		    			{
		    			case DialogInterface.BUTTON_POSITIVE:
		    		    	// pendingRequestCode is read when OK is pressed, so it is the code
		    		    	// stored at the start of this call.
		    		    	ActivityCompat.requestPermissions(Audio628254.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
		    		    	return;
		    			case DialogInterface.BUTTON_NEGATIVE:
		    			default:
		    				pendingRequestCode = -1;
		    				pendingTrackIndex = -1;
		    				return;
		    			}
		    		}
				}, new DialogInterface.OnCancelListener()
		    	{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
	    				pendingRequestCode = -1;
	    				pendingTrackIndex = -1;
					}
		    	});
				return;
			}
			
	    	// The request code comes back in onRequestPermissionsResult, where 1, 2 and 3 select
	    	// the sound type and pendingTrackIndex supplies the row.
	    	ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	    	return;
		}
		
		// Codes 1, 2 and 3 mean ringtone, notification and alarm. They match the context menu
		// group ids and the cases in onRequestPermissionsResult.
		switch (requestCode)
		{
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		
		// The pending request is cleared once the action has run directly, so a later callback
		// cannot repeat it.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Stores the pending request, explains why, and on OK opens the system screen where the user
	 * can let this app change settings; onActivityResult then checks access again and continues
	 * with requestStorageAndSetAs.
	 */
	private void requestWriteSettingsAndRetry(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Explain to the user why we need to change the system settings.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI opens the settings entry for this app's own package.
					intent.setData(Uri.parse("package:com.GalreNia"));
					// Request code 50 is the one onActivityResult waits for to retry after the
					// settings screen.
					startActivityForResult(intent, 50);
					return;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
    private boolean hasCellularRadio()
    {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having a radio. Only an explicit PHONE_TYPE_NONE
    	// rules it out.
    	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state return false.
     */
    private static boolean isExternalStorageMounted()
    {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Gate for most service commands and for every broadcast in AudioServiceReceiver: true only
     * when both exist and this playlist matches the one the service holds.
     */
    private boolean isPlaylistActive()
    {
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings()
    {
    	// Before API 23 (M) there is no runtime grant for writing system settings, so it is
    	// treated as allowed.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
	
    private boolean isNewHtml(String currentHtml)
    {
    	// A null uri counts as not new. A uri equal to lastBadHtml skips the metadata fetch, and
    	// the info is shown without metadata.
    	return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }
    
    // True if the cache service has the given file on disk
    private boolean isCachedFileExists(AudioCacheService service, String fileName)
    {
    	// The item exists only with a bound cache service, a non-empty name, and a file on disk at
    	// the path the service reports for it.
    	return service != null && fileName != null && fileName.length() > 0 && new File(service.getPath(fileName)).exists();
    }
	
    // The track-info helpers call these around filling the dialog's fields: the lookup is over,
    // the pending item is done, and the dialog starts again at its top.
    void dismissTrackInfoProgress()
    {
    	trackInfoTask = null;
    }

    void updateTrackInfoDisplay()
    {
    	pendingItem = null;
    }

    void updateTrackDurationInDialog()
    {
    	trackInfoScrollY = 0;
    }

    /**
     * Shows dialog 2 for a live stream, with station metadata when a result is given.
     * onPrepareDialog calls it with the empty result; the dialog work is posted rather than run
     * inline, so it happens after dialog 3's own preparation has returned.
     */
    void provideTrackInfo(final AudioItem item, final LoadResult result)
    {
        // The task and pending item are cleared first, so saving state from here on does not
        // restart the lookup.
        trackInfoTask = null;
        pendingItem = null;
        
        if (handler != null)
        {
	        // The dialog work is posted to the handler, which belongs to the thread that built the
	        // activity.
	        handler.post(new Runnable()
	        {
				@Override
				public final void run()
				{
					// The progress dialog (3) is removed before the info dialog (2) is shown.
					removeDialog(3);
					
					// The empty result is compared by reference, so only that exact instance
					// counts as "no metadata".
					if (result != null && result != LoadResult.empty())
					{
						// The song title follows a blank line: item title "T" and song title "S"
						// give "T", an empty line, then "S"; an empty song title leaves just "T".
						String endl = System.getProperty("line.separator");
						
						// Fill in the title and extra metadata
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + endl + endl + result.getSongTitle() : item.title;
						// A status of 0 reads as offline and any other value as online; listener
						// counts and bitrate fill the format arguments of the metadata strings,
						// one per line.
						trackInfoShoutcast = new StringBuilder()
			            .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(endl)
			            .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(endl)
			            .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(endl)
			            .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(endl)
			            .append(getString(R.string.metadata_bitrate, result.bitrate))
			            .toString();
					}
					else
					{
						// Fill in title from playlist if possible
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are cleared, so those sections are hidden when dialog
					// 2 is prepared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
                    
		            // The description opens at its top for a new result, not at a scroll saved
		            // from an earlier item.
		            trackInfoScrollY = 0;
		            showingTrackInfo = true;
		            showDialog(2);
				}
	        });
        }
    }
	
	@Override
    public final void onItemClick(int position)
    {
    	// Negative positions, such as no selection, are ignored.
    	if (position < 0)
    	{
    		return;
    	}
    	
    	playTrackAt(position);
    	
		getEventName();
		getActivityTitleForAnalytics();
    }
    
    /**
     * Moves the local cursor to position, then has the service play the adapter's item there with
     * this playlist handed over first. With no service yet only the cursor moves.
     */
    private void playTrackAt(int position)
    {
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(position);
    	}
    	
    	// The item is read from the adapter. With no adapter or no item at that position, nothing
    	// is sent to the service.
    	PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    	AudioItem item = (adapter != null ? adapter.getItem(position) : null);
    	if (item == null)
    	{
    		return;
    	}
    	
		if (audioService != null)
		{    		
    		// This replaces whatever playlist the service had, even one started from another
    		// screen.
    		audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			// The same intent starts the service and, when not yet connected, binds to it.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.GalreNia.extra.TRACK_INDEX", position);
    		startService(intent);
    		
    		// Clearing the cached view makes refreshPlaybackUi treat the title as stale and reload
    		// it from the service's now-playing text.
    		trackTitleView = null;
    		
            // When already connected, the controls refresh at once; otherwise onServiceConnected
            // refreshes them once the bind completes.
            if (!serviceConnected)
            {
            	bindRequested = true;
            	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
            	refreshPlaybackUi();
            }
		}
    }
    
    /**
     * Control-bar clicks, told apart by view id. Play, pause and stop send start intents built
     * from the action names of the bound service, so without audioService they do nothing; prev
     * and next also work on the local playlist alone.
     */
    @Override
    public void onClick(View view)
    {
		if (view != null)
    	{
			final int id = view.getId();
	    	if (id == R.id.play)
	    	{
	    		if (audioService != null)
	    		{	    			
	    			// Make sure the service has the playlist
	    			audioService.setPlaylist(playlist);
	    			// As in playTrackAt, the handoff above replaces the service's playlist with
	    			// this one before the play intent is sent.
	    			audioService.startPosition = 0;
	    			
	    			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			// Play resumes at the playlist's current index, or at track 0 without a
	    			// playlist.
	    			intent.putExtra("com.GalreNia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			// PLAYER_TYPE 0 is the same value sent when binding in onStart.
	    			intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
					startService(intent);
					
			    	getEventName();
			    	getActivityTitleForAnalytics();
	    		}
    		}
	    	else if (id == R.id.pause)
    		{
	    		if (audioService != null)
	    		{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
	    		}
    		}
	    	else if (id == R.id.stop)
    		{
	    		if (audioService != null)
	    		{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	    		}
    		}
	    	else if (id == R.id.prev)
    		{
	    		// When this playlist is not the service's, only the local cursor moves, and the
	    		// list is redrawn.
	    		if (isPlaylistActive())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
	    		else if (playlist != null)
	    		{
	    			playlist.previous();
	    			RecyclerView.Adapter adapter = playlistView.getAdapter();
	    			if (adapter != null)
	    			{
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
    		}
	    	else if (id == R.id.next)
    		{
	    		if (isPlaylistActive())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
	    		else if (playlist != null)
	    		{
	    			playlist.advance(Playlist.AdvanceReason.MANUAL);
	    			RecyclerView.Adapter adapter = playlistView.getAdapter();
	    			if (adapter != null)
	    			{
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
    		}
	    	else if (id == R.id.indicator_shuffle)
    		{
	    		// The toggle starts from the effective mode, which is the saved preference when
	    		// one exists, so the button flips the user's last choice.
	    		ShuffleMode mode = getShuffleMode();

	    		// Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
	    		if (mode == ShuffleMode.SEQUENTIAL)
	    		{
	    			setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		}
	    		else
	    		{
	    			setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
    		}
	    	else if (id == R.id.indicator_repeat)
    		{
	    		RepeatMode mode = getRepeatMode();

	    		// The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	    		switch (mode)
	    		{
	    		case OFF:
	    			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    			break;
	    		case ONE_TRACK:
	    			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    			break;
	    		case ALL_TRACKS:
	    			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	    			break;
	    		default:
	    			break;
	    		}
    		}
    	}
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * Audio628254_playlist.json. The answer comes as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * both stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
		// Expand or re-expand the playlist.
		final Intent intent = new Intent("com.GalreNia.Audio628254.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio628254_PlaylistManager.class);

		// Expand the playlist from resources
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id onCreate gives a playlist built directly from resources, so both routes use
		// one id.
		expander.id = "Audio628254/playlist_23";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		
		// The manager receives the built playlist before the EXPAND intent is started.
		Audio628254_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager gets resource ids, not values, and reads the four arrays itself.
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628254_track_files);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628254_track_titles);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628254_track_descriptions);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628254_track_types);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628254_playlist.json");
		intent.putExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row, then runs any pending
     * autoplay once the service is available.
     */
    private void refreshPlaylistView()
    {
    	if (playlistView == null)
    	{
    		return;
    	}
    	
    	// The adapter is created once and later calls only swap its playlist, so the list keeps
    	// its adapter and its listeners.
    	if (playlistView.getAdapter() == null)
    	{
		    playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628254));
    	}
    	else
    	{
    		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    		if (adapter != null)
    		{
    			adapter.setPlaylist(playlist);
    		}
    	}
    	
    	// Restored after binding, so the rows it scrolls to exist.
    	restoreListPosition();
    	
    	if (playlist != null && audioService != null)
    	{
    		// Autoplay replaces playback only when the service is stopped, or is paused on a
    		// different playlist. A paused track of this same playlist is left alone.
    		if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
			    	(audioService.isPaused() && !samePlaylist)
			    	)
			    {
					playTrackAt(autoPlayTrack);
			    }
				
				// The flags are cleared even when nothing was started, so a later refresh does not
				// trigger a delayed autoplay.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
		    	boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
			    	(audioService.isPaused() && !samePlaylist)
			    	)
				{
	    			playTrackAt(0);
				}
				
				autoPlayPending = false;
			}
    	}
    }
    
    /**
     * Shuffle and repeat modes live in a preferences file named for AudioActivity. The list scroll
     * position uses this activity's own preferences.
     */
    private SharedPreferences getPrefs()
    {
    	return this.getSharedPreferences("com.GalreNia.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Resolution order: saved preference, then the playlist's mode, then the service's, then OFF.
     * readSavedRepeatMode falls back to OFF's name when nothing is stored, so the later branches
     * run only if getPrefs returns null.
     */
    private RepeatMode getRepeatMode()
    {
    	// Try to get the repeat mode from Settings first
    	RepeatMode repeatMode = readSavedRepeatMode();
    	if (repeatMode == null)
    	{
    		if (playlist != null)
    		{
    			repeatMode = playlist.repeatMode;
    		}
    		else if (audioService != null)
    		{
    			repeatMode = audioService.getRepeatMode();
    		}
    		else
    		{
    			repeatMode = RepeatMode.OFF;
    		}
    	}
    	
    	return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode with SEQUENTIAL as the fallback; for the same reason the
     * preference answers unless getPrefs returns null.
     */
    private ShuffleMode getShuffleMode()
    {
    	// Try to get the shuffle mode from Settings first
    	ShuffleMode shuffleMode = readSavedShuffleMode();
    	if (shuffleMode == null)
    	{
    		if (playlist != null)
    		{
    			shuffleMode = playlist.shuffleMode;
    		}
    		else if (audioService != null)
    		{
    			shuffleMode = audioService.getShuffleMode();
    		}
    		else
    		{
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
    	return shuffleMode;
    }
    
    private ShuffleMode readSavedShuffleMode()
    {
    	SharedPreferences settings = getPrefs();
    	if (settings != null)
    	{
    		// The saved preference wins over both the playlist and the service. Stored values come
    		// from mode.name(), and SEQUENTIAL is used until one is saved.
    		return ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    	}
    	
    	return null;
    }
    
    private RepeatMode readSavedRepeatMode()
    {
    	SharedPreferences settings = getPrefs();
    	if (settings != null)
    	{
    		// The value must be a RepeatMode name. An unknown stored string makes valueOf throw.
    		return RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    	}
    	
    	return null;
    }
    
    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id picks the action in onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
    	if (playlist != null && playlist.isValidIndex(position))
    	{
    		AudioItem item = playlist.getItem(position);
    		if (item != null)
    		{
    			menu.setHeaderTitle(item.title);
    			// The track-info entry is added only when the row has an item, whose title also
    			// heads the menu.
    			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    		}
    		else
    		{
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		
    		// The ringtone entry is offered only on devices with a cellular radio.
    		if (ringtoneAllowed && hasCellularRadio())
    		{
    			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    		}
    		
    		if (notificationAllowed)
    		{
    			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    		}
    		
    		if (alarmAllowed)
    		{
    			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    		}
    		
    		if (shareAllowed)
    		{
    			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    		}
    		// The cache entries are offered for a track the cache service can download.
    		if (item != null && item.isDownloadable() && audioCacheService != null)
    		{
    			audioCacheService.addMenuEntries(menu, position, item.uri);
    		}
    	}
	}
    
    /**
     * Dispatches a row menu choice by group id, with the row position taken from the item id.
     * Groups 11 to 19 act through the cache or playback service.
     */
    @Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int position = menuItem.getItemId();
		// The item id carries the track position, since onPlaylistContextMenu passes the position
		// as the item id. An id of -1 goes to the superclass.
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		
	    // Groups 1, 2, 3, 4 and 6 are the entries added in onPlaylistContextMenu. Each case
	    // returns true even when its feature is turned off, so the selection is consumed.
	    switch (menuItem.getGroupId())
		{
		case 1:
			if (ringtoneAllowed)
			{
		    	// Setting a sound needs write-settings access first, and then storage permission.
		    	// Without write-settings access, the user is sent to the system screen and the
		    	// action resumes in onActivityResult.
		    	if (canWriteSettings())
		    	{
		    		requestStorageAndSetAs(1, position);
		    	}
		    	else
		    	{
		    		requestWriteSettingsAndRetry(1, position);
		    	}
			}
			return true;
		case 2:
			if (notificationAllowed)
			{
		    	if (canWriteSettings())
		    	{
		    		requestStorageAndSetAs(2, position);
		    	}
		    	else
		    	{
		    		requestWriteSettingsAndRetry(2, position);
		    	}
			}
			return true;
		case 3:
			if (alarmAllowed)
			{
		    	if (canWriteSettings())
		    	{
		    		requestStorageAndSetAs(3, position);
		    	}
		    	else
		    	{
		    		requestWriteSettingsAndRetry(3, position);
		    	}
			}
			return true;
		case 4:
			if (shareAllowed)
			{
				Intent sendIntent = null;
				
	    		if (playlist != null)
	    		{
	    			AudioItem item = playlist.getItem(position);
	    			if (item != null)
	    			{
	    				String shareText = describeItem(item);
	    				if (shareText.length() == 0)
	    				{
	    					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
	    				}

	    				sendIntent = new Intent(Intent.ACTION_SEND);
	    				sendIntent.setType("text/plain");
	    				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	    			}
	    			else
	    			{
	    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    		else
	    		{
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    		
				if (sendIntent != null)
				{
		    		startActivity(sendIntent);
				}
			}
			return true;
		case 6:
			// Show Track Info
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
	            if (item != null)
	            {
					pendingItem = item;
					// Shows progress dialog 3; its onPrepareDialog reads pendingItem and starts
					// the matching lookup.
					showDialog(3);
	            }
			}
			return true;
		case 11:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
	            if (item != null && item.isRemote() && !item.type.isLiveStream())
	            {
					// Tell the cache service to cache a copy, and then start playing it
					int pendingIntentId = IdGenerator.next();
					
					Playlist newPlaylist = playlist;
					String itemTitle = item.title;

    				// The play intent names AudioService and carries the row, the playlist id, the
    				// manager prefix, the title and a PendingIntent that reloads
    				// Audio628254_playlist.json, so it can be fired later without this activity.
    				final Intent intent = new Intent("com.GalreNia.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.GalreNia.extra.TRACK_INDEX", position);
	    			intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

					if (newPlaylist != null)
    	    		{
    					intent.putExtra("com.GalreNia.extra.PLAYLIST_ID", newPlaylist.id);
    	    		}
					
					intent.putExtra("com.GalreNia.extra.PLAYLIST_MANAGER_PREFIX", Audio628254_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty())
					{
						intent.putExtra("com.GalreNia.extra.TITLE", itemTitle);
					}
					
					Intent loadPlaylistIntent = Audio628254_PlaylistManager.createLoadIntent(this, "Audio628254_playlist.json");
					// The load intent also gets its own id, so it cannot collide with the autoplay
					// PendingIntent made just below.
					intent.putExtra("com.GalreNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

					// Start playing through this intent once caching is finished
					PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
					if (autoPlayIntent != null)
					{
						// With the cache service bound, it is called directly. Otherwise the same
						// autoplay request is sent as a DOWNLOAD action, and the service is
						// started to handle it.
						if (audioCacheService != null)
						{
							// download false with autoplay true, the same request the DOWNLOAD
							// intent below makes through its AUTOPLAY extra.
							boolean download = false;
							boolean autoplay = true;
							
							audioCacheService.startDownload(item.uri, download, autoplay, autoPlayIntent);
						}
						else
						{
							final Intent caching = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							caching.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
							caching.putExtra("com.GalreNia.extra.AUTOPLAY", true);
							caching.putExtra("com.GalreNia.extra.AUTOPLAY_INTENT", autoPlayIntent);
							this.startService(caching);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
	            }
			}
			return true;
		case 12:
			if (playlist != null)
			{
				// Tell the cache service to download a copy
				AudioItem item = playlist.getItem(position);
	            if (item != null && item.isRemote() && !item.type.isLiveStream())
	            {
	            	// Download only: nothing plays afterwards, which the fallback intent states
	            	// with AUTOPLAY false.
	            	if (audioCacheService != null)
					{
						audioCacheService.download(item.uri);
					}
					else
					{
						Intent intent = new Intent("com.GalreNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
						intent.putExtra("com.GalreNia.extra.AUTOPLAY", false);
						startService(intent);
					}
	            }
			}
			return true;
		case 13:
			// Cancelling needs the bound service; there is no intent fallback, so without it
			// nothing happens.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item = playlist.getItem(position);
	            if (item != null)
	            {
	            	audioCacheService.cancelDownload(item.uri);
	            }
			}
			return true;
		// Both groups simply play the row.
		case 14:
		case 15:
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
            if (audioService != null && playlist != null)
			{
            	// Pause and stop act only on the track the service is currently on in this same
            	// playlist. Other rows do nothing.
            	if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
				{
            	    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case 17:
			if (audioService != null && playlist != null)
			{
            	if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
				{
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case 18:
    		if (audioService != null && playlist != null)
			{
    			// On the active track the player is rewound and the saved position is reset as
    			// well. On any other track only the saved position is reset, which needs the cache
    			// service. The list is redrawn only when something changed.
    			boolean changed = false;
				// If it's the active track, rewind it to the start
            	if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
				{
            	    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
            	    audioService.seekTo(0);

            	    if (audioCacheService != null)
                    {
            	        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
            	    changed = true;
				}
            	else if (audioCacheService != null)
            	{
            		audioCacheService.setProgress(playlist.getUri(position), 0);
            		changed = true;
            	}

            	if (changed)
            	{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
    				if (adapter != null)
    				{
    					adapter.notifyDataSetChanged();
    				}
            	}
			}
			return true;
		case 19:
            if (playlist != null)
            {
                // Tell the cache service to delete our copy
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCached(item.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.GalreNia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.GalreNia.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            return true;
		default:
			break;
		}
		
		// Groups not handled above go to the superclass.
		return super.onContextItemSelected(menuItem);
	}
    
	/**
	 * Reads the listIndex written by saveListPosition from this activity's own preferences,
	 * defaulting to row 0.
	 */
	private void restoreListPosition()
	{
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
	        int index = settings.getInt("listIndex", 0);
		    if (layoutManager != null)
		    {
			    layoutManager.scrollToPosition(index);
			}
        }
    }
    
	/**
	 * Called from onPause and before a manual refresh, so the scroll row survives both leaving the
	 * screen and a rebuild of the list.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION (-1) is returned when no row is fully visible, and it is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
		
	        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        if (settings != null)
	        {
		        SharedPreferences.Editor editor = settings.edit();
		        if (editor != null)
		        {
			        editor.putInt("listIndex", listIndex);
		    		
			        if (playlist != null)
	    			{
			        	// The player state and current track are saved together with the scroll
			        	// index in one commit.
			        	editor.putString("playerState", playlist.playerState.name());
			        	editor.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
			        
			    	editor.commit();
		        }
	        }
		}
	}
    
    /**
     * Has an empty body and does not call the superclass, so nothing runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628254_activity_title);
		boolean savedShowingTrackInfo = false;

	    // The control bar comes from a ViewStub, so it is inflated before any control is looked up
	    // below.
	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null)
	    {
	    	stub.setLayoutResource(R.layout.music_controls);
	    	// NO_ID lets the inflated root keep the id it has in its own layout.
	    	stub.setInflatedId(ViewStub.NO_ID);
	    	View inflated = stub.inflate();
	    	if (inflated == null)
	    	{
	    		stub.setVisibility(View.GONE);
	    	}
	    }
	    
    	// Play and pause are cached for updatePlayPauseButtons; all six controls share this
    	// activity as click listener, and onClick tells them apart by id.
    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
            playButton.setOnClickListener(this);
    	}
    	
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
            pauseButton.setOnClickListener(this);
    	}
    	
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Used without a null check, so the audio_main layout must contain R.id.recycler.
        this.playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when its contents change.
        this.playlistView.setHasFixedSize(true);

        // Use a LayoutManager to position the RecyclerView
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        
        // The -1 guard keeps an id that is already set.
        if (this.defaultTheme == -1)
        {
    		this.defaultTheme = AppInfo.getAppNameId(this);
        }
        
        // Saved state is restored before the playlist decision below, because showingTrackInfo and
        // a pending item select the zero age limit there.
        if (savedInstanceState != null)
        {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = savedShowingTrackInfo;
	        // The key must match the one onSaveInstanceState writes.
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	// Get saved track info
	        pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	// A track-info lookup that was running before recreation counts as showing. This feeds
        	// the zero age limit below.
        	if (pendingItem != null)
            {
	        	savedShowingTrackInfo = true;
            }
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	// Restoring through setTrackTitle also puts the title on screen before the service
        	// reconnects.
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}

        	this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent
        Intent intent = this.getIntent();
        if (intent != null)
        {
        	// -1 means no track was requested; any other index is played once the service and the
        	// playlist are both ready.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
    	autoPlayPending = false;
    	
        // When the manager holds no playlist, an expandable one is loaded from its saved file.
        // Otherwise it is built straight from the resource arrays without any service round trip.
        if (!Audio628254_PlaylistManager.isLoadingOrExpanding(this))
        {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628254_track_types, R.array.Audio628254_track_files);
			if (this.playlistExpandable)
			{
				// Expandable playlists keep the refresh action in the options menu.
				needRefreshAction = true;
				
		    	// Find the playlist or expand it from resources
		    	boolean stale = showingTrackInfo || savedShowingTrackInfo;
		    	// 24L * 60 * 60 * 1000 = 86,400,000 ms, one day. A zero limit is passed when track
		    	// info was showing or pending before the activity was recreated.
		    	long maxAgeMilliseconds = stale ? 0 : 24L * 60 * 60 * 1000;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio628254/playlist_23";
				
    			// The modes come from getShuffleMode and getRepeatMode, so saved preferences apply
    			// before the first track is played.
    			Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio628254_track_files, R.array.Audio628254_track_titles, R.array.Audio628254_track_descriptions, R.array.Audio628254_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
	    		resourceExpander.shuffleMode = getShuffleMode();
	    		resourceExpander.repeatMode = getRepeatMode();
	    		resourceExpander.ownerClassName = this.getClass().getName();

	    		playlist = resourceExpander.build();
				
		    	refreshPlaylistView();
			}
        }
        else
        {
        	if (savedInstanceState == null)
        	{
            	// Make sure we have the static resources
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628254_track_types, R.array.Audio628254_track_files);
    			// This is done only on a fresh start. After recreation these flags come from the
    			// saved state instead.
    			needRefreshAction = this.playlistExpandable;
        	}
        	
        	// An expansion still running from before recreation keeps the refresh animation going.
        	if (Audio628254_PlaylistManager.isExpanding(this))
    		{
            	startRefreshAnimation();
    		}
        }
        
        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Try to load an ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same layout.
        AdLoader.load(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
        
        // -1 means "take the tint from the toolbar theme". As an ARGB int, -1 is also opaque
        // white, so white cannot be passed here as an explicit accent.
        applyThemeColors(-1);
   }
    
    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
		return "Audio".toLowerCase() + "_event";
    }
    
	/**
	 * Callers check for a -1 position or duration first and show "0:00" instead of formatting it.
	 */
	private static String formatTime(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}
	
    /**
     * Looks up and caches time_current on first use; without that view the call does nothing.
     */
    private void setCurrentTimeText(String time)
    {
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(time);
    	}
    }

    private void setTotalTimeText(String time)
    {
    	if (totalTimeView == null)
    	{
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	
    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(time);
    	}
    }
    
    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons see the latest title.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;
    	
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	
    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(title);
    	}
    }
    
    /**
     * Looks the seek bar up again if onStop dropped it, then shows position 0 and "0:00".
     */
    private void resetSeekBar()
    {
    	if (seekBar == null)
    	{
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null)
    	{
    		seekBar.setProgress(0);
    	}
    	
    	setCurrentTimeText("0:00");
    }
    
    private void stopBlink()
    {
    	// Stopping leaves the time visible, so it is not stuck hidden mid-blink.
    	if (blinkTask != null && currentTimeView != null)
    	{
    		blinkTask.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Rebuilds the control bar from the service. If this playlist is not the one the service
     * holds, everything goes to an idle look; otherwise max, position, total time and title come
     * from the service and the progress ticker restarts while playing.
     */
    private void refreshPlaybackUi()
    {
    	// The seek bar is looked up fresh each time, since onStop drops the cached one.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
        {
            if (audioService == null || !isPlaylistActive())
            {
            	seekBar.setEnabled(false);
            	seekBar.setProgress(0);
            	
            	updatePlayPauseButtons(false);
            	setCurrentTimeText("0:00");
            	setTotalTimeText("0:00");
            	setTrackTitle(getString(R.string.no_track));
            	stopBlink();

            	// The rows are redrawn too, so none still shows a play state for this playlist.
            	RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
                	adapter.notifyDataSetChanged();
				}

				return;
            }

            seekBar.setEnabled(true);
            
            // With a track loaded, the bar's max is the duration, in the same unit as the
            // positions, which formatTime treats as milliseconds.
            if (audioService.hasTrack())
            {
                // Customize the seekbar to the current track
                seekBar.setMax(audioService.getDuration());
                
                // Update the track title in the event audio or shoutcast metadata loaded after the STATE_CHANGED event 
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                String text;
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    text = formatTime(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                
                setCurrentTimeText(text);
                
                // A duration of -1 shows as "0:00".
                int totalMilliseconds = audioService.getDuration();
                text = (totalMilliseconds != -1 ? formatTime(totalMilliseconds) : "0:00");
                setTotalTimeText(text);
                
                if (audioService.isPlaying())
                {
                    // The one-second progress ticks start again here whenever the UI is refreshed
                    // during playback.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            
            // A new listener is set on every refresh. Only user drags seek, and only while this
            // playlist is active, but the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
					// Nothing to do
				}
				
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
					// Nothing to do
				}
				
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						// Seek out the new point
						if (audioService != null)
						{
							if (isPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(formatTime(progress));
	                    }
					}
				}
			});
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
    	// The pause button shows only while this activity's playlist is the one playing.
    	isPlaying = isPlaying && isPlaylistActive();
    	
    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
    		// Exactly one of play and pause is visible at a time.
    		if (isPlaying)
    		{
    			playButton.setVisibility(View.GONE);
    		}
    		else
    		{
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
    		if (isPlaying)
    		{
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }
    
    // Ask the playlist manager to load the saved playlist
    private void loadPlaylist(long maxTimeSinceLastSave)
    {
		// Asks the manager to load the saved Audio628254_playlist.json under the given age limit;
		// PLAYLIST_LOADED swaps it in and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
		Intent playerIntent = new Intent("com.GalreNia.Audio628254.PlaylistManager.action.LOAD", null, this, Audio628254_PlaylistManager.class);
		playerIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628254_playlist.json");
		playerIntent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeSinceLastSave);

		startService(playerIntent);
    }
    
    private void savePlaylistToManager()
    {
		// Hands the current object to the manager through its static setter before the SAVE
		// intent, so the manager holds it when the intent arrives.
		Intent intent = new Intent("com.GalreNia.Audio628254.PlaylistManager.action.SAVE", null, this, Audio628254_PlaylistManager.class);
		intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", "Audio628254_playlist.json");
		
		// Save the full playlist
		Audio628254_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    // Hand a newly loaded playlist to the service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist)
    {
    	// Callers assign the new object to playlist before calling, so the isEqualTo check below
    	// compares the service's playlist with the new one itself; when they are equal, only the
    	// state copy runs.
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null)
    		{
    			Playlist.checkState();
    			// When the service is playing some other playlist that does not match the new one,
    			// the service is left untouched. Otherwise the new playlist's cursor is moved onto
    			// the track the service is actually on.
    			if (!servicePlaylist.isEqualTo(playlist))
    			{
    				if (!servicePlaylist.matches(newPlaylist))
    				{
    					return;
    				}
    				
    				int index = servicePlaylist.getCurrentIndex();
    				// The service's own index is trusted only if the new playlist holds the item
    				// being played there. If it is -1 or points elsewhere, the item is looked up in
    				// the new playlist, first by item and then by uri. For example, if the service
    				// says index 3 but its current item is now sixth in the new list, the cursor
    				// becomes 5.
    				if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
    				{
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null)
    					{
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1)
    						{
    							index = newPlaylist.indexOfUri(currentItem.uri);
    						}
    					}
    					else
    					{
    						index = -1;
    					}
    				}
    				
    				// An item missing from the new playlist leaves the index at -1, so the new
    				// playlist keeps its own current index.
    				if (newPlaylist.isValidIndex(index))
    				{
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			
    			// The playback state is copied from the service so list rows show the real play,
    			// pause or stop state of the new object.
    			newPlaylist.playerState = audioService.getState();
    		}
    		
    		// Except for the early return above, the service always ends up holding the new
    		// playlist, including when it had none.
    		audioService.setPlaylist(newPlaylist);
    		audioService.startPosition = 0;
    	}
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int accentRgb)
    {
    	// A swatch of -1 means none is available, and the control bar keeps its background.
    	if (swatchRgb != -1)
    	{
			swatchColor = swatchRgb;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(swatchColor);
			}
    	}

		// The tints are applied even when no swatch color came with the callback.
		applyThemeColors(accentRgb);
    }
    
	/**
	 * Sets both tints and recolors every control. With -1 the tint becomes the contrast color of
	 * the toolbar theme's color, and stays as it was when no toolbar theme is set; any other value
	 * is used as the tint directly.
	 */
	private void applyThemeColors(int accentRgb)
	{
    	if (accentRgb == -1)
    	{
        	// Use theme for tint color
    		int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    		if (resourceId != 0)
    		{
    			accentRgb = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resourceId));
    			tintColor = accentRgb;
    		}
    	}
    	else
    	{
    		tintColor = accentRgb;
    	}

    	accentTintColor = tintColor;
		// The accent tint defaults to the main tint, and becomes the theme's secondary color when
		// a toolbar theme is set.
		int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resourceId != 0)
		{
			accentTintColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, resourceId), tintColor);
		}
		
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
				
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
				
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
		}
				
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}
    
	/**
	 * Binds both services and registers the three local receivers, each only if not done yet, then
	 * refreshes the controls; onStop undoes each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
    
		playerType = PodcastPreferences.getPlayerType(this);
		
        // Bind to the playback service
        if (!serviceConnected && !bindRequested)
        {
        	// serviceConnected turns true only in the callback, so this flag stops a second bind
        	// while the first is still pending.
        	bindRequested = true;

			// bindService does not deliver this START action as a start command; it only creates
			// the service through BIND_AUTO_CREATE and binds to it.
			Intent intent = new Intent("com.GalreNia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.GalreNia.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // Storing bindService's result means a failed bind leaves cacheBound false, and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

    	if (audioServiceReceiver == null)
    	{
	        // Registered with LocalBroadcastManager, so only broadcasts sent through the same
	        // manager inside this process arrive.
	        IntentFilter audioIntentFilter = new IntentFilter("com.GalreNia.broadcast.STATE_CHANGED");
	        audioIntentFilter.addAction("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.GalreNia.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.GalreNia.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.GalreNia.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
	        	broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
	        }
    	}
    	
    	if (ringtoneReceiver == null)
    	{
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.GalreNia.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.GalreNia.SetRingtoneService.ERROR");
        	ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null)
			{
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null)
		{
    		IntentFilter playlistIntentFilter = new IntentFilter("com.GalreNia.Audio628254.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		playlistIntentFilter.addAction("com.GalreNia.Audio628254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		playlistIntentFilter.addAction("com.GalreNia.Audio628254.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		playlistIntentFilter.addAction("com.GalreNia.Audio628254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		playlistIntentFilter.addAction("com.GalreNia.Audio628254.PlaylistManager.broadcast.ERROR");
    		playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null)
			{
    			broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
		
		// Uses whatever service reference remains from an earlier bind; onServiceConnected
		// refreshes again when binding completes.
		this.refreshPlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Only an expandable playlist is written back, and only if the manager reports it unsaved.
		if (playlistExpandable && !Audio628254_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToManager();
		}
		
		if (syncTask != null)
		{
			// The sync task checks isCancelled between items, so cancelling here stops its loop
			// early.
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbinding resets bindRequested so the next onStart binds again.
		if (serviceConnected || bindRequested)
		{
			// unbindService runs even when only a bind was requested and no connection has arrived
			// yet.
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		
		// These views are looked up again on the next use after the activity comes back.
		trackTitleView = null;
		seekBar = null;
		// The refresh animation is collapsed; onCreate restarts it after recreation if the manager
		// is still expanding.
		stopRefreshAnimation();
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
        // Dialog 2 is refilled from the trackInfo fields on every show. Artist, album, year,
        // shoutcast and description each show heading, divider and text only when their text is
        // non-empty, and hide all three otherwise.
        if (id == 2)
        {
        	// Preparing needs the view inflated in onCreateDialog, and does nothing once the
        	// dialog has been dismissed.
        	if (!showingTrackInfo || trackInfoView == null)
        	{
        		return;
        	}
        	
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        	if (textView != null)
        	{
        		// A missing title falls back to track_has_no_title, so the title line is never
        		// hidden.
        		String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
    			textView.setText(title);
        	}
        	
        	// Make the artist section visible when needed
        	View sectionView = trackInfoView.findViewById(R.id.artist_heading);
        	View lineView = trackInfoView.findViewById(R.id.artist_line);
        	TextView sectionTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (sectionTextView != null)
        		{
        			sectionTextView.setText(trackInfoArtist);
        			sectionTextView.setVisibility(View.VISIBLE);
        		}
        	}
        	else
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (sectionTextView != null)
        			sectionTextView.setVisibility(View.GONE);
        	}
        	
        	// Make the album section visible when needed
        	sectionView = trackInfoView.findViewById(R.id.album_heading);
        	lineView = trackInfoView.findViewById(R.id.album_line);
        	sectionTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (sectionTextView != null)
        		{
        			sectionTextView.setText(trackInfoAlbum);
        			sectionTextView.setVisibility(View.VISIBLE);
        		}
        	}
        	else
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (sectionTextView != null)
        			sectionTextView.setVisibility(View.GONE);
        	}
        	
        	// Make the year section visible when needed
        	sectionView = trackInfoView.findViewById(R.id.year_heading);
        	lineView = trackInfoView.findViewById(R.id.year_line);
        	sectionTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        	if (trackInfoYear != null && trackInfoYear.length() > 0)
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (sectionTextView != null)
        		{
        			sectionTextView.setText(trackInfoYear);
        			sectionTextView.setVisibility(View.VISIBLE);
        		}
        	}
        	else
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (sectionTextView != null)
        			sectionTextView.setVisibility(View.GONE);
        	}
        	
        	// Make the shoutcast section visible when needed
        	sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
        	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        	sectionTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (sectionTextView != null)
        		{
        			sectionTextView.setText(trackInfoShoutcast);
        			sectionTextView.setVisibility(View.VISIBLE);
        		}
        	}
        	else
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (sectionTextView != null)
        			sectionTextView.setVisibility(View.GONE);
        	}
        	
        	// Make the description section visible when needed
        	sectionView = trackInfoView.findViewById(R.id.description_heading);
        	lineView = trackInfoView.findViewById(R.id.description_line);
        	sectionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (sectionTextView != null)
        		{
        			sectionTextView.setText(trackInfoDescription);
        			sectionTextView.setVisibility(View.VISIBLE);

        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        			if (scrollView != null)
        			{
        				// The scroll is posted so it runs after layout, which restores the saved
        				// offset of the description.
        				scrollView.post(new Runnable()
        				{
        		            @Override
        		            public final void run()
        		            {
        		            	scrollView.scrollTo(0, trackInfoScrollY);
        		            }
        				});
        			}
        		}
        	}
        	else
        	{
        		if (sectionView != null)
        			sectionView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (sectionTextView != null)
        			sectionTextView.setVisibility(View.GONE);
        	}
        }
        else if (id == 3)
        {
        	// With no pending item, the progress dialog is removed on the next handler turn
        	// instead of loading anything.
        	final AudioItem item = pendingItem;
            if (item != null)
            {
            	// Three lookup routes: live streams fetch station metadata by URI, assets read
            	// file metadata through a descriptor, and any other item is read from its URI.
            	// Each stores its task in trackInfoTask so dialog 3's cancel can stop it.
            	if (item.type.isLiveStream())
            	{
    				// Live stream: load the station's metadata
    				if (isNewHtml(item.uri))
    				{
        		        // pendingItem stays set while the task runs, so a recreation before the
        		        // result saves it and restarts the lookup.
        		        pendingItem = item;
        		        
        		        // The listener captures this activity and the item, so its result is
        		        // applied to the row that started the lookup.
        		        final HtmlTrackInfoTask.TrackLoadListener callback = new Audio628254TrackLoadListener(this, item);
        		        
        	        	HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
            		    trackInfoTask = task;
            		    task.execute(new String[] { item.uri });
            		}
            		else
            		{
            			// Show the track info without metadata
            			provideTrackInfo(item, LoadResult.empty());
            		}
            	}
            	else
            	{
        	        pendingItem = item;
        	        
            		final TrackInfoCallback callback = new Audio628254TrackInfoCallback(this, item);
        	        
            		if (item.isAsset())
            		{
						// If local, get the file metadata
			            AssetMetadataTask task = new AssetMetadataTask(callback);
		        	    trackInfoTask = task;
        			    try
        			    {
        			    	String filename = item.uri;
			        		// Asset paths are prefixed with the playlist folder when it is
			        		// non-empty. For example, folder "a" and uri "b.mp3" give "a/b.mp3".
			        		String dir = playlist != null ? playlist.folder : null;
			        		
	                		if (dir != null && !"".equals(dir))
	                		{
	                			filename = dir + "/" + filename;
	                		}

	                		// openFd throws for a missing asset and also for one stored
	                		// compressed, and both cases land in the catch below.
	                		AssetFileDescriptor afd = getAssets().openFd(filename);
        			    	task.execute(new AssetFileDescriptor[] { afd });
        			    }
				        catch (IOException e)
				        {
				        	// When the asset cannot be opened, the task is never run, and the info
				        	// is shown without file metadata.
				        	e.printStackTrace();

				        	trackInfoTask = null;
				        	pendingItem = null;
				    		if (handler != null)
				    		{
				    			// Posted rather than run inline, so dialog 3's preparation
				    			// finishes before it is removed and dialog 2 is shown.
				    			handler.post(new Audio628254BlankTrackInfoRunnable(this, item));
				    		}
				        }
            		}
            		else
            		{
            			// Otherwise read from the stream itself
            			StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
            			trackInfoTask = task;
	                    task.execute(new String[] { item.uri });
            		}
            	}
            }
            else
            {
    			if (handler != null)
    			{
    				handler.post(new Audio628254TrackInfoErrorRunnable(this));
    			}
    		}
        }
    }
    
	/**
	 * Set here and cleared again on every onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{		
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    /**
     * Builds share text for one item: the title with artist, album and year in parentheses, then
     * the uri for a remote item. An item without a title contributes only its uri, and a null item
     * an empty description.
     */
    private String describeItem(AudioItem item)
    {
    	String description = "";
    	if (item != null)
    	{
    		String title = item.title;
    		
    		if (title != null && title.length() > 0)
    		{    			
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;

    			boolean hasInfo = hasArtist || hasAlbum || hasYear;
    			if (hasInfo)
    			{
    				// Extra fields go in parentheses after the title. With artist A and year Y
    				// this gives "T (A, Y)", and with album B alone "T (B)". hasInfo guarantees at
    				// least one field.
    				title += " (";
	    			if (hasArtist)
	    			{
	    				title += artist;
	    			
		    			if (hasAlbum)
		    			{
		    				title += ", " + album;
		    			}
	    				if (hasYear)
	    				{
	    					title += ", " + year;
	    				}
	    				
	    			}
	    			else if (!hasAlbum)
	    			{
	    				// With neither artist nor album, only the year can go inside the
	    				// parentheses, for example "T (Y)".
	    				if (hasYear)
	    				{
	    					title += year;
	    				}
	    			}
	    			else
	    			{
	    				title += album;
	    				if (hasYear)
	    				{
	    					title += ", " + year;
	    				}
	    			}
	    			
					title += ")";
    			}
    			
    			// A shareable uri is appended after a space, for example "T (A) uri".
    			if (item.isRemote())
    			{
    				if (title.length() > 0)
    				{
    					title += " ";
    				}
    				
    				title += item.uri;
    			}
    			
    			description = title;
    		}
    		else
    		{
    			// With no title the uri alone is used. With neither, the description is empty.
    			String url = item.uri;
	    		if (url != null && url.length() > 0)
	    		{
	    			description = item.uri;
	    		}
    		}
    	}
    	
    	// The result is always wrapped in the listening_to text.
    	return getString(R.string.listening_to, description);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Receives the five playback broadcasts registered in onStart and maps them onto the control
     * bar, the track title and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
    		
    		// Broadcasts are ignored unless this activity's playlist is the one the service is
    		// playing, so playback started from elsewhere does not drive this UI.
    		if (!isPlaylistActive())
    		{
    			return;
    		}
    		
    		if ("com.GalreNia.broadcast.STATE_CHANGED".equals(action))
    		{
    			String stateName = intent.getStringExtra("com.GalreNia.extra.STATE");
    			intent.getIntExtra("com.GalreNia.extra.PLAYER_TYPE", 0);
    			// The STATE extra must hold a PlaybackState name. A missing or unknown name makes
    			// valueOf throw.
    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
    					
				switch (state)
				{
				case Stopped:
			    	resetSeekBar();
	            	updatePlayPauseButtons(false);
	            	stopBlink();
			    	
			    	// The track title is cleared on stop unless it already shows the no-track
			    	// text.
			    	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			    	{
			    		// For now, don't show things like "Stopped"
			    		setTrackTitle("");
			    	}
					break;
				// Paused leaves the position as shown and starts blinking the time.
				case Paused:
				    updatePlayPauseButtons(false);
				    if (blinkTask != null)
				    {
				    	blinkTask.start();
				    }
				    break;
					
				// Playing runs a full refresh, which also reposts the progress ticker.
				case Playing:
					refreshPlaybackUi();
				    updatePlayPauseButtons(true);
			    	stopBlink();
					break;
				// Preparing already shows pause and zeroes the position before the track starts.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
				    updatePlayPauseButtons(true);
			    	stopBlink();
			    	if (seekBar != null)
			    	{
			    		seekBar.setProgress(0);
			    	}
			    	setCurrentTimeText("0:00");
					break;
				default:
					// Nothing to do for other states that aren't of interest.
					break;
				}
				
				// Every state change redraws the rows, since they show the playlist's play state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
    			if (adapter != null)
    			{
                	adapter.notifyDataSetChanged();
    			}
        	}
    		else if ("com.GalreNia.broadcast.POSITION_CHANGED".equals(action))
    		{
    			// Display the current track time
    		    if (seekBar != null)
    		    {
    			    // A missing position extra is treated as 0 ms.
    			    int currentMilliseconds = intent.getIntExtra("com.GalreNia.extra.SEEK_POSITION", 0);

    			    seekBar.setProgress(currentMilliseconds);
	                setCurrentTimeText(formatTime(currentMilliseconds));
    		    }
        	}
    		else if ("com.GalreNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    		{
    			String text = intent.getStringExtra("com.GalreNia.extra.NOW_PLAYING_TEXT");
    			if (text == null || text.length() == 0)
    			{
    				text = getString(R.string.no_track);
    			}
    			else
    			{
    				// When a stop has already happened, incoming status text is blanked instead of
    				// shown.
    				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
			    	{
			    		if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			    		{
				    		// Reset non-informational status text to the empty string
			    			text = "";
			    		}
			    	}
    			}
    			
	    		setTrackTitle(text);
    		}
    		else if ("com.GalreNia.broadcast.TRACK_CHANGED".equals(action))
    		{
    		}
    		else if ("com.GalreNia.broadcast.ERROR".equals(action))
    		{
        		// A missing message leaves the current title in place.
        		String errorMessage = intent.getStringExtra("com.GalreNia.extra.ERROR_MESSAGE");
        		if (errorMessage != null)
        		{
        			setTrackTitle(errorMessage);
        		}
    		}
    	}
    }
    
    /**
     * Reacts to the playlist manager: LOADED and EXPANDED swap in the manager's current playlist,
     * NOT_LOADED falls back to expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
        {
    		String action = intent.getAction();

    		// In both swap branches, samePlaylist is computed against the old object before the
    		// swap and is also true when the service has no playlist; the modes are read before
    		// the swap, so the new object inherits the effective modes instead of whatever it was
    		// saved with.
    		if ("com.GalreNia.Audio628254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Update the playlist view
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				// Get the repeat and shuffle modes from the currently playing activity
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
    			Playlist newPlaylist = Audio628254_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null)
    			{
    				playlist = newPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				
    				updateServicePlaylist(playlist);
    				refreshPlaylistView();
    				updateShuffleIndicator(getShuffleMode());
    				updateRepeatIndicator(getRepeatMode());
    		    	// A loaded playlist is written back at once; the expanded branch below skips
    		    	// this because the EXPAND request from expandPlaylist already asks for a save
    		    	// after expanding.
    		    	savePlaylistToManager();
					
					// The service gets the new object only if it was on the old one, so playback
					// of an unrelated playlist is not switched.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
					
					// Same blink restart as on connection, for a paused track of the new object.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
						{
							blinkTask.start();
						}
					}
    			}
			}
			else if ("com.GalreNia.Audio628254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Fall back and expand the original playlist.
				expandPlaylist();
			}
			else if ("com.GalreNia.Audio628254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{				
				// Update the playlist view
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				// Get the repeat and shuffle modes from the currently playing activity
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

    			Playlist newPlaylist = Audio628254_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null)
    			{
    				playlist = newPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;

    				updateServicePlaylist(playlist);
    				refreshPlaylistView();
    				updateShuffleIndicator(getShuffleMode());
    				updateRepeatIndicator(getRepeatMode());

    				if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
    			}
		    	// The refresh animation stops even if the manager returned no playlist.
		    	stopRefreshAnimation();
			}
			else if ("com.GalreNia.Audio628254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Unused
			}
			else if ("com.GalreNia.Audio628254.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            // The field is cleared before cancelling, so anything that runs during cancellation
            // sees no task.
            TrackInfoTask temp = trackInfoTask;
            trackInfoTask = null;
            
            temp.cancel(true);
        }
        pendingItem = null;
		
        // The only place the service reference is cleared.
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
	        AdLoader.resume();
			PlaylistStatus status = Audio628254_PlaylistManager.getStatus(this);
			// An EXPANDED status triggers a fresh expansion. SAVED reloads the saved file with the
			// one-day (86,400,000 ms) limit.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long oneDay = 24L * 60 * 60 * 1000;
				loadPlaylist(oneDay);
			}
        }
    }
    
    /**
     * All saved fields are read back in onCreate; this override only calls the superclass.
     */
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
    
    /**
     * The scroll row is saved on every pause, so restoreListPosition has it after recreation or a
     * later refresh.
     */
    @Override
    public void onPause()
    {
    	super.onPause();
    	saveListPosition();
    	retainedInstance = false;
    }
	
	private void startRefreshAnimation()
	{
		// The flag stays set when the menu item does not exist yet. onCreateOptionsMenu then
		// starts the animation once the item is there.
		progressWhenReady = true;
		if (refreshMenuItem != null)
		{
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		progressWhenReady = false;
		}
	}
	
	/**
	 * The pending flag is cleared whether or not the item exists, so a later menu build does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressWhenReady = false;
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Save the track info task and showing status
        if (pendingItem != null)
        {
        	// The pending item survives recreation, so the lookup resumes and onCreate treats
        	// track info as showing.
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        // Saved under LastBad7Html, the key onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last stored value is not re-saved.
        if (showingTrackInfo && trackInfoView != null)
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
        
    	// The track-info strings are saved even when the dialog is closed, and onCreate restores
    	// them unconditionally.
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// 50 is the code requestWriteSettingsAndRetry uses for the settings screen. resultCode is
    	// not consulted; access is checked again with canWriteSettings instead.
    	if (requestCode == 50)
    	{
    		if (canWriteSettings())
    		{
    			// The retry happens only if both pending values survived. Declining or cancelling
    			// the explanation dialog resets them to -1.
    			if (pendingRequestCode != -1 && pendingTrackIndex != -1)
    			{
    				requestStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
    			}
    		}
    		else
    		{
    			// Without write-settings access the pending request is dropped rather than
    			// retried.
    			pendingRequestCode = -1;
    			pendingTrackIndex = -1;
    		}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
    	case 1:
    		// An empty grantResults array, which comes with an interrupted request, is treated as
    		// a denial.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    		{
    			// pendingTrackIndex still holds the row stored by requestStorageAndSetAs.
    			setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
    		}
    		break;
    	case 2:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    		{
    			setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    		}
    		break;
    	case 3:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    		{
    			setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
    		}
    		break;
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
    	
    	// The pending request is cleared after every result, including a denial, so a stale track
    	// index is not reused later.
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// With sharing enabled the share action is pinned to the toolbar with its icon; otherwise
    	// it is removed.
    	if (shareOptionEnabled)
    	{    		
    		MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
            	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	
				if (menuItem != null)
				{
	            	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	int iconId = R.drawable.ic_share_black_24dp;
		    		menuItem.setIcon(iconId);
				}
            }
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}

        if (needRefreshAction)
        {
        	// Set up the refresh animation
        	refreshMenuItem = menu.findItem(R.id.refresh);
    		// This picks up an animation that was requested before the menu was built, or saved
    		// across recreation.
    		if (progressWhenReady)
    		{
    			startRefreshAnimation();
    		}
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
    
    /**
     * Checks the submenu entries that match the effective modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int resourceId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = subMenu.findItem(resourceId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
            	RepeatMode repeatMode = getRepeatMode();
            	// Preset to the off entry, so a mode outside the three cases checks off.
            	int resourceId = R.id.repeat_mode_off;
            	switch (repeatMode)
            	{
            	case OFF:
            		resourceId = R.id.repeat_mode_off;
            		break;
            	case ONE_TRACK:
            		resourceId = R.id.repeat_mode_single;
            		break;
            	case ALL_TRACKS:
            		resourceId = R.id.repeat_mode_all;
            		break;
            	}

            	MenuItem modeItem = subMenu.findItem(resourceId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
    	
		return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = true;
		switch (item.getItemId())
		{
	    	case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // The shuffle choices also fall through to the superclass handler.
                handled = false;
	    		break;
	    	case R.id.shuffle_mode_on:
	    		setShuffleMode(ShuffleMode.SHUFFLE, null);
	    		handled = false;
	    		break;
	    	case R.id.repeat_mode_off:
	    		// Repeat choices apply only with a playlist; without one they go to the
	    		// superclass.
	    		if (playlist != null)
	    		{
	    			setRepeatMode(RepeatMode.OFF, null);
	    		}
	    		else
	    		{
	    			handled = false;
	    		}
	    		break;
	    	case R.id.repeat_mode_single:
	    		if (playlist != null)
	    		{
	    			setRepeatMode(RepeatMode.ONE_TRACK, null);
	    		}
	    		else
	    		{
	    			handled = false;	
	    		}
	    		break;
	    	case R.id.repeat_mode_all:
	    		if (playlist != null)
	    		{
	    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    		}
	    		else
	    		{
	    			handled = false;
	    		}
	    		break;
			case R.id.share:
			{
			   	String shareText = "";
				
				// Share prefers the service's now-playing text plus the uri of its current remote
				// item: now-playing "S" and uri U give the listening_to text for "S", a space,
				// then U. Without a track it describes the playlist's current item, and as a last
				// resort it names the app.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The no-track placeholder is never shared as now-playing text.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
					   	if (shareText.length() > 0)
					   	{
					   		shareText += " ";
					   	}
					   	
					   	shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeItem(currentItem);
				}
		    
			   	if (shareText.length() == 0)
			   	{
			   		shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
			   	}
		    	   	
		    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    	sendIntent.setType("text/plain");
		    	sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		    	startActivity(sendIntent);
			}
	    	break;
			case R.id.refresh:
			{
				// The scroll row is saved before rebuilding, so restoreListPosition returns to it
				// after PLAYLIST_EXPANDED.
				saveListPosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
	    	case R.id.stop:
	    		if (audioService != null)
	    		{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	    		}
	    		break;
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			default:
			// Unknown ids go to the superclass.
			handled = false;
			break;
		}
		
		if (handled)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
	
    /**
     * Creates dialog 2 (track info) and dialog 3 (progress). The activity keeps each created
     * dialog until removeDialog, and onPrepareDialog refreshes it before every show.
     */
    @Override
	protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
				LayoutInflater inflator = LayoutInflater.from(this);
            	// trackInfoView is replaced whenever dialog 2 is created, and onPrepareDialog and
            	// onSaveInstanceState look its sections up in it.
            	trackInfoView = inflator.inflate(R.layout.audio_track_info, null);

            	dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                    	// Closing the dialog, by button or by cancel, clears the flag so the
                    	// dialog is not treated as open after recreation.
                    	showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
                })
                .create();
            	break;
            }

            case 3:
        		// Indeterminate, and cancelling it is the user's way to stop a running lookup.
        		final ProgressDialog progress = new ProgressDialog(this);
            	dialog = progress;
            	
            	progress.setMessage(getString(R.string.getting_track_info));
            	progress.setIndeterminate(true);
            	progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        		{
        	        @Override
        	        public final void onCancel(DialogInterface dialogInterface)
        	        {
        	        	// Cancelling stops the lookup and drops the pending item, so it is not
        	        	// restored after recreation.
        	        	if (trackInfoTask != null)
        	        	{
        	        		trackInfoTask.cancel(true);
        	        		trackInfoTask = null;
        	                pendingItem = null;
        	                
        			    	removeDialog(3);
        	        	}
        	        }
        		});
            	break;
            	
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    /**
     * Registered in onStart for the ringtone service's two results; both are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
        {
    		if ("com.GalreNia.SetRingtoneService.RINGTONE_SET".equals(intent.getAction()))
    		{
    			// Nothing to do
    		}
    		else if ("com.GalreNia.SetRingtoneService.ERROR".equals(intent.getAction()))
    		{
    			// Nothing to do
    		}
		}
    }
    
    /**
     * Walks the playlist off the main thread and brings the cache service's record for each track
     * in line with the disk and the player; onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> 
	{
    	/**
    	 * This must be set before execute, because doInBackground dereferences it immediately.
    	 */
    	Audio628254 activity;
    	
		@Override
		protected final void onCancelled()
		{
		}
		
	    @Override
		protected final Object doInBackground(Object[] nothing)
	    {
	    	Playlist currentPlaylist = activity.playlist;
	    	AudioCacheService cacheService = activity.audioCacheService;
	    	AudioService audioService = activity.audioService;
	    	boolean changed = false;

	    	if (currentPlaylist != null && cacheService != null)
	    	{
	    		// canDownload gates the temporary flag on cached files, while canStream gates
	    		// starting queued downloads.
	    		boolean canDownload = NetworkPolicy.isCacheAllowed();
	    		boolean canStream = NetworkPolicy.isDownloadAllowed();
	    		
	    		if (audioService != null)
	    		{
	    		    boolean playlistActive = activity.playlist.matches(audioService.getPlaylist());
                    // When the playlist is not active, an empty item stands in, so no row matches
                    // as current.
                    AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    
	    			for (int i = 0; i < count && !isCancelled(); i++)
	    			{
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item != null)
	    				{
			                String itemFileName = item.uri;
			                boolean isCurrentItem = AudioItem.areSame(item, currentItem);
			                // Only rows the cache service already tracks are reconciled here, but
			                // the current row still gets its play state below.
			                if (cacheService.hasItem(itemFileName))
	    				    {
    					        CacheItem cacheItem = cacheService.getItem(itemFileName);
    					        if (cacheItem.available)
    					        {
                    			    // The temporary flag is dropped when downloading is not
                    			    // allowed or the cached file is gone.
                    			    if (!(canDownload && activity.isCachedFileExists(cacheService, cacheItem.fileName)))
                    			    {
                    			        // Reset the temporary bit on cached items that are gone
                    			        cacheService.setAvailable(itemFileName, false);
                    			        changed = true;
    					            }
                    			}
                    			else if (cacheItem.state == CacheState.DOWNLOADED)
                    			{
                    			    // A downloaded item whose file is present is flagged
                    			    // temporary. One whose file is missing goes back to NONE.
                    			    if (canDownload && activity.isCachedFileExists(cacheService, cacheItem.fileName))
                    			    {
                    			        cacheService.setAvailable(itemFileName, true);
                    			    }
                    			    else
                    			    {
                    			        // We can't find it right now, so change the status.
                                        cacheService.setState(itemFileName, CacheState.NONE);
                    			    }
                        			
                        			changed = true;
                    			}
                    			
                                CacheState state = cacheItem.state;
                    			// Queued items start downloading once streaming is allowed, but
                    			// only remote non-live tracks.
                    			if (canStream && state == CacheState.QUEUED)
                    			{
                    			    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri);
                					}
                    			}
	    				    	else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistActive || !isCurrentItem))
	    				    	{
	    				    		// A streaming or playing item is no longer the current one
                                    cacheService.setState(itemFileName, CacheState.STOPPED);
                                    changed = true;
	    				    	}
	    				    }
			                
			                // The current row's state is then overwritten with the live play
			                // state, so it wins over any change made above in the same pass:
			                // playing gives PLAYING or STREAMING, and paused gives PAUSED.
			                if (playlistActive && isCurrentItem)
			                {
			                	CacheState playState;
			                	if (audioService.isPlaying())
			                	{
			                		// Show a different status for streams
			                		if (audioService.isStreaming())
			                		{
			                			playState = CacheState.STREAMING;
			                		}
			                		else
			                		{
			                			playState = CacheState.PLAYING;
			                		}
			                	}
			                	else
			                	{
			                		// A current item that is neither playing nor paused keeps its
			                		// cache state.
			                		if (!audioService.isPaused())
			                		{
			                			continue;
			                		}
			                		playState = CacheState.PAUSED;
			                	}
			                	
			                	cacheService.setState(itemFileName, playState);
			                	changed = true;
			                }
	    				}
	    			}
	    		}
	    		else
	    		{
	    			// Without a playback service, only the temporary and downloaded bookkeeping
	    			// runs, with no play states.
	    			int count = activity.playlist.size();
	    			for (int i = 0; i < count && !isCancelled(); i++)
	    			{
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item != null)
	    				{
			                String itemFileName = item.uri;
	    				    if (cacheService.hasItem(itemFileName))
	    				    {
    					        CacheItem cacheItem = cacheService.getItem(itemFileName);
    					        // A temporary item with its file still present and downloading
    					        // allowed is skipped without counting a change.
    					        if (cacheItem.available)
    					        {
                    			    if (canDownload && activity.isCachedFileExists(cacheService, cacheItem.fileName))
                    			    {
                    			    	continue;
                    			    }
                    			    
                    			    cacheService.setAvailable(itemFileName, false);
                    			}
                    			else
                    			{
                    				if (cacheItem.state != CacheState.DOWNLOADED)
                    				{
                    					continue;
                    				}
                    				
	                    			if (canDownload && activity.isCachedFileExists(cacheService, cacheItem.fileName))
	                    			{                	
                    			        cacheService.setAvailable(itemFileName, true);
	                    			}
	                    			else
	                    			{
                    			        // If we can't find it right now, change the status.
                                        cacheService.setState(itemFileName, CacheState.NONE);
	                    			}
                    			}

				            	changed = true;
	    				    }
	    				}
	    			}
	    		}
	    	}
	    	else if (activity.playlist != null)
	    	{
	    		AudioCacheService service = activity.audioCacheService;
	    	}
	    	
			// The boolean is autoboxed to Boolean, which onPostExecute unboxes.
			return changed;
	    }
	    
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// The list is redrawn only if the task was not cancelled and something changed. This
			// runs on the main thread.
			if (!this.isCancelled() && changed && activity.playlistView != null)
			{
				// Trigger a regular redraw
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter(); 
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
