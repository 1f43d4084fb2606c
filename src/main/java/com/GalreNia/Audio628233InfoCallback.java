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

    /**
     * Fills the track info fields from the item and the result, then shows the dialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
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
        // The fields are set before this call, so the updated views and dialog 2 show the new
        // values.
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshViews();
        activity.showDialog(2);
    }
}
