/*
 * Reads a bundled asset's tags in doInBackground and hands the result, or null on failure, to the
 * callback in onPostExecute.
 */
package com.GalreNia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task closes the descriptor it is given.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor asset = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick the asset's own slice of the file that the
            // descriptor refers to.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return StreamTrackInfoTask.readTags(retriever);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            StreamTrackInfoTask.release(retriever);
            try {
                asset.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
