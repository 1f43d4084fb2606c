/*
 * Posted when a track's tags cannot be read. It closes the progress dialog and opens the info
 * dialog showing just the item's title and description. Artist, album, year and stream details are
 * emptied so no earlier values remain.
 */
package com.GalreNia;

final class Audio628220BlankTrackInfoRunnable implements Runnable {
    final Audio628220 activity;
    final AudioItem item;

    Audio628220BlankTrackInfoRunnable(Audio628220 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same steps as the track info callback with empty details, but here
        // pendingTrackItem is cleared before the fields are filled rather than after.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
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
