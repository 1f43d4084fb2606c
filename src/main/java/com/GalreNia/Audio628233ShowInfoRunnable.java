/*
 * Shows track info from the item alone: removes dialog 3, clears infoTask and trackInfoItem, takes
 * title and description from the item, blanks artist, album, year and shoutcast, resets the scroll
 * and shows dialog 2.
 */
package com.GalreNia;

final class Audio628233ShowInfoRunnable implements Runnable
{
    final AudioItem item;
    private final Audio628233 activity;

    Audio628233ShowInfoRunnable(Audio628233 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
