/*
 * A plain mutable record with public fields. They default to NONE, an empty file name, not
 * available and progress 0.
 */
package com.GalreNia;

/**
 * The cache's record of one URI: its download or playback state, the file it is stored in,
 * whether that file is complete, and the playback position to resume from.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance: writing to the fields of the record that empty() returns changes them
     * for every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean available;
    public int progress;

    /**
     * The shared record of a URI the cache does not know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
