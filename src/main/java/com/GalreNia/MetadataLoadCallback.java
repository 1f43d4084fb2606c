package com.GalreNia;

/**
 * Delivers one track's metadata load to the activity for the item given at construction.
 */
final class MetadataLoadCallback implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio628232 activity;
    final AudioItem item;

    MetadataLoadCallback(Audio628232 audio628232, AudioItem audioitem) {
        this.activity = audio628232;
        this.item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // only the messages of error codes -3 and -1 are kept
        if (i == -3 || i == -1) {
            // Other error codes leave any earlier message unchanged.
            this.activity.lastBadHtml = s;
        }
    }

    @Override
    public final void onLoaded(LoadResult metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
