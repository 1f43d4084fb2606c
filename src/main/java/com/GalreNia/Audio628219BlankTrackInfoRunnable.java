/*
 * Posted when a track's details cannot be read. It closes the progress dialog and opens the info
 * dialog with only the item's title and description, emptying every other field so nothing from an
 * earlier track remains.
 */
package com.GalreNia;

final class Audio628219BlankTrackInfoRunnable implements Runnable
{
    final Audio628219 activity;
    final AudioItem item;
    
    Audio628219BlankTrackInfoRunnable(final Audio628219 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the item's own title and description with no looked-up details.
        // mTrackInfoItem is cleared before the fields are set.
        this.activity.removeDialog(3);
        this.activity.mTrackInfoTask = null;
        this.activity.mTrackInfoItem = null;
        this.activity.mTrackInfoTitle = this.item.title;
        this.activity.mTrackInfoArtist = "";
        this.activity.mTrackInfoAlbum = "";
        this.activity.mTrackInfoYear = "";
        this.activity.mTrackInfoShoutcast = "";
        this.activity.mTrackInfoDescription = this.item.description;
        // The scroll offset is reset so the new description starts at the top.
        this.activity.mTrackInfoScrollY = 0;
        this.activity.mShowingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
