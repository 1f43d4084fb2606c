/*
 * Passes the results of an HtmlTrackInfoTask load to the Audio628232 activity, together with the
 * item captured at construction.
 */
package com.GalreNia;

final class MetadataLoadCallback implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio628232 activity;
    final AudioItem item;

    MetadataLoadCallback(Audio628232 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // only the messages of error codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            // Only the url is recorded; any other error code leaves lastBadHtml unchanged.
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onLoaded(LoadResult metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
