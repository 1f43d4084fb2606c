package com.GalreNia;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio628226 owner;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Audio628226 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void run() {
        // Ends in the same state as TrackInfoHandler with a null trackInfo, but the spinner is
        // hidden before the fields are set.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.hideTrackInfoSpinner();
        // Display the results dialog, but with the default values.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
