package com.GalreNia;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audio628226 owner;
    final AudioItem item;

    TrackInfoHandler(Audio628226 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Display the track's info in a dialog.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year. The
        // shoutcast field is always cleared.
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
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoSpinner();
        // Show the track info dialog.
        owner.showDialog(2);
    }
}
