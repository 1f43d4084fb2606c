/*
 * Listener tied to one Audio628258 activity and one AudioItem for an HtmlTrackInfoTask; onLoaded
 * passes the result with the stored item to showTrackInfo.
 */
package com.GalreNia;

/**
 * Relays a loaded result to the activity. On error, it keeps the URL only for the two codes
 * below.
 */
final class Audio628258TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio628258 activity;
    final AudioItem item;

    Audio628258TrackLoadListener(Audio628258 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only these response codes keep the URL
        if (responseCode == HtmlTrackInfoTask.ERROR_FORMAT || responseCode == HtmlTrackInfoTask.ERROR_NO_PAGE) {
            // A later qualifying error overwrites the stored URL; other codes leave it as it was.
            activity.lastBadHtml = url;
        }
    }
}
