/*
 * Callback for a finished track-info lookup on one playlist item. It closes progress dialog 3,
 * resets the track-info state, fills the fields from the item and the optional info, then marks
 * the info as showing, prepares and opens dialog 2.
 */
package com.GalreNia;

final class Audio628240TrackInfoCallback implements TrackInfoCallback
{
    final Audio628240 activity;
    final AudioItem item;

    Audio628240TrackInfoCallback(Audio628240 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Closes dialog 3 and opens dialog 2 last, once every field is set.
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        // The title always comes from the playlist item; the TrackInfo contributes only artist,
        // album and year.
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty instead of keeping values from
        // an earlier item.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called after the fields are assigned so it reads the new values.
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
