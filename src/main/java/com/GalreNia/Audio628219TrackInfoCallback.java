/*
 * Receives the result of a tag lookup for one item and copies it into the activity's track-info
 * fields before opening the info dialog. Every field is set before showDialog, so the dialog never
 * sees a mix of old and new values.
 */
package com.GalreNia;

final class Audio628219TrackInfoCallback implements TrackInfoCallback
{
    final Audio628219 activity;
    final AudioItem item;
    
    Audio628219TrackInfoCallback(final Audio628219 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        // Clearing the task records that no lookup is running any more.
        this.activity.mTrackInfoTask = null;
        // The title always comes from the item, never from the tags.
        this.activity.mTrackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.activity.mTrackInfoArtist = trackInfo.artist;
            this.activity.mTrackInfoAlbum = trackInfo.album;
            this.activity.mTrackInfoYear = trackInfo.year;
        }
        else {
            this.activity.mTrackInfoArtist = "";
            this.activity.mTrackInfoAlbum = "";
            this.activity.mTrackInfoYear = "";
        }
        // This is always cleared for items looked up here.
        this.activity.mTrackInfoShoutcast = "";
        this.activity.mTrackInfoDescription = this.item.description;
        // Each new result starts the description at the top.
        this.activity.mTrackInfoScrollY = 0;
        this.activity.mShowingTrackInfo = true;
        // Runs after the fields and views are filled, which is the reverse of the order used in
        // the Runnable that shows the item alone.
        this.activity.mTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
