/*
 * Declares operations on an audio cache whose records are keyed by URI: starting and cancelling
 * downloads, querying and deleting cached files, and setting a record's state, progress and
 * availability. Only selectFile and mergeAndDelete take a file name instead of a URI.
 */
package com.GalreNia;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi {
    boolean download(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getCacheDirectory();

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    void setState(String uri, CacheItem.CacheState state);

    void setProgressState(String uri, int progress, CacheItem.CacheState state);

    void setAvailable(String uri, boolean available);

    void setProgress(String uri, int progress);

    String getPath(String uri);

    String getFileName(String uri);

    void selectFile(String filename);

    void mergeAndDelete(String filename);
}
