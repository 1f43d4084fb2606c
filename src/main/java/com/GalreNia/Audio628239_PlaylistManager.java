/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through in-process broadcasts. onHandleIntent picks a path by action: loadPlaylist, the
 * expander block, or savePlaylist. Each path records its progress through setStatus, which also
 * persists the status to a private SharedPreferences file, so the static getStatus, isLoading,
 * isSaving and isExpanding helpers can answer from any context. The last loaded or expanded
 * playlist sits in a static field shared by all instances, and expand and save both work on it, so
 * a load or expand must succeed first. Cancel requests arrive through onStartCommand on the main
 * thread and reach the worker through volatile fields.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628239_PlaylistManager extends IntentService {
	/**
	 * Actions of the local broadcasts. PLAYLIST_NOT_LOADED carries EXTRA_STATUS with the status
	 * loadPlaylist left behind. ERROR carries EXTRA_STATUS plus EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID when those are known.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.GalreNia.Audio628239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_ERROR = "com.GalreNia.Audio628239.PlaylistManager.broadcast.ERROR";
    /**
     * Request actions. onHandleIntent acts on LOAD, EXPAND and SAVE, while CANCEL takes effect
     * only in onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.GalreNia.Audio628239.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.GalreNia.Audio628239.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.GalreNia.Audio628239.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.GalreNia.Audio628239.PlaylistManager.action.SAVE";

	/**
	 * Keys for intent extras. The four resource ID extras name string-array resources and are read
	 * with a default of 0.
	 */
	public static final String EXTRA_FILENAME = "com.GalreNia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.GalreNia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.GalreNia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.GalreNia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalreNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalreNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalreNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A zero or negative value turns the age check off. When the extra is absent, onHandleIntent
     * uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.GalreNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.GalreNia.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.GalreNia.Audio628239.PlaylistManager";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the current work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never reset here, so every later load or expand on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Last value given to setStatus. The broadcast helpers read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance. EXPAND and SAVE read it, and successful loads
     * and expands replace it.
     */
    private static Playlist loadedPlaylist;
    
    public Audio628239_PlaylistManager() {
        super("Audio628239_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, so a load built here accepts the stored playlist
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio628239_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither cancelled nor failed and the data is young
     * enough; AudioService.onPlaylistLoaded is told before returning. Otherwise it returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING if the loader
     * reported cancel or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load runs, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long loaderAge = now - this.loader.timestamp;
                    // Example: now 10,000 and timestamp 4,000 give an age of 6,000. With a limit
                    // of 5,000 the result is STALE; with a limit of 0 it is accepted. A timestamp
                    // later than now gives a negative age, which counts as stale whenever the
                    // limit is positive.
                    if (maxAgeMillis <= 0 || (loaderAge >= 0 && loaderAge <= maxAgeMillis)) {
                        loadedPlaylist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so callers outside the service see the worker's progress.
     * Returns UNKNOWN when nothing has been written. valueOf throws IllegalArgumentException for a
     * stored name that no enum constant has.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS")) {
    		String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		playlistStatus = PlaylistStatus.valueOf(statusName);
    	}
    	
    	return playlistStatus;
    }

    /**
     * Returns the same text as PREFERENCES_NAME followed by a dot.
     */
    public static String getKeyPrefix()
    {
        return "com.GalreNia.Audio628239.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * whose filename may be null. Otherwise the playlist is wrapped in a new loader, which also
     * becomes the loader that a cancel request or onDestroy can reach.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader == null) {
        	return;
        }
        
        try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);	        
        } catch (IOException e) {
			e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
    }
    
    /**
     * Sets the field before persisting, so a broadcast built right after this call carries the new
     * status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }
    
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously on the calling worker thread, so static status queries see the
     * value once this returns.
     */
    private void putStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (settings == null) return;
    	SharedPreferences.Editor editor = settings.edit();
    	if (editor == null) return;
    	editor.putString(key, newStatus.name());
    	editor.commit();
    }
    
    /**
     * Reads the status field, so callers set the status first. Each error path in this class does
     * that.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expand runs.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every broadcast helper needs broadcaster. onCreate runs before any intent reaches
     * onStartCommand or onHandleIntent.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The loader is marked cancelled only when status is not SAVING, so a save that is under way
     * is left alone. The expander is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING) {
	    	if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
	    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
    		this.expander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * IntentService calls this on its single worker thread, one intent at a time in arrival order,
     * so load, expand and save never overlap on one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 × 60 × 60 × 24 gives 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // One day
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loading returns. Any of the three sources
                // gives CANCELLED_LOADING even if a playlist came back. That playlist is then not
                // stored, though AudioService was already told of it inside loadPlaylist.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                	if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        setLoadedPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                	}
                	
                	return;
                }
                
                // If we arrive here, no playlist was loaded in loadPlaylist().
                // Report the status it left behind.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the static playlist captured on the next line. The four resource IDs
                // name string arrays that expand receives together.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = loadedPlaylist;
                String playlistToExpandId = null;
                Playlist expandedPlaylist = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename = "";
                boolean saveAfterExpanding = false;

                if (playlistToExpand == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }

                playlistToExpandId = playlistToExpand.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false, so the flag
                // is read; savePlaylist then rejects the null name with ERROR_SAVING. An empty
                // filename leaves saveAfterExpanding false.
                if (!"".equals(filename)) {
                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                
                // A cancel that came before this point stops the expand before any resources are
                // read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            // The expander starts from the playlist's details before expand is given
                            // the resource arrays.
                            this.expander.description = playlistToExpand.description;
                            this.expander.artwork = playlistToExpand.artwork;
                            this.expander.author = playlistToExpand.author;
                            this.expander.category = playlistToExpand.category;
                            expandedPlaylist = this.expander
                                .expand(files, titles, descriptions, types)
                                .build();
                        }
                    }
                }

                // A cancel during expand takes precedence over any playlist it produced.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    return;
                }
                
                // On success, AudioService is told, the expanded playlist replaces the stored one,
                // and PLAYLIST_EXPANDED is sent. The optional save then moves the status past
                // EXPANDED and sends its own SAVED or ERROR broadcast.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                    	savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                else {
                    // Reached when expander or resources were null, or when build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
                
                return;
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist replaces SAVING with ERROR_SAVING when no playlist has been loaded
            	// or no filename was given.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;            
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work that is
     * already running on the worker thread. The super call still queues the cancel intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
    			if (this.loader != null)
    				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (this.expander != null)
    				this.expander.cancel();
    			// Stops the service after the flags are set, which leads to onDestroy once the
    			// worker has finished.
    			stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
