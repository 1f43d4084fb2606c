/*
 * Receives the TrackInfo for one AudioItem and fills the activity's track-info fields: title and
 * description come from the item, and artist, album and year come from the info, or are empty
 * strings when the info is null. It then clears infoTask and trackInfoItem, removes dialog 3 and
 * shows dialog 2.
 */
package com.GalreNia;

final class Audio628233InfoCallback implements TrackInfoCallback
{
    final AudioItem item;
    private final Audio628233 activity;

    Audio628233InfoCallback(Audio628233 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A new info dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
