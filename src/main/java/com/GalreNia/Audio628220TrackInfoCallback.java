/*
 * Applies a finished tag lookup to the activity. It clears the running task, copies the item's
 * title and description plus any tag values into the track-info fields, and then opens the info
 * dialog.
 */
package com.GalreNia;

final class Audio628220TrackInfoCallback implements TrackInfoCallback {
    final Audio628220 activity;
    final AudioItem item;

    Audio628220TrackInfoCallback(Audio628220 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is filled and shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Stream details never apply to a tag lookup, so that section is emptied.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
