/*
 * Looks up a track's tags on a background thread with MediaMetadataRetriever and hands them to a
 * TrackInfoCallback on the main thread. doInBackground opens the source, readTags turns the four
 * tags into a TrackInfo or null, and release frees the retriever whatever happened. onPostExecute
 * then passes the result, null included, to the callback.
 */
package com.GalreNia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a file path or a remote URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote URLs go through the overload that takes a header map, here an empty one;
            // anything else is opened as a path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException ex) {
            // A source that cannot be opened or read gives null, the same result as a file without
            // tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * Null when the file has none of the four tags.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return (info.title == null && info.artist == null && info.album == null && info.year == null ? null : info);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
    }
}
