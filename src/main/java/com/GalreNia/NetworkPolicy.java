/*
 * Two static checks on the folder named by AudioCacheMap, made at the moment they are called.
 */
package com.GalreNia;

import java.io.File;

/**
 * When the audio cache may be used. Both rules look at the cache folder: downloads, and the
 * deletes that go with them, need a folder that can take files; cached files can be kept only
 * while the folder can be read.
 */
public class NetworkPolicy {
    public static boolean isDownloadAllowed() {
        File folder = new File(AudioCacheMap.cacheDirectory());
        // mkdirs runs only when the folder is missing; a plain file in its place fails both tests.
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    public static boolean isCacheAllowed() {
        return new File(AudioCacheMap.cacheDirectory()).canRead();
    }
}
