/*
 * Runnable that shows the track-info dialog of an Audio628258 activity with only the item's title
 * and description: it removes the wait-for-track dialog, calls the activity's static helpers,
 * blanks artist, album, year and shoutcast, and shows TRACK_INFO_DIALOG_ID.
 */
package com.GalreNia;

final class Audio628258BlankTrackInfoRunnable implements Runnable {
    final Audio628258 activity;
    final AudioItem item;

    Audio628258BlankTrackInfoRunnable(Audio628258 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio628258.WAIT_FOR_TRACK_DIALOG_ID);
        Audio628258.clearTrackLoading(activity);
        // refreshTrackInfoText is called here before the fields change, whereas the callback calls
        // it after them.
        Audio628258.refreshTrackInfoText(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio628258.prepareTrackInfo(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(Audio628258.TRACK_INFO_DIALOG_ID);
    }
}
