/*
 * Runs a background service that downloads media URIs into local files and keeps each URI's state
 * in the AudioCacheMap held in `cache`, which is saved to and loaded from a named store file
 * (currentFileName). The work is done by other services started with intents: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results come back as local
 * broadcasts to the four receivers registered in onCreate, which update `cache`, the
 * pending-download set, the save and load bookkeeping and the foreground notification, then send
 * AudioCache broadcasts to clients. Maps are shared through the static cacheMaps registry, keyed
 * by store file name: startSaving registers a map there before starting the saver, and
 * switchCurrentFile and mergeCachedFile look maps up there. Each started download raises
 * activeDownloads and shows the foreground notification; each finish lowers it, and at zero any
 * unsaved changes are saved and the notification is removed.
 */
package com.GalreNia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.view.ContextMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service for async caching and managing cached audio data referenced by URI (e.g. remote media like mp3).
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Size handed to every AudioCacheMap built in this class: the field initializer of `cache`,
     * the empty map in switchCurrentFile and the replacement map in onCreate.
     */
    static int defaultCacheSize ()
    {
        return 1024;
    }



    // =============================================================================================
    // Foreground notifications
    // =============================================================================================

    private final static String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Set in onCreate. It registers the channel and reposts progress under the same id that
     * startForeground uses, so progress updates replace the foreground notification instead of
     * adding a second one.
     */
    private NotificationManager notificationManager;
    /**
     * Built once on first use and then reused. Title, icon, category and the ongoing flag are
     * fixed at that point; each progress update changes only the text and the progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    // number of current downloads (for showing notification)
    private int activeDownloads;


    /**
     * Called once per started download from startDownload. Each call raises activeDownloads, which
     * onDownloadFinished lowers, so the notification is removed only after every started download
     * has reported an outcome. Calling startForeground again with the same id updates the
     * notification that is already shown.
     */
    private void showForegroundNotification (Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Uses the channel id that onCreate registers on API 26 and later. setOnlyAlertOnce keeps the
     * frequent progress reposts from alerting the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder ()
    {
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        return notificationBuilder;
    }




    // =============================================================================================
    // Broadcasting
    // =============================================================================================

    LocalBroadcastManager broadcastManager;


    // -------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------

    private final static String ACTION_START = "com.GalreNia.AudioCache.action.START";
    /**
     * Start actions that onStartCommand compares against the incoming intent's action. The start
     * request itself must therefore carry one of these strings.
     */
    private final static String ACTION_SAVE_CACHE = "com.GalreNia.AudioCache.action.SAVE_CACHE";
    private final static String ACTION_LOAD_CACHE = "com.GalreNia.AudioCache.action.LOAD_CACHE";
    private final static String ACTION_SET_ITEM = "com.GalreNia.AudioCache.action.SET_ITEM";
    private final static String ACTION_DOWNLOAD = "com.GalreNia.AudioCache.action.DOWNLOAD";
    private final static String ACTION_DELETE = "com.GalreNia.AudioCache.action.DELETE";

    /**
     * The cancel action is sent to FileDownloader by cancelDownload. The five broadcast actions
     * are the ones the downloader filter in onCreate accepts.
     */
    private final static String DOWNLOADER_ACTION_CANCEL = "com.GalreNia.FileDownloader.action.CANCEL";
    private final static String DOWNLOADER_BROADCAST_DOWNLOADING = "com.GalreNia.FileDownloader.broadcast.DOWNLOADING";
    private final static String DOWNLOADER_BROADCAST_DOWNLOADED = "com.GalreNia.FileDownloader.broadcast.DOWNLOADED";
    private final static String DOWNLOADER_BROADCAST_PROGRESS = "com.GalreNia.FileDownloader.broadcast.PROGRESS";
    private final static String DOWNLOADER_BROADCAST_CANCELLED = "com.GalreNia.FileDownloader.broadcast.CANCELLED";
    private final static String DOWNLOADER_BROADCAST_ERROR = "com.GalreNia.FileDownloader.broadcast.ERROR";

    /**
     * Saver outcomes. AudioCacheSaverReceiver acts on them only when their EXTRA_FILENAME equals
     * savingFile.
     */
    private final static String SAVER_BROADCAST_SAVED = "com.GalreNia.AudioCacheSaver.broadcast.SAVED";
    private final static String SAVER_BROADCAST_CANCELLED = "com.GalreNia.AudioCacheSaver.broadcast.CANCELLED";
    private final static String SAVER_BROADCAST_ERROR = "com.GalreNia.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader outcomes. With EXTRA_MERGE_AND_DELETE set they answer mergeAndDelete; otherwise they
     * answer startLoading.
     */
    private final static String LOADER_BROADCAST_LOADED = "com.GalreNia.AudioCacheLoader.broadcast.LOADED";
    private final static String LOADER_BROADCAST_FILE_NOT_FOUND = "com.GalreNia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String LOADER_BROADCAST_CANCELLED = "com.GalreNia.AudioCacheLoader.broadcast.CANCELLED";
    private final static String LOADER_BROADCAST_ERROR = "com.GalreNia.AudioCacheLoader.broadcast.ERROR";

    /**
     * The action starts AudioCacheUpdater from startUpdater. Its three outcome broadcasts are
     * handled by AudioCacheUpdaterReceiver, keyed by EXTRA_KEY.
     */
    private final static String UPDATER_ACTION_SET_DOWNLOADED = "com.GalreNia.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String UPDATER_BROADCAST_SAVED = "com.GalreNia.AudioCacheUpdater.broadcast.SAVED";
    private final static String UPDATER_BROADCAST_CANCELLED = "com.GalreNia.AudioCacheUpdater.broadcast.CANCELLED";
    private final static String UPDATER_BROADCAST_ERROR = "com.GalreNia.AudioCacheUpdater.broadcast.ERROR";


    // -------------------------------------------------------------------------
    // Broadcast messages
    // -------------------------------------------------------------------------

    private final static String BROADCAST_DOWNLOADING = "com.GalreNia.AudioCache.broadcast.DOWNLOADING";
    /**
     * Broadcasts sent to this service's clients through the local broadcast manager. Each one
     * carries CATEGORY_DEFAULT, so a client's IntentFilter must list that category, or the
     * broadcast will not match.
     */
    private final static String BROADCAST_DOWNLOADED = "com.GalreNia.AudioCache.broadcast.DOWNLOADED";
    private final static String BROADCAST_DELETED = "com.GalreNia.AudioCache.broadcast.DELETED";
    private final static String BROADCAST_LOADED = "com.GalreNia.AudioCache.broadcast.LOADED";
    private final static String BROADCAST_SAVED = "com.GalreNia.AudioCache.broadcast.SAVED";
    private final static String BROADCAST_CANCELLED = "com.GalreNia.AudioCache.broadcast.CANCELLED";
    private final static String BROADCAST_ERROR = "com.GalreNia.AudioCache.broadcast.ERROR";
    private final static String BROADCAST_ALREADY_IN_CACHE = "com.GalreNia.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Package-visible, unlike the others. broadcastStatusChange sends it with the state's enum
     * name in EXTRA_STATUS and the URI in EXTRA_FILE.
     */
    static final String BROADCAST_STATUS_CHANGE = "com.GalreNia.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared with the worker services. EXTRA_AUDIO_CACHE_FILENAME carries the store
     * file a download was started for, and FileDownloaderReceiver uses it to tell downloads for
     * the current file from downloads for others.
     */
    private final static String EXTRA_FILE = "com.GalreNia.extra.FILE";
    private final static String EXTRA_PATH = "com.GalreNia.extra.PATH";
    private final static String EXTRA_KEY = "com.GalreNia.extra.KEY";
    private final static String EXTRA_STATUS = "com.GalreNia.extra.STATUS";
    private final static String EXTRA_FROM_URI = "com.GalreNia.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.GalreNia.extra.TO_PATH";
    private final static String EXTRA_FILENAME = "com.GalreNia.extra.FILENAME";
    private final static String EXTRA_ERROR_MESSAGE = "com.GalreNia.extra.ERROR_MESSAGE";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.GalreNia.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_MERGE_AND_DELETE = "com.GalreNia.extra.MERGE_AND_DELETE";
    private final static String EXTRA_ONLY_IF_CHANGED = "com.GalreNia.extra.ONLY_IF_CHANGED";
    private final static String EXTRA_OVERWRITE = "com.GalreNia.extra.OVERWRITE";
    private final static String EXTRA_AUTOPLAY = "com.GalreNia.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.GalreNia.extra.AUTOPLAY_INTENT";
    private final static String EXTRA_ACCEPT_HEADER = "com.GalreNia.extra.ACCEPT_HEADER";
    private final static String EXTRA_TIMESTAMP = "com.GalreNia.extra.TIMESTAMP";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.GalreNia.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_PROGRESS_BYTES = "com.GalreNia.extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = "com.GalreNia.extra.TOTAL_BYTES";



    // -------------------------------------------------------------------------
    // Broadcast sender
    // -------------------------------------------------------------------------

    void broadcastDownloaded (String fromUri, String toPath)
    {
        // Sent when the downloader finishes a URI that this service handles, and again when the
        // updater has saved a download for another store file.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Announces that a store file has been loaded into, or merged with, the current map.
     */
    void broadcastLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Same action as broadcastErrorMessage, but with no EXTRA_ERROR_MESSAGE. Saver and loader
     * failures use it, as do downloader errors that arrive without a message.
     */
    void broadcastError ()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Used when a file delete fails, both from the map's delete listener and from deleteCached's
     * callback. `file` is the URI and the message names the path.
     */
    void broadcastErrorMessage (String file, String error)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Reports a removed cached file, with its source URI and local path.
     */
    void broadcastDeleted (String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent by startDownload in place of a download when the URI is cached, the file still exists
     * on disk and overwrite is off.
     */
    private void broadcastAlreadyInCache (String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Only saver and loader cancellations send this. Downloader cancellations change the item
     * state but broadcast nothing from this class.
     */
    void broadcastCancelled (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }




    /**
     * Static, so registered maps outlive this service instance and can be found by store file name
     * from anywhere in the process. Created lazily. ConcurrentHashMap rejects null keys and
     * values, and registerCacheMap filters both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename does nothing, and a null map removes the entry. Example:
     * registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves nothing under "a".
     */
    public static void registerCacheMap (String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap (String filename)
    {
        if (filename != null && filename.length() > 0)
            return cacheMaps != null ? cacheMaps.get(filename) : null;
        return null;
    }


    /**
     * Not-found marks are stored as booleans under the prefix plus the store file name in private
     * SharedPreferences, so they survive restarts. No code in this class ever clears a mark.
     */
    private final static String PREFS_NAME = "AudioCacheService";
    private final static String PREFS_FILE_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Marked when a merge load reports the file missing, and after mergeCachedFile has merged a
     * file. Either way, mergeAndDelete will not request that file again. apply() writes the change
     * asynchronously.
     */
    private static void markNotFound (Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_FILE_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns false for an empty name or a name that has never been marked.
     */
    private static boolean isMarkedNotFound (Context context, String filename)
    {
        boolean result = false;
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null)
                result = settings.getBoolean(PREFS_FILE_NOT_FOUND_PREFIX + filename, false);
        }
        return result;
    }


    // =============================================================================================
    // Downloader and Loader
    // =============================================================================================

    private Set<String> pendingDownloads;

    /**
     * A URI becomes pending when startDownload starts it or the downloader reports DOWNLOADING for
     * it. It stays pending until a done, cancelled, error or updater result removes it. A pending
     * URI makes startDownload return at once.
     */
    boolean isPendingDownload(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * ArraySet ignores duplicates. A URI added by startDownload and again by the DOWNLOADING
     * broadcast is therefore held only once.
     */
    private void addPendingDownload (String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Resets the field to null once the set is empty. That is the state isPendingDownload and
     * addPendingDownload expect when nothing is pending.
     */
    private void removePendingDownload (String uri)
    {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }


    // download service
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * A downloader broadcast is acted on when its stamped store file is the current one or its URI
     * already has an entry in `cache`. A finished download for any other store file is also passed
     * to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentFile = false;
            // The stamp was set by startDownload or cancelDownload when the request was made.
            // After selectFile, a download still running for the previous file no longer counts as
            // current.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (filename != null && filename.equals(currentFileName))
                isCurrentFile = true;

            // downloading
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0)
                {
                    // Marks the item DOWNLOADING and pending, then tells clients. activeDownloads
                    // is not changed here; startDownload has already counted the download.
                    if (isCurrentFile || cache.hasItem(uri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, toPath);
                    }
                }
            }

            else

            // done
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0)
                {
                    // Read before removePendingDownload below, because it decides whether
                    // onDownloadFinished must run.
                    boolean isPending = isPendingDownload(uri);
                    if (isCurrentFile || cache.hasItem(uri))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the cached file as present and finished. This is the state
                        // startDownload's cache check relies on when the URI is requested again.
                        cache.setAvailable(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);



                        // The PendingIntent given to startDownload travels with the download and
                        // is fired here. A cancelled PendingIntent throws CanceledException; it is
                        // swallowed, so the pending cleanup and broadcasts below still run.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) // played automatically and directly after downloading
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A download for the current file counts as tracked even if it is missing
                        // from the pending set. Either condition leads to a call to
                        // onDownloadFinished, which balances the count made in startDownload.
                        if (isCurrentFile || isPending)
                            isPending = true;
                        else
                            isPending = false;
                        removePendingDownload(uri);

                        broadcastDownloaded(uri, path);

                        // Only tracked downloads call onDownloadFinished. When the counter reaches
                        // zero, that call saves changes and removes the notification.
                        if (isPending)
                            onDownloadFinished();
                    }

                    // download belongs to another cache file: let the updater store it there
                    if (!isCurrentFile) {
                        // Runs even when the block above already handled the URI. startUpdater
                        // does nothing if the stamped filename, the URI or the path is null or
                        // empty.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, uri, path, intent);
                    }
                }
            }
            else

            // progress
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        // Byte counts are cast to int for setProgress. Example: 500000 of 2000000
                        // bytes shows a quarter-full bar. A missing total defaults to 0.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown as the notification text. With no
                        // path, the text is empty.
                        String baseName = path != null ? fileNameOf(path) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else

            // cancelled
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        // Only the item state records the cancellation; clients receive no
                        // broadcast for it.
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);

                        boolean isPending = false;
                        if (isCurrentFile || isPendingDownload(uri))
                            isPending = true;
                        removePendingDownload(uri);

                        if (isPending) {
                            onDownloadFinished();
                        }
                    }
                }
            }
            else

            // error
            if (DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrentFile || cache.hasItem(uri)) {

                        cache.setState(uri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With a message, the error goes out with the URI as EXTRA_FILE, in the
                        // same shape as broadcastErrorMessage. Without one, the bare
                        // broadcastError is sent.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra(EXTRA_FILE, uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        // Same tracking rule as for a completed download: a download for the
                        // current file, or any pending one, balances the counter.
                        boolean isPending = false;
                        if (isCurrentFile || isPendingDownload(uri))
                            isPending = true;
                        removePendingDownload(uri);

                        if (isPending) {
                            onDownloadFinished();
                        }
                    }
                }
            }

        } // onReceive
    }



    /**
     * Optional outer listener. itemListener forwards each change to it after the broadcast, when
     * it is non-null.
     */
    private ItemStatusListener statusListener;
    /**
     * Attached to each map that becomes current in onCreate, switchCurrentFile and
     * mergeCachedFile. Each state change stamps lastChangeTime, which hasUnsavedChanges compares
     * with lastSaveTime, and becomes a STATUS_CHANGE broadcast.
     */
    private ItemStatusListener itemListener = new ItemStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(cacheState, uri);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, cacheState);
        }
    };


    /**
     * Clamped at zero so the counter never stays negative. Example: counter 1 and two finish
     * reports. The first report reaches 0, saves and stops the foreground notification. The second
     * reaches -1, is reset to 0, and saves again only if something changed in between.
     */
    private void onDownloadFinished ()
    {
        // saveIfChanged runs before stopForeground(true), which also removes the notification.
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sent when the downloader starts a URI that this service handles, with the target path that
     * startDownload chose.
     */
    private void broadcastDownloading (String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }




    // =============================================================================================
    // Save/load
    // =============================================================================================

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each of these receivers is created and registered once in onCreate, and unregistered and
     * cleared in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private String currentFileName = ""; // name of current cache store file
    /**
     * Stamped by itemListener, and after a load or merge completes. A stamp later than
     * lastSaveTime means the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Advanced only when the saver reports SAVED for savingFile. Cancelled or failed saves leave
     * the changes counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Store file with a save in flight. startSaving skips a second save under the same name until
     * a saver result clears this field.
     */
    private String savingFile;


    /**
     * Ignores results for any file other than savingFile. On each of the three outcomes it clears
     * savingFile and starts a non-empty queuedLoadFile, so a waiting load runs whether the save
     * succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile))
                {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else
            if (SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else
            if (SAVER_BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }


    /**
     * Store file with a plain load in flight. startLoading sets it and AudioCacheLoaderReceiver
     * clears it; startLoading skips a name that is already loading.
     */
    private String loadingFile;
    /**
     * Load to start once the running save reports back. startLoading clears it when it starts that
     * name, and so does a LOADED result for it.
     */
    private String queuedLoadFile = "";


    /**
     * Two kinds of loads share these broadcasts. Merge loads from mergeAndDelete carry
     * EXTRA_MERGE_AND_DELETE. Plain loads from startLoading are matched against currentFileName
     * when LOADED and against loadingFile otherwise.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge load: the map registered under filename becomes current and the
                        // old store file is deleted. The change stamp and LOADED broadcast follow
                        // only if such a map was found.
                        if (mergeCachedFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    if (filename.equals(currentFileName)) {
                        // Plain load of the current file: switchCurrentFile with merge on takes
                        // the map now registered under the name and merges the in-memory map into
                        // it if the two differ. This is the second step of a switch that started
                        // without a registered map.
                        switchCurrentFile(filename, true);
                        if (filename.equals(queuedLoadFile))
                            queuedLoadFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else
            if (LOADER_BROADCAST_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // During a merge load, a missing file is marked so mergeAndDelete will not ask for
                // it again. For a plain load, a missing file is reported as an error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else
            if (LOADER_BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast; only errors for the
                // plain load in flight are reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) && filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }



    /**
     * Outcomes of startUpdater, which stores a finished download into a store file other than the
     * current one. EXTRA_KEY holds the source URI and EXTRA_PATH the downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // startUpdater copied the download's extras, so an autoplay request made for a
                    // download for another store file fires here.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) // played automatically and directly after downloading
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null)
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }

                    // When the downloader receiver already handled this URI, it removed the URI
                    // from the set, so only the broadcast is sent here. A URI that is still
                    // pending is also finished, which balances activeDownloads.
                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else
            if (UPDATER_BROADCAST_CANCELLED.equals(action))
            {
                // Cancelled and failed updates send no broadcast. They only release a
                // still-pending URI and balance the download counter.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
            }
            else
            if (UPDATER_BROADCAST_ERROR.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
            }

        }
    }


    /**
     * Sent only for a successful save of savingFile, after lastSaveTime has been advanced.
     */
    private void broadcastSaved (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastStatusChange (CacheItem.CacheState status, String uri)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the enum constant name as a string. A receiver can get the state back with
        // CacheItem.CacheState.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Registers the map under filename before starting AudioCacheSaver, so the map is reachable by
     * that name. Asking again for the file being saved does nothing. Asking for a different name
     * replaces savingFile, and a later result for the earlier save is then ignored by the saver
     * receiver.
     */
    private void startSaving (String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null)
        {
            if (!filename.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                // Started with ContextCompat.startForegroundService, unlike the loader, which uses
                // plain startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }


    /**
     * Requests for the name that is already loading are skipped. Starting the queued name clears
     * queuedLoadFile, so the saver receiver will not start it a second time.
     */
    void startLoading (String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedLoadFile))
                    queuedLoadFile = "";
            }
        }
    }


    /**
     * Copies every extra of the finished download intent first, including the autoplay flag and
     * intent, then sets the store file, key and path. Because those three are set last, they
     * override any copied values.
     */
    private void startUpdater (String chacheKey, String originalKey, String path, Intent downloadDoneIntent)
    {
        if (chacheKey != null && !chacheKey.isEmpty() && originalKey != null && !originalKey.isEmpty() && path != null && !path.isEmpty())
        {
            Intent intent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
            if(downloadDoneIntent != null)
            {
                intent.putExtras(downloadDoneIntent.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, chacheKey);
            intent.putExtra(EXTRA_KEY, originalKey);
            intent.putExtra(EXTRA_PATH, path);

            ContextCompat.startForegroundService(this, intent);
        }
    }




    // =============================================================================================
    // Cache
    // =============================================================================================

    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onFileDeleted(String URI, String filename, boolean fileDeleted)
        {
            // Forwards the map's file deletions to clients. A failure becomes an error broadcast
            // with a localized message naming the file.
            if (fileDeleted)
                broadcastDeleted(URI, filename);
            else
                broadcastErrorMessage(URI, getString(R.string.unable_to_delete_file, filename));
        }
    };



    /**
     * The current map. switchCurrentFile and mergeCachedFile replace it and onDestroy sets it to
     * null, so every public method checks for null first.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);


    /**
     * Saves the current map under currentFileName only when a change has been stamped after the
     * last successful save. startSaving ignores an empty currentFileName.
     */
    private void saveIfChanged ()
    {
        if (hasUnsavedChanges())
        {
            long time = System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }


    /**
     * Always writes the current in-memory map, under whatever name is given. With
     * ACTION_SAVE_CACHE and an explicit name, the current map can therefore be stored under a
     * different file.
     */
    private void saveCacheFile (String filename)
    {
        startSaving(filename, cache);
    }


    /**
     * Registers the current map under its own name before saving. The name keeps pointing at this
     * map after selectFile moves away, so selecting it again reuses the map without reloading it.
     */
    private void saveCurrent ()
    {
        registerCacheMap(currentFileName, cache);
        saveCacheFile(currentFileName);
    }


    private void switchCurrentFile (String filename, boolean merge)
    {
        AudioCacheMap cacheMap = getCacheMap(filename);
        // No map is registered under this name yet. An empty map is registered under it and the
        // file is loaded; the LOADED broadcast for the current file then calls this method again
        // with merge on. With merge on, the current map stays in use until then.
        if (cacheMap == null)
        {
            // Both listeners are attached to the new map, so its deletions and state changes reach
            // this service even before the load finishes.
            AudioCacheMap emptyMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            emptyMap.statusListener = itemListener;
            if (!merge || cache == null)
                cache = emptyMap;
            registerCacheMap(filename, emptyMap);
            startLoading(filename);
        }
        else // merge with current cache
        {
            // An already registered map is adopted. Both listeners are set so its deletions and
            // state changes reach this service.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = itemListener;
            if (merge && cache != null && cacheMap != cache)
                cacheMap.mergeWith(cache);
            cache = cacheMap;
        }
        // Set in both branches. Downloads started from now on carry the new name, even while the
        // new file is still loading.
        currentFileName = filename;
    }


    /**
     * Returns false and does nothing when filename is empty, is the current file, or has no
     * registered map. Otherwise the two maps are merged with mergeWith, the registered map becomes
     * current and is registered under currentFileName, and the old store file is deleted, marked
     * not found and dropped from the registry.
     */
    private boolean mergeCachedFile (String filename)
    {
        boolean cached = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
        {
            AudioCacheMap cacheMap = getCacheMap(filename);
            if (cacheMap != null)
            {
                if (cacheMap != null) {
                    cacheMap.deleteListener = mapListener;
                    cacheMap.statusListener = itemListener;
                    if (cacheMap != cache && cache != null)
                        cacheMap.mergeWith(cache);
                    cache = cacheMap;
                    registerCacheMap(currentFileName, cache);
                }
                cached = true;

                // delete old cache file
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory, so
                // store file names are plain file names, not paths.
                final String path = file.getAbsolutePath();
                if (file.exists())
                {
                    // The deletion runs in the background and its result is ignored. The not-found
                    // mark set below keeps the file from being merged again even if the delete
                    // failed.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean fileDeleted)
                        {
                            // result is ignored
                        }
                    });
                    deleteTask.execute(path);
                }

                markNotFound(this, filename);

                // Removes the old name from the registry, so the merged map is now held only under
                // currentFileName.
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);
            }
        }
        return cached;
    }


    /**
     * Both times start at 0, so a new service reports no changes. Example: a change stamped at
     * 1000 after a save at 900 gives true; a successful save at 1100 gives false until the next
     * change.
     */
    private boolean hasUnsavedChanges ()
    {
        return lastChangeTime > lastSaveTime;
    }


    // merge already cached map with current one and delete cache file
    public void mergeAndDelete (String filename)
    {
        // filename must be non-null. Files marked not found and the current file are skipped.
        // AudioCacheLoaderReceiver handles the reply, since the merge flag is set.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }


    /**
     * Selecting the current file does nothing. With no current name yet, the file is loaded and
     * merged into the in-memory map. Otherwise the current map is saved and registered, and the
     * new file replaces it: a registered map is reused as it is, and an unregistered one starts
     * empty and is filled by its load.
     */
    public void selectFile (String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null) {
                if (filename.equals(currentFileName))
                    return; // already current
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCurrentFile(filename, false);
        }
    }




    // =============================================================================================
    // Service lifecycle
    // =============================================================================================

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent, since every send
        // in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel on Android >= 8 (API level 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, and no badge, lights or vibration keep
            // the ongoing download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // register audio manager notification channel
            notificationManager.createNotificationChannel(channel);
        }

        // Create a new AudioCacheMap if needed
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // The map built by the field initializer has no status listener until this line. Without
        // it, state changes would not stamp lastChangeTime or be broadcast.
        cache.statusListener = itemListener;

        // Each receiver is registered only if its field is null. Each has its own IntentFilter,
        // and every filter includes CATEGORY_DEFAULT to match the workers' broadcasts.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }


    /**
     * Receivers are unregistered before the final saveIfChanged, so the saver's result for that
     * save is not received by this instance. The map stays registered under its name by
     * startSaving.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            // Detaches both listeners before dropping the field. The map can stay reachable
            // through cacheMaps, and this keeps it from reaching back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    /**
     * The intent and its action must be non-null. ACTION_START and ACTION_SET_ITEM only bring the
     * service up. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless a new start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // start the service
        if (action.equals(ACTION_START))
        {
        }
        else

        // ---------------------------------------
        // save the audio cache
        if (action.equals(ACTION_SAVE_CACHE))
        {
            // A missing or empty name falls back to currentFileName. If that is empty too, nothing
            // is saved, because startSaving rejects empty names.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when a change is newer than the
            // last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCacheFile(filename);
        }
        else

        // ---------------------------------------
        // load the audio cache
        if (action.equals(ACTION_LOAD_CACHE))
        {
            // Uses the same fallback to currentFileName. startLoading then ignores an empty name,
            // or one that is already loading.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            startLoading(filename);
        }
        else

        // ---------------------------------------
        // audio cache item
        if (action.equals(ACTION_SET_ITEM))
        {
        }
        else

        // ---------------------------------------
        // download and cache audio media
        if (action.equals(ACTION_DOWNLOAD))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The optional PendingIntent is passed on and travels with the download request. It is
            // fired when the downloader or the updater reports completion.
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        }
        else

        // ---------------------------------------
        // delete audio media
        if (action.equals(ACTION_DELETE))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uri);
        }

        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; // enable later binding
    }




    // =============================================================================================
    // Interface
    // =============================================================================================

    public boolean download (String uri)
    {
        // Convenience form with no overwrite and no autoplay.
        return startDownload(uri, false, false, null);
    }


    /**
     * Returns true when the URI is already pending, is cached with its file present, or a new
     * download has been started. Returns false when there is no map, the URI is empty, or
     * NetworkPolicy does not allow downloading.
     */
    public boolean startDownload (
            String uri,
            boolean overwrite,
            boolean autoPlay,
            PendingIntent autoPlayIntent)

    {
        // Checked before anything else, so a pending URI returns true even when overwrite is
        // requested.
        if (isPendingDownload(uri))
            return true;

        if (cache != null && uri != null && uri.length() > 0)
        {
            if (!overwrite && cache.isCached(uri))
            {
                String filePath = cache.getPath(uri);
                // A cached entry whose file is gone from disk falls through to a new download
                // instead of being reported as present.
                if (new File(filePath).exists()) {
                    cache.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true; // uri already downloaded and cached
                }
            }

            if (NetworkPolicy.isDownloadAllowed())
            {
                // From here on the download is counted. The count falls again in
                // onDownloadFinished, when the downloader or the updater reports the outcome.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);

                cache.setState(uri, CacheItem.CacheState.QUEUED);

                // create cache directory if needed
                File cacheDir = new File(cache.getDirectory());
                // mkdirs returns false without error when the directory already exists, and its
                // result is not checked.
                cacheDir.mkdirs();

                // generate cache file for uri
                String filePath = cache.createPath(uri);
                // The path is stored before the intent is built, so the downloader writes to the
                // same path that getPath later reports for this URI.
                cache.setPath(uri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*"); // use any audio subtype (not only mp3)
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay); // play automatically after download
                // Stamps the current store file. FileDownloaderReceiver compares this stamp with
                // currentFileName to decide whether the result belongs to the current map or goes
                // to the updater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoPlayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);

                // The downloader always receives false here. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                startService(intent);

                // Added after startService. A second startDownload for this URI then returns early
                // instead of starting another download.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns an empty string when there is no current map, for example after onDestroy.
     */
    public String getCacheDirectory ()
    {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }


    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * updates the state and balances the counter; this method changes neither.
     */
    public void cancelDownload (String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheState state = cache.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }


    /**
     * Besides a cached entry, this also requires NetworkPolicy.isDownloadAllowed. It returns true
     * as soon as those hold, before the background delete has finished.
     */
    public boolean deleteCached (final String fileName)
    {
        if (cache != null && fileName != null && fileName.length() > 0 && NetworkPolicy.isDownloadAllowed() && cache.isCached(fileName)) {

            final String path = cache.getPath(fileName);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {

                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean fileDeleted) {
                            // Runs when FileDeleteTask reports back. Only then does the entry lose
                            // availability, return to READY and get the DELETED broadcast.
                            if (fileDeleted) {
                                cache.setAvailable(fileName, false);
                                cache.setState(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, path);
                            } else
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));

                        }
                    });
                    deleteTask.execute(path);
                }
                else
                {
                    // A file already missing from disk is treated as deleted: the entry is reset
                    // at once and no broadcast is sent.
                    cache.setAvailable(fileName, false);
                    cache.setState(fileName, CacheItem.CacheState.READY);
                }
            }

            return true;
        }
        return false;
    }


    // ---------------------------------------------------------------------------------------------
    // Cache item interface
    // ---------------------------------------------------------------------------------------------

    public CacheItem getItem (String uri)
    {
        // Falls back to CacheItem.empty() when there is no map, so addMenuEntries can read a state
        // from the result.
        if (cache != null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    public boolean hasItem (String uri)
    {
        if (cache != null)
            return cache.hasItem(uri);
        return false;
    }

    public boolean isCached (String uri)
    {
        if (cache != null)
            return cache.isCached(uri);
        return false;
    }

    /**
     * Adds the cache entries that every screen's context menu handles in groups 11 to 19: delete
     * for a cached track, cancel for a queued or downloading one, else download and play and
     * download; then play, pause, stop and rewind.
     */
    public void addMenuEntries (ContextMenu menu, int position, String uri)
    {
        // isCached is checked first. A cached item therefore gets the delete entry even if its
        // state is QUEUED or DOWNLOADING.
        CacheItem.CacheState state = getItem(uri).state;
        if (isCached(uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    }

    /**
     * This and the setters below forward to the current map, and do nothing once onDestroy has set
     * it to null.
     */
    public void setState (String fileName, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(fileName, state);
    }

    public void setProgressState (String fileName, int progress, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setProgressState(fileName, progress, state);
    }

    public void setAvailable (String fileName, boolean available)
    {
        if (cache != null)
            cache.setAvailable(fileName, available);
    }

    public void setProgress (String fileName, int progress)
    {
        if (cache != null)
            cache.setProgress(fileName, progress);
    }

    /**
     * This and getFileName return an empty string when there is no current map.
     */
    public String getPath (String fileName)
    {
        if (cache != null)
            return cache.getPath(fileName);
        return "";
    }

    public String getFileName (String fileName)
    {
        if (cache != null)
            return cache.getFileName(fileName);
        return "";
    }


    // =============================================================================================
    // utilities
    // =============================================================================================

    private static String fileNameOf (String fileName)
    {
        // Example: "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", and a name with
        // no separator is returned whole.
        if (fileName == null)
            return "";

        int i = fileName.lastIndexOf('/');
        // A backslash is looked for only when there is no forward slash, so a path with both kinds
        // is split at its last forward slash.
        if (i < 0)
            i = fileName.lastIndexOf('\\');
        return i >= 0 ? fileName.substring(i + 1) : fileName;
    }
}
