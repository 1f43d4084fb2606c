/*
 * Callback that applies a track-info lookup for one AudioItem to an Audio628258 activity: title
 * and description come from the item, artist, album and year from the result, with the activity's
 * static helpers called in a fixed order around these writes.
 */
package com.GalreNia;

final class Audio628258TrackInfoCallback implements TrackInfoCallback {

    final Audio628258 activity;
    final AudioItem item;

    Audio628258TrackInfoCallback(Audio628258 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes the wait-for-track dialog before showing the track info dialog with this item's
     * details.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio628258.WAIT_FOR_TRACK_DIALOG_ID);
        // clearTrackLoading follows removal of the wait dialog and comes before any field is
        // written.
        Audio628258.clearTrackLoading(activity);

        activity.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are
        // never shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // No field of trackInfo feeds shoutcast, so it is blanked on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio628258.prepareTrackInfo(activity);

        activity.showingTrackInfo = true;
        // refreshTrackInfoText runs once all fields and the flag are set, so it sees this item's
        // values.
        Audio628258.refreshTrackInfoText(activity);
        activity.showDialog(Audio628258.TRACK_INFO_DIALOG_ID);
    }
}
