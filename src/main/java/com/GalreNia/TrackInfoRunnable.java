/*
 * Fills the activity's track-info fields from the captured item alone, setting artist, album, year
 * and shoutcast to empty strings. This gives the same fields as TrackInfoCallbackImpl with a null
 * result.
 */
package com.GalreNia;

final class TrackInfoRunnable
    implements Runnable
{

    final Audio628232 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio628232 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Unlike in TrackInfoCallbackImpl, the pending item is cleared before the fields are set.
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Resets the stored scroll offset to 0, so each newly shown item starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
