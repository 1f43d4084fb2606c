/*
 * Passes a loaded track result to the activity's showTrackInfo; on error codes -3 or -1 it keeps
 * the message in lastBadHtml and ignores other codes.
 */
package com.GalreNia;

final class Audio628233LoadListener implements HtmlTrackInfoTask.TrackLoadListener
{
    final AudioItem item;
    private final Audio628233 activity;

    Audio628233LoadListener(Audio628233 activity, AudioItem item)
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
    public final void onError(String message, int code)
    {
        if (code == -3 || code == -1)
            activity.lastBadHtml = message;
    }
}
