/*
 * IntentService that turns each intent into exactly one local broadcast about loading a saved
 * cache map. onHandleIntent handles the intents one at a time, registers the map with
 * AudioCacheService only when AudioCacheMap.load succeeds, and on failure registers nothing but
 * still broadcasts.
 */
package com.GalreNia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map on the worker thread and registers the map under the file's name
 * with AudioCacheService before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.GalreNia.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.GalreNia.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        // Example: a successful load sends the action
        // com.GalreNia.AudioCacheLoader.broadcast.LOADED.
        Intent done = new Intent("com.GalreNia.AudioCacheLoader.broadcast." + result);
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must include CATEGORY_DEFAULT.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is echoed back unchanged, or false when the request lacked it.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
