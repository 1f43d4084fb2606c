/*
 * Connects a stream-page lookup to its activity. A loaded result goes to showTrackInfo with the
 * captured item, and the location of certain failures is recorded in lastBadHtml.
 */
package com.GalreNia;

final class Audio628220TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio628220 activity;
    final AudioItem item;

    Audio628220TrackLoadListener(Audio628220 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String webUrl, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored here.
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = webUrl;
    }
}
