/*
 * Relays an HTML track-info load for one item back to the activity: a finished load goes to
 * showTrackInfo together with the item, while an error only records the failing URL.
 */
package com.GalreNia;

final class Audio628240TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener
{
    final Audio628240 activity;
    final AudioItem item;

    Audio628240TrackLoadListener(Audio628240 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes ERROR_FORMAT and ERROR_NO_PAGE keep the URL in lastHtml; every other code is
        // dropped.
        if (code == HtmlTrackInfoTask.ERROR_FORMAT || code == HtmlTrackInfoTask.ERROR_NO_PAGE)
            activity.lastHtml = url;
    }
}
