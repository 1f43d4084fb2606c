/*
 * Receives fetched TrackInfo and fills the owner's track-info fields, then swaps dialog 3 for
 * dialog 2. Title and description always come from the item. Artist, album and year come from info
 * when it is present.
 */
package com.GalreNia;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio628213 owner;
    final AudioItem item;

    TrackInfoReceiver(Audio628213 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}
