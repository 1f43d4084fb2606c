/*
 * Holds the seven values of one status line as immutable fields, with one shared instance that
 * stands for no data.
 */
package com.GalreNia;

/**
 * A live stream server's status, from its SHOUTcast status page.
 */
public class LoadResult {
    /**
     * Compared by identity: a parsed result with all zeros and an empty title is still not this
     * instance.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is on air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Everything after the sixth comma of the status line, trimmed, so it may itself contain
     * commas.
     */
    private final String songTitle;

    public LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no data" value, compared by identity.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
