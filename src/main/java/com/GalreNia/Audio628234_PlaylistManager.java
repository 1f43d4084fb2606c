/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status both in a field and in shared preferences, so static helpers such as readStatus and
 * isExpanding can query progress from other components without reaching the service. A LOAD stores
 * its result in the static currentPlaylist; an EXPAND rebuilds that playlist from string-array
 * resources and can go on to save it; a SAVE writes currentPlaylist out. A CANCEL is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service.
 */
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
 * Handles loading, expanding and saving playlists in the background, broadcasting events when they 
 * occur.
 */
public class Audio628234_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances: set by a successful load or expansion and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * assigns these fields; the loader is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND branches check it to pick the
	 * cancelled outcome.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * In-memory copy of the last status: error and not-loaded broadcasts report it, and onDestroy
	 * reads it so it does not cancel a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
     * Creates the load playlist Intent  
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit component, so the intent goes to this service, and its action matches the LOAD
        // branch of onHandleIntent.
        final Intent intent = new Intent("com.GalreNia.Audio628234.PlaylistManager.action.LOAD", 
        null, context, com.GalreNia.Audio628234_PlaylistManager.class);

        // attach filename extra
        intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
        // set expiry to zero millisecs, so playlist will not check for age
        intent.putExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

	
   /**
    * Common logic for playlist loading 
    */	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {	
		// Returns null unless the load finishes without being cancelled or failing and is fresh
		// enough; the status set below tells callers which case occurred.
		Playlist playlist = null;		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
			try {
				// Captured before loading, so age is measured from when the request began.
				final long sysTime = System.currentTimeMillis();
				
				loader.load(this, filename);
								
                // A cancelled or failed load sets no status here, so the status stays LOADING, as
                // onHandleIntent set it.
                if (!loader.isCancelled() && !loader.hasFailed()) {					
					final long age = sysTime - loader.timestamp;
						
					// Stale when the timestamp is in the future or older than the limit; e.g. with
					// the default 86,400,000 ms, a timestamp 90,000,000 ms before sysTime gives
					// age 90,000,000 and STALE. A limit of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {						
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the result in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}
	

	/**
	 * Reads current playlist status from shared prefs  
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;	    
		// Same preferences file and mode 0 (MODE_PRIVATE) as saveStatus, so this sees what
		// setStatus last committed; it stays UNKNOWN until a status has been stored.
		final SharedPreferences settings = contextWrapper.getSharedPreferences("com.GalreNia.Audio628234.PlaylistManager", 0);
		
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
				
		return status;
	}
	
    /**
     * Gets the prefix to use when using intents with PlaylistManager 
     */
	public static String getActionPrefix() {
		// Matches the start of every action and broadcast string used here, but not the extra
		// keys, which lack the Audio628234 segment.
		return "com.GalreNia.Audio628234.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist  
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
	    Audio628234_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Writes the playlist to the given file, and notifies subscribers when saved  
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
	    // A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
	    // error broadcast that includes the filename if there is one.
	    if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);        
        } else {
		    setStatus(PlaylistStatus.SAVING);
		    // While the status is SAVING, onDestroy leaves this loader alone.
		    loader = new Playlist.PlaylistLoader(playlist);		
		
		    if (loader != null)
			    try {
				    loader.save(this, filename);
				    // SAVED is stored before the broadcast, so receivers that call readStatus see
				    // the final state.
				    setStatus(PlaylistStatus.SAVED);				
				    broadcastPlaylistSaved(filename);
			    } catch (IOException e) {
				    e.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
				    broadcastError(filename, null);
			    }
		}
	}
	
    /**
     * Sets the playlist status, storing it as shared pref when updated  
     */
	private void setStatus(final PlaylistStatus status) {
		// Field first, then preferences: broadcastError reads the field, while the static helpers
		// read the preference.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
    /**
     * Notifies subscribers when the playlist has been saved  
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
      
        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename); 
      
		// A local broadcast, delivered only to receivers registered with LocalBroadcastManager in
		// this process.
		broadcaster.sendBroadcast(intent);
    }
    
	/**
	 * Persists the playlist status to shared prefs  
	 */
	private void saveStatus(final String name, final PlaylistStatus status) {		
		final SharedPreferences settings = getSharedPreferences("com.GalreNia.Audio628234.PlaylistManager", 0);
		
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before the worker goes on
				// to broadcast.
				editor.commit();
			}
		}
	}
	
    /**
     * Notifies subscribers for errors during processing, including extra info on the error  
     */
	private void broadcastError(final String filename, final String playlistId) {		
	    Intent intent = new Intent();
        intent.setAction("com.GalreNia.Audio628234.PlaylistManager.broadcast.ERROR");
              
        intent.addCategory(Intent.CATEGORY_DEFAULT);
  	    // Carries the current status, so setStatus has to be called before this for receivers to
  	    // get the right error kind.
  	    intent.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", status.name());
  	    
  	    // A null filename or playlist id is left out rather than sent as a null extra.
  	    if (filename != null)
  	    	intent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
  	    
  	    if (playlistId != null)
  	    	intent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
         
        broadcaster.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * These checks read the persisted status, so they work from any context, even when the service
	 * is not running, and reflect the last status stored.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio628234_PlaylistManager() {
		super("Audio628234_PlaylistManager");		
	}
   
    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast path uses it, and onHandleIntent only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }	
	
    @Override
	public void onDestroy() {
    	// During a save the loader is not flagged as cancelled; a pending or running load or
    	// expansion is cancelled when the service is destroyed.
    	if (status != PlaylistStatus.SAVING)
    		if (loader != null && (loader.isPending() || loader.isRunning()))
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel(); 
	
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
	    // Runs on the worker thread, handling one intent at a time in arrival order, so a LOAD
	    // queued before an EXPAND finishes first.
	    if (intent != null) {
            final String action = intent.getAction();

            if ("com.GalreNia.Audio628234.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
                // Without this extra, a one-day limit of 86,400,000 ms applies; createLoadIntent
                // passes 0 to turn the check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation overrides the load result: even a loaded playlist is dropped
                    // and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {						
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.STATUS", status.name());   
                        notLoadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
                        
                        broadcaster.sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
	                    final Intent loadedIntent = new Intent();
	                    loadedIntent.setAction("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    
	                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Stored before broadcasting, so receivers that call getCurrentPlaylist
	                    // see the new playlist.
	                    currentPlaylist = playlist;
		                
	                    loadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.FILENAME", filename);
	                    loadedIntent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                    
	                    broadcaster.sendBroadcast(loadedIntent);
	                }
                }
            } else if ("com.GalreNia.Audio628234.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);                
                // EXPAND works on whichever playlist is current, as set by an earlier LOAD,
                // expansion or setCurrentPlaylist.
                final Playlist unexpanded = currentPlaylist;
                Playlist playlist = null;
                boolean saveAfterExpanding = false;

                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {                    
                	// get extras
                    final String playlistId = unexpanded.id;
                    // Each id names a string-array resource; the four arrays are read whole and
                    // passed to expand together.
                    final int filesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME");
                    
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    
                    // A cancel that arrives before expansion starts ends the request before any
                    // resources are read.
                    if (cancelled) {                            
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        Resources resources = getResources();

                        if (resources != null) {                            
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            
                            if (expander != null) {
                                // expand the playlist and notify when done
                                final String[] files = resources.getStringArray(
                                        filesResId);
                                final String[] titles = resources.getStringArray(
                                        titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);

                                // Copied before expand so the expanded playlist keeps the description,
                                // category, author and artwork of the loaded one.
                                expander.description = unexpanded.description;
                                expander.category = unexpanded.category;
                                expander.author = unexpanded.author;
                                expander.artwork = unexpanded.artwork;
                                
                                playlist = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked after expansion, so a cancel during expand discards its result even
                    // if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);  
                        // Receives the expanded playlist. currentPlaylist is switched to the
                        // expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) {   
	                        final Intent expandedIntent = new Intent();
	                        expandedIntent.setAction("com.GalreNia.Audio628234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    
	                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
			                expandedIntent.putExtra("com.GalreNia.PlaylistManager.extra.PLAYLIST_ID", 
			                    playlist.id);
                              
			                broadcaster.sendBroadcast(expandedIntent);
		                } 
                    
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);   
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } 
                }
            } else if ("com.GalreNia.Audio628234.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, and a null currentPlaylist gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.GalreNia.PlaylistManager.extra.FILENAME"));
            } else if ("com.GalreNia.Audio628234.PlaylistManager.action.CANCEL".equals(action)) {    	
                // cancelling is handled in onStartCommand
            }
        }
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
			        			        
	        // Handled here because the worker thread may be busy with a running request; this runs
	        // on the main thread and reaches the loader and expander directly.
	        if ("com.GalreNia.Audio628234.PlaylistManager.action.CANCEL".equals(action)) {	        	
				cancelled = true;
	
				if (loader != null)
				    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            
	            if (expander != null)
	                expander.cancel();
	            
	            // After stopSelf, onDestroy cancels any loader or expander that is still pending
	            // or running.
	            stopSelf();
			}
	    }

        // The CANCEL intent is still queued for the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
	}
}
