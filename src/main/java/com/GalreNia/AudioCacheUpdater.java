/*
 * Marks one key in a named cache file as downloaded and available at a given path, and saves the
 * file. It edits the map AudioCacheService already holds for that file, or else loads the file, or
 * else starts an empty map when the file does not exist yet. It then broadcasts SAVED or ERROR,
 * carrying every extra of the request.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that was not the service's current one when the
 * download ended, then reports SAVED with the download's key, path and autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.GalreNia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.GalreNia.extra.KEY";
    private static final String EXTRA_PATH = "com.GalreNia.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // Starts as SAVED; any IOException from loading or saving turns it into ERROR.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // FileNotFoundException is caught on its own so a missing file means a fresh
                    // map. Any other load failure reaches the outer catch and reports ERROR.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException ex) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setAvailable(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written back, so the update is kept on disk even when the map came
            // from the service.
            map.save(this, filename);
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent done = new Intent("com.GalreNia.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras, so receivers get the file name, key, path and whatever
        // autoplay extras the request carried.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
