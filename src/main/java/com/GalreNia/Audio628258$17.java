package com.GalreNia;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio628258 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio628258 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Closes dialog 3 before showing dialog 2 with this item's details.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio628258.clearTrackLoading(owner);

        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are
        // never shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio628258.prepareTrackInfo(owner);

        owner.showingTrackInfo = true;
        Audio628258.refreshTrackInfoText(owner);
        owner.showDialog(2);
    }
}
