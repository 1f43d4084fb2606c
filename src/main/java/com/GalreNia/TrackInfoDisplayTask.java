/*
 * Fills the owner's track-info fields from the item alone, with empty artist, album, year and
 * shoutcast text and the scroll at the top. It then closes dialog 3 and shows dialog 2.
 */
package com.GalreNia;

final class TrackInfoDisplayTask implements Runnable {
    final Audio628213 owner;
    final AudioItem item;

    TrackInfoDisplayTask(Audio628213 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clearing the task and the pending item marks the request as finished, so a new
        // track-info request can start.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
