/*
 * Connects a stream-page lookup to its activity. A loaded result is forwarded to showTrackInfo
 * together with the item captured at construction, and the location of certain failures is stored
 * in mLastBad7Html.
 */
package com.GalreNia;

final class Audio628219TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener
{
    final Audio628219 activity;
    final AudioItem item;
    
    Audio628219TrackLoadListener(final Audio628219 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final LoadResult trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 record the URL in mLastBad7Html. All other error codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.mLastBad7Html = url;
        }
    }
}
