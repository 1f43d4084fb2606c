/*
 * Saves the cache map that AudioCacheService holds under a file name back to that file, on the
 * IntentService worker thread. It then sends a local broadcast that ends in SAVED or ERROR and
 * carries the file name. The foreground notification lasts from onCreate to onDestroy, so it
 * covers every queued request.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, on the worker thread and in
 * the foreground, since it is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.GalreNia.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getCacheMap can return null when no map is registered under this name; nothing is then
        // written and the result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a missing map and a failed save report the same way, and only a save
        // that completes reports SAVED.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The outcome is part of the action name, so a listener filters for the SAVED or ERROR
        // action rather than reading an extra.
        Intent done = new Intent("com.GalreNia.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
