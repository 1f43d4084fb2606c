/*
 * Copies a TrackInfo result, plus the title and description of the item captured at construction,
 * into the activity's track-info fields. It then clears the running task and the pending item, and
 * shows dialog 2 after dismissing dialog 3.
 */
package com.GalreNia;

final class TrackInfoCallbackImpl
    implements TrackInfoCallback
{

    final Audio628232 activity;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio628232 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track are not kept.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
