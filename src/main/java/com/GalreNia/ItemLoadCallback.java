package com.GalreNia;

/**
 * A resolved track is shown for the item this callback was built with. Errors only ever change the
 * status text.
 */
final class ItemLoadCallback
    implements HtmlTrackInfoTask.TrackLoadListener {
final Audio628218 activity;
final AudioItem item;

/**
 * Handles the details of updating the UI after the {@link LoadResult} object for the
 * current track has been loaded.
 *
 * @param activity A reference to the current {@link Audio628218} activity.
 * @param item The current {@link AudioItem} object being used.
 */
ItemLoadCallback(final Audio628218 activity, final AudioItem item)
{
    this.activity = activity;
    this.item = item;
}

@Override
public final void onLoaded(LoadResult trackMeta)
{
    activity.showTrackInfo(item, trackMeta);
}

// only error codes -3 and -1 keep their message as status text
@Override
public final void onError(String errorMsg, int errorCode)
{
    if ((errorCode == -3) || (errorCode == -1))
    {
        // The message replaces the previous status text; no view is refreshed here.
        activity.lastStatusHtml = errorMsg;
    }
}

}
