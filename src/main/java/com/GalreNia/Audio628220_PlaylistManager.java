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
 * Service that loads, expands and saves playlists.
 *
 */
public class Audio628220_PlaylistManager extends IntentService {
    /**
     * Action prefixes.
     */
    private static final String ACTION_PREFIX = "com.GalreNia.Audio628220.PlaylistManager.";

    /**
     * Name of the {@link android.content.SharedPreferences} file holding the status.
     */
    private static final String PREFS_NAME = "com.GalreNia.Audio628220.PlaylistManager";

    /**
     * The status of the last PlaylistManager action.  Stored in {@link android.content.SharedPreferences}
     * so that it will persist beyond the lifetime of this service.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Actions.
     */
    // Loads a playlist from a file
    static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    // Saves a playlist
    static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    // Cancels loading or expanding
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Expands the current playlist from resource arrays
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Broadcasts.
     */
    // Broadcast posted when a playlist is successfully loaded.
    static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast posted when a playlist is not loaded; the status extra tells why.
    static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast posted when a playlist is successfully saved.
    static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Broadcast posted when a playlist is successfully expanded.
    static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast posted when an error has occurred performing an action.
    static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras.
     */

    // Name of the playlist to load or save
    static final String EXTRA_FILENAME     = "com.GalreNia.PlaylistManager.extra.FILENAME";

    // A saved playlist older than this many millisecs is treated as stale and not loaded.
    // If not present, the default is 1 day; 0 or less accepts a saved playlist of any age.
    static final String EXTRA_MAX_AGE = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource ids of the string arrays used to expand the playlist.
    static final String EXTRA_FILES_RES_ID        = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID       = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID  = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // For playlist expansion
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The unique id assigned to the loaded or saved playlist
    static final String EXTRA_PLAYLIST_ID  = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";

    // The status of the last completed action
    static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";
    
    // The current playlist
    private static Playlist currentPlaylist;
    
    // Keeps a reference to the current loader so it can be canceled when this service is destroyed.
    private volatile Playlist.PlaylistLoader loader;

    // Status of the last action.  Throughout the lifetime of this service, this variable will be accessed
    // from multiple threads, so it must be declared as volatile.  Volatile guarantees that updated are visible across
    // threads, however, compound actions, such as the increment operator ++ is not supported.  
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current expander
    private volatile Playlist.PlaylistExpander expander;

    // Flag to tell expander to discontinue expanding.
    private volatile boolean cancelled;

    // For making local broadcasts, which don't require a permission.
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a PlaylistManager intent for loading a playlist.
     *
     * @param filename - name of the file containing the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Load requests built here pass a max age of 0, so the 1-day default in onHandleIntent
        // applies only to intents built elsewhere.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio628220_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * Retrieves the value of the PlaylistManager action prefix.
     *
     * @return the value of the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the current playlist.
     *
     * @return the current playlist or null if there isn't one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Specifies the current playlist in the manager class
     * @param playlistSpec the specification for the playlist
     */
    static void setCurrentPlaylist(Playlist playlistSpec) {
        // Static, so the playlist outlives any one service instance and is shared with every
        // caller in the process.
        Audio628220_PlaylistManager.currentPlaylist = playlistSpec;
    }

    /**
     * Returns the PlaylistManager status.  This is stored in {@link android.content.SharedPreferences} because 
     * PlaylistManager is a service and does not persist throughout the lifetime of the application.
     * 
     * An instance might be destroyed and recreated while a task is still running.  
     * 
     * @param cw the Activity or Service requesting the status
     * @return the current status, or UNKNOWN if not set or the request failed. 
     */
    static PlaylistStatus readStatus(ContextWrapper cw){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted copy rather than the field, so callers see the last action of any
        // instance, even one already destroyed.
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
        	String statusStr = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
        	// The value was written with name(), so valueOf succeeds only while the enum constant
        	// keeps that name; renaming a PlaylistStatus constant makes an older stored value
        	// throw IllegalArgumentException here.
        	status = PlaylistStatus.valueOf(statusStr);
        } 
    	return status;
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        // Same file and key as readStatus, so a write here is what readStatus returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	
	        if (editor != null) {
	            // Commit writes the value synchronously on this worker thread.
	            editor.putString(prefKey, status.name());
	            editor.commit();
	        }

	    }
    	
    }
    
    /**
     * Returns true if the current status is LOADING or EXPANDING.
     * 
     * @param cw the Activity or Service requesting the status
     * @return true if the current status is LOADING or EXPANDING, otherwise false. 
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw){
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current status is SAVING or EXPANDING
     * 
     * @param cw the Activity or Service requesting the status
     * @return true if the current status is SAVING or EXPANDING, otherwise false. 
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
	}

    /**
     * Returns true if the current status is EXPANDING
     * 
     * @param cw the Activity or Service requesting the status
     * @return true if the current status is EXPANDING, otherwise false. 
     */
    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.EXPANDING);
		
	}
    
	/**
	 * Sets the current status and stores it in the shared preferences.
	 * 
	 * @param status
	 *            the current status.
	 */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the write, so broadcastError, which reads the field, always
        // reports the status just set.
        this.status = status;
    	saveStatus(STATUS_PREF_KEY, status);
	}
    
    public Audio628220_PlaylistManager() {
        // IntentService uses this name for its worker thread; intents are handled one at a time on
        // that thread.
        super("Audio628220_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the broadcast manager for status broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader and expander if loading or expanding is in progress.
     *
     */
    @Override
    public void onDestroy() {
    	// A loader that is saving is left to finish.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whether it is still loading or already expanding.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        	expander.cancel();

    	super.onDestroy();
    }

    /*
     * Handles the load, expand and save actions.  Results are reported through local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	
            	// Set before validation, so readers see LOADING for the whole request, including
            	// the time spent in loadPlaylist.
            	setStatus(PlaylistStatus.LOADING);

            	final String filename               = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 1 day
                final long maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A null or empty filename fails at once; with a null name the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlistSpec = loadPlaylist(filename, maxAgeMillis);

                // Loading or expanding was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // A cancelled load discards any playlist that was read. The cancelled flag is
                    // never cleared on this instance, so every later load it handles also ends
                    // here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlistSpec != null) {
                    if (playlistSpec != null) {
                    	// Playlist loaded successfully
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlistSpec;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistSpec.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                	// The playlist was stale, missing or could not be read
                	Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist left in status, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes a snapshot of the shared playlist; replacing it during expansion does not
            	// affect this request.
            	Playlist playlistSpec = currentPlaylist;
            	String playlistId = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set and a filename that is not empty. A missing filename
                // passes this check and is then rejected by savePlaylist with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (playlistSpec != null) {
	                playlistId = playlistSpec.id;
	                Playlist expandedSpec = null;

	                // A cancel that arrived before expansion began skips the work and returns
	                // at once.
	                if (cancelled) {
	                	// Activity or service was killed, so should not continue
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistSpec.id);
	                    return;
	                } else if (playlistSpec != null) {
		                Resources res = getResources();
		                
		                if (res != null) {
		                	// Kept in a field so onStartCommand and onDestroy can cancel it from
		                	// another thread.
		                	expander = new Playlist.PlaylistExpander(playlistSpec.id, playlistSpec.name);

			            	if (expander != null) {
			                    String[] files = res.getStringArray(filesResId);
			                    String[] titles = res.getStringArray(titlesResId);
			                    String[] description = res.getStringArray(descriptionsResId);
			                    String[] trackTypes = res.getStringArray(trackTypesResId);
			            		// The expanded playlist keeps the description, category, author and
			            		// artwork of the playlist it came from.
			            		expander.description = playlistSpec.description;
			        			expander.category = playlistSpec.category;
			                    expander.author = playlistSpec.author;
			                    expander.artwork = playlistSpec.artwork;
			                    expandedSpec = expander.expand(files, titles, description, trackTypes).build();
			            	} 
		                }
	                }
	                
	                // Checked after build(), so a cancel during expansion discards the result.
	                if (expander != null && expander.isCancelled()) {
	                	// Activity or service was killed, so should not continue
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
	                }

                    if (expandedSpec != null) {
                    	
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before
                        // currentPlaylist is replaced and before the broadcast.
                        AudioService.onPlaylistExpanded(expandedSpec);
                        // Playlist items expanded successfully
                        if (expandedSpec != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist.
                            currentPlaylist = expandedSpec;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedSpec.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs after the expanded broadcast, so the final status is SAVED
                        // or ERROR_SAVING rather than EXPANDED.
                        if (save) {
                        	// Save synchronously in this service
                			savePlaylist(expandedSpec, filename);
                        }
                    
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

	            } else {
                	// With no current playlist there is nothing to expand; the error carries
                	// neither filename nor id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // A null current playlist is rejected in savePlaylist with ERROR_SAVING.
                Playlist playlistSpec = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistSpec, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand()
            }            
        }
    }

    @Override
    public int onStartCommand(final Intent startIntent, int flags, int startId) {
        // A cancel request is handled here, on the main thread, so that it is not queued behind the running work.
        if (startIntent != null && ACTION_CANCEL.equals(startIntent.getAction())) {
            // Volatile, so the worker thread sees the flag at its next check.
            cancelled = true;
            // Stops loading or saving
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            // Stops expanding
            if (expander != null)
            	expander.cancel();
            // Stops the service once the work now running returns.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(startIntent, flags, startId);
    }

    /**
     * Load an existing playlist.
     *
     * @param filename - name of the file containing a playlist
     * @return the loaded playlist, or null if it was stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field so a cancel request or onDestroy can mark it CANCELLED while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load(), so time spent preparing does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If load() leaves the loader cancelled or failed, null is returned and the
                // status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedAt = loader.timestamp;
                    long age = now - loadedAt;

                    // With the 1-day default of 86400000 ms, a playlist saved 2 hours ago has age
                    // 7200000 and loads. A negative age, from a save time later than now, counts
                    // as stale unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Playlist is fresh
                    	playlist = loader.getPlaylist(this);
                    	// FRESH is set after the read succeeds; if read() throws, the catch blocks
                    	// set the status instead.
                    	setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist is stale, don't load it
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException fnfe) {
            	// This catch must stay ahead of the IOException catch, because
            	// FileNotFoundException is a subclass; a missing file reports NOT_FOUND rather
            	// than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Saves the playlist to a file
     *
     * @param playlist
     * @param filename - name of the file for saving the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        // A missing playlist or filename fails before anything is written.
        if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
            return;
		}

        // Set again here because the expand path arrives with status EXPANDED; onDestroy leaves
        // the loader running while status is SAVING.
        setStatus(PlaylistStatus.SAVING);
            
        // Replaces the loader field, so a cancel request now reaches this write.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
        	return;
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast the save event
        	broadcastPlaylistSaved(filename);
    	
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}

    }    
    
    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field at send time, so callers must set the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Null values are left out, so receivers must allow for a missing filename or id.
        if (filename != null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

        if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

	    broadcastManager.sendBroadcast(broadcastIntent);

    	
    }
    
    private void broadcastPlaylistSaved (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
    }

}
