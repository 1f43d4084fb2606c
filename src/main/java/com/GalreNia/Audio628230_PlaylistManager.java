package com.GalreNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * IntentService that loads, expands and saves playlists in the background.
 *
 */
public class Audio628230_PlaylistManager extends IntentService {
		/**
		 * Volatile because onStartCommand runs on the main thread and cancels these tasks while
		 * onHandleIntent uses them on the worker thread.
		 */
		private volatile Playlist.PlaylistLoader playlistTask;
		private volatile Playlist.PlaylistExpander expandTask;
		private volatile boolean cancelled;
		
		/**
		 * broadcastManager - local broadcasts for status changes
		 */
	    private LocalBroadcastManager broadcastManager;
	    
	    /**
	     * currentPlaylist - the current loaded playlist
	     */
	    private static Playlist currentPlaylist = null;
	    
	    /**
	     * status - current status of the managed playlist
	     */
	    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
	    
	    /**
	     * constructor - constructs the playlist manager service
	     */
	    public Audio628230_PlaylistManager() {
	    	super("Audio628230_PlaylistManager");
	    }

	    /**
	     * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is
	     * accepted.
	     */
	    static Intent createLoadIntent(Context context, String path) {
	        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628230_PlaylistManager.class);
	        intent.putExtra(EXTRA_FILENAME, path);
	        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	        return intent;
	    }
	    
	    /**
	     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read.
	     * The status tells which, except for cancel or failure, which leave it unchanged.
	     */
	    private Playlist loadPlaylist(String path, long maxAgeMillis) {
	    	Playlist playlist = null;
	    	
	    	playlistTask = new Playlist.PlaylistLoader();
	    	if (playlistTask != null) {
	    		try {
	    			// Age is measured from the moment before the load starts, not after it.
	    			long currTimeMillis = System.currentTimeMillis();
	    			
	    			playlistTask.load(this, path);
	    			
	    			if (playlistTask.isCancelled() || playlistTask.hasFailed()) {
	    				
	    			} else {
	    				// make sure playlist is not too old
	    				long age = currTimeMillis - playlistTask.timestamp;
	    				// Example: a max age of 86400000 (one day) and a file modified 25 hours
	    				// ago give an age of 90000000, which is STALE. A modification time in the
	    				// future (negative age) is also STALE.
	    				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	    					setStatus(PlaylistStatus.STALE);
	    				} else {
	    					playlist = playlistTask.getPlaylist(this);
	    					setStatus(PlaylistStatus.FRESH);
	    					// AudioService is told before onHandleIntent sends BROADCAST_LOADED.
	    					AudioService.onPlaylistLoaded(playlist);    					
	    				}
	    			}
	    		} catch (FileNotFoundException e) {
	    			setStatus(PlaylistStatus.NOT_FOUND);
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	}
	    	
	    	return playlist;
		}

		/**
		 * Reads the persisted status, so callers can query it without a running service. Returns
		 * UNKNOWN when no status was ever saved. A stored name that matches no PlaylistStatus
		 * constant makes valueOf throw IllegalArgumentException.
		 */
		static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
	        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	        if (preferences != null && preferences.contains("STATUS")) {
	        	String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        	status = PlaylistStatus.valueOf(name);
	        }
			return status;
		}

		/**
		 * 
		 * Actions, broadcasts and extras used by the PlaylistManager.
		 */
	    private static final String ACTION_PREFIX = "com.GalreNia.Audio628230.PlaylistManager.";
	    public  static String getActionPrefix() { return ACTION_PREFIX; }
	    
	    /** name of the preferences file that keeps the status */
	    private static final String PREFERENCES_NAME = "com.GalreNia.Audio628230.PlaylistManager";
	    
	    /** commands */
	    private static final String ACTION_LOAD    = ACTION_PREFIX+"action.LOAD";
	    private static final String ACTION_EXPAND  = ACTION_PREFIX+"action.EXPAND";
	    private static final String ACTION_SAVE    = ACTION_PREFIX+"action.SAVE";
	    private static final String ACTION_CANCEL  = ACTION_PREFIX+"action.CANCEL";
	    
	    /** broadcast events */
	    public  static final String BROADCAST_LOADED          = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	    public  static final String BROADCAST_NOT_LOADED      = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	    public  static final String BROADCAST_EXPANDED        = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	    public  static final String BROADCAST_SAVED	          = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	    public  static final String BROADCAST_ERROR	          = ACTION_PREFIX+"broadcast.ERROR";
	    
	    
	    
	    /** parameters */
	    private static final String EXTRA_FILENAME              = "com.GalreNia.PlaylistManager.extra.FILENAME";
	    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	    private static final String EXTRA_FILES_RES_ID          = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
	    private static final String EXTRA_TITLES_RES_ID         = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
	    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	    
	    private static final String EXTRA_PLAYLIST_ID           = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
	    private static final String EXTRA_STATUS                = "com.GalreNia.PlaylistManager.extra.STATUS";
	    
	
		/** onCreate() - called when the service is started for the first time */
	    @Override 
		public void onCreate() {
			super.onCreate();
		    
			/** create the LocalBroadcastManager */
	        broadcastManager = LocalBroadcastManager.getInstance(this);
		}
		
		/** onDestroy() - called when the service is stopped */
	    @Override 
	    public void onDestroy() {
	    	// don't cancel while saving
	    	if (status != PlaylistStatus.SAVING) {
	    		// playlistTask is also the save task after savePlaylist, so the SAVING check keeps
	    		// a save from being cancelled here.
	    		if (playlistTask != null && (playlistTask.isPending() || playlistTask.isRunning()))  {
	    			playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
	    	
	    	// The expand task is cancelled whatever the status.
	    	if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
	    		expandTask.cancel();
	    	}
	    	
	    	super.onDestroy();
	    }

	    /** onHandleIntent() - intent handler interface for commands */
	    
		@Override
	    protected void onHandleIntent(Intent intent) {
			String filename;
	        String processedPlaylistId;
	        
	        long   maxAgeMillis;
	        Playlist playlist = null;
	        if (intent != null) {
	        	final String action = intent.getAction();
	        	
	        	if (ACTION_LOAD.equals(action)) {
	        		// set status to loading in case it's the first time to invoke
	        		setStatus(PlaylistStatus.LOADING);

	        		filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// Default is 1000*60*60*24 = 86400000 ms (one day), which fits in an int.
		        	// createLoadIntent always sets 0, so this default applies only to intents
		        	// built elsewhere.
		        	maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
		        	if (filename != null && !"".equals(filename)) {
		        		playlist = loadPlaylist(filename, maxAgeMillis);
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        		broadcastError(filename, null);
		        		return;
		        	}
	        		// Cancellation wins over a loaded playlist. A cancelled load never replaces
	        		// currentPlaylist and reports CANCELLED_LOADING instead.
	        		if (cancelled || (playlistTask != null && playlistTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        			return;
	        			
	        		} else if (playlist != null) {
	        			// notify listeners if playlist successfully loaded
	        			if (playlist != null) {
	        				Intent broadcast = new Intent();
	        		        broadcast.setAction(BROADCAST_LOADED);
	        		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		        // currentPlaylist changes only on a successful, uncancelled load.
	        		        currentPlaylist = playlist;
	        		        broadcast.putExtra(EXTRA_FILENAME, filename);
	        		        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		        broadcastManager.sendBroadcast(broadcast);
	        			}
	        		} else {
	        			Intent broadcast = new Intent();
        		        broadcast.setAction(BROADCAST_NOT_LOADED);
        		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		        // The status name lets listeners tell STALE, NOT_FOUND and ERROR_LOADING
        		        // apart. If the task itself failed, it still reads LOADING.
        		        broadcast.putExtra(EXTRA_STATUS, status.name());
        		        broadcast.putExtra(EXTRA_FILENAME, filename);
        		        broadcastManager.sendBroadcast(broadcast);
        		        
	        		}
	        	} else if (ACTION_EXPAND.equals(action)) {
	        		// set status to expanding in case it's the first time to invoke
	        		setStatus(PlaylistStatus.EXPANDING);

	        		processedPlaylistId = null;
					int filesResId, titlesResId, descResId, typesResId;
					boolean savePlaylist = false;
					
					Playlist processedPlaylist = null;
					
					// This local hides the static field of the same name. The static is replaced
					// explicitly through the class name below.
					Playlist currentPlaylist = Audio628230_PlaylistManager.getCurrentPlaylist();
		        	if (currentPlaylist != null) {
		        		// remember the playlist id for the broadcasts
		        		processedPlaylistId = currentPlaylist.id;
		        		// An id missing from the intent reads as 0, and getStringArray(0) throws
		        		// Resources.NotFoundException. All four ids must be supplied.
		        		filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        		descResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        		typesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        		filename    = intent.getStringExtra(EXTRA_FILENAME);
		        		// Only the empty string is excluded here. A null filename still sets
		        		// savePlaylist, and savePlaylist then reports ERROR_SAVING.
		        		savePlaylist = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			        	// if cancelled, don't create any objects
			        	if (cancelled) {
	        				// broadcast cancelled to notify listeners
	        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        				broadcastError(null, currentPlaylist.id);
	        				return;
			        		
			        	} else if (currentPlaylist != null) {
		        			Resources res = getResources();
		        			if (res != null) {
			        			// The expander gets the id and name. Author, category, description
			        			// and artwork are copied from the current playlist.
			        			expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
			        			if (expandTask != null) {
			        				String[] files  = res.getStringArray(filesResId);
			        				String[] titles = res.getStringArray(titlesResId);
			        				String[] descs  = res.getStringArray(descResId);
			        				String[] types  = res.getStringArray(typesResId);
			        				
			        				expandTask.author      = currentPlaylist.author;
			        				expandTask.category    = currentPlaylist.category;
			        				expandTask.description = currentPlaylist.description;
			        				expandTask.artwork     = currentPlaylist.artwork;
			        				processedPlaylist = expandTask.expand(files, titles, descs, types).build();
			        			}
		        			}
						}
		        		
		        		// if subsequently cancelled then only broadcast the cancelled message
		        		if (expandTask != null && expandTask.isCancelled()) {
		        			// broadcast cancelled to notify listeners
	        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        				broadcastError(null, processedPlaylistId);
	        				return;
		        		} 
		        		
		        		if (processedPlaylist != null) {
		        			// the processed playlist was successfully constructed
		        			setStatus(PlaylistStatus.EXPANDED);
		        			// AudioService receives the expanded playlist. The static is replaced
		        			// with it just below.
		        			AudioService.onPlaylistExpanded(processedPlaylist);
		        			if (processedPlaylist != null) {
		        				Intent broadcast = new Intent();
		        				broadcast.setAction(BROADCAST_EXPANDED);
		        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        				Audio628230_PlaylistManager.currentPlaylist = processedPlaylist;
		        				broadcast.putExtra(EXTRA_PLAYLIST_ID, processedPlaylist.id);
		        				broadcastManager.sendBroadcast(broadcast);
		        			}
		        			// Saving happens after BROADCAST_EXPANDED, so listeners see EXPANDED
		        			// first and then SAVED or ERROR.
		        			if (savePlaylist) {
		        				savePlaylist(processedPlaylist, filename);
		        			}
		        		} else {
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, processedPlaylistId);
		        		}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, null);
		        	}

				} else if (ACTION_SAVE.equals(action)) {
					// set status to saving in case it's the first time to invoke
	        		setStatus(PlaylistStatus.SAVING);

					// Saves whatever playlist is current. A null playlist or filename ends in
					// ERROR_SAVING.
					savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
				}
	        }
		}

		/**
		 * savePlaylist - saves the playlist to disk.  If something goes wrong then
		 * the broadcastError is called otherwise broadcastSaved() is called.
		 * <p/>
		 * @param playlist - playlist to be saved to disk
		 * @param filename - filename of the file to be written
		 */
		private void savePlaylist(Playlist playlist, String filename) {
	        // Needs a playlist and a non-empty filename. Otherwise it falls through to
	        // ERROR_SAVING.
	        if (playlist != null && filename != null && !"".equals(filename)) {
 	        	setStatus(PlaylistStatus.SAVING);
	        	// Reassigning playlistTask makes the SAVING guard in onDestroy apply to this save.
	        	playlistTask = new Playlist.PlaylistLoader(playlist);
	        	if (playlistTask != null) {
	        		try {
						playlistTask.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
		        		// notify listeners that the playlist has been saved
		        		broadcastSaved(filename);
		        		return;
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	        }
	        // Reached when a precondition fails or when save throws IOException.
	        setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);	        	
		}

		/**
		 * setStatus() - set the status of the PlaylistManager and update the preferences
		 * variable to keep track of the state
		 * <p/>
		 * @param status one of the PlaylistStatus values
		 */
		private void setStatus(PlaylistStatus status) {
			// The field is set before persisting, because broadcastError reads status.name() from
			// this field.
			this.status = status;
			saveStatus("STATUS", status);
		}

		/** broadcastSaved() - notify listeners that saving finished */
	    private void broadcastSaved(String filename) {
			Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_SAVED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(broadcast);
		}

	    /**
	     * saveStatus() - save the playlist manager's status to the preferences
	     * @param key    - string identifier of the value to be saved, i.e. "key, value" pair
	     * @param status - status to be saved
	     */
		private void saveStatus(String key, PlaylistStatus status) {
	        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putString(key, status.name());
					// commit writes synchronously, so readStatus sees the new value once setStatus
					// returns.
					editor.commit();
				}
			}
		}

	    /**
	     * broadcastError() - notify listeners that hit an error of some kind
	     * <p/>
	     * @param filename - filename that generated the error, or null if not needed by listener
	     * @param playlistId - playlist id of currentPlaylist
	     */
		private void broadcastError(String filename, String playlistId) {
			Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_ERROR);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        // Carries the status at the time of the error, so callers must call setStatus before
	        // broadcastError.
	        broadcast.putExtra(EXTRA_STATUS, status.name());
	        // include filename and playlistId if not null
	        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
	        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        broadcastManager.sendBroadcast(broadcast);
		}

		/** onStartCommand() - intent handler interface for cancelling a command */
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        if (intent != null) {
	        	final String action = intent.getAction();
	        	
	        	// Cancel is handled here because IntentService queues intents. In onHandleIntent,
	        	// the cancel would wait behind the command it is meant to stop.
	        	if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
	        		
					if (playlistTask != null) {
						playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					
					if (expandTask != null) {
						expandTask.cancel();
					}
					
					stopSelf();
	        	}
	        }
	        // The cancel intent is still queued, and it reaches the empty ACTION_CANCEL branch in
	        // onHandleIntent.
	        return super.onStartCommand(intent, flags, startId);	
	    }

		/**
		 *   static functions that provide the interface to the playlist manager
		 */

	    static Playlist getCurrentPlaylist() { return currentPlaylist; }
	    
	    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	    
	    /**
	     * static interface to the playlist manager status
	     */
		static boolean isExpanding(ContextWrapper contextWrapper) {
			// Reads the persisted status, which keeps the last value set even after the service
			// stops.
			return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		}
		
		static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
			PlaylistStatus status = readStatus(contextWrapper);
			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}
		
		static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
			PlaylistStatus status = readStatus(contextWrapper);
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}
		
}
