/*
 * Called once with a lookup's result, which may be null.
 */
package com.GalreNia;

/**
 * Receives the tags a lookup found: null when the file has none or cannot be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
