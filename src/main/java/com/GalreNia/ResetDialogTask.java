package com.GalreNia;

final class ResetDialogTask
    implements Runnable {
final Audio628218 activity;
final AudioItem item;

/**
 * Shows the track info dialog with only the item's own title and description.
 *
 * @param activity A reference to the current {@link Audio628218} activity.
 * @param item The current {@link AudioItem} object being used.
 */
ResetDialogTask(final Audio628218 activity, final AudioItem item)
{
    this.activity = activity;
    this.item = item;
}

@Override
public final void run()
{
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingItem = null;

    // Only the item's own title and description are kept; every other field is blanked.
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;

    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
}

}
