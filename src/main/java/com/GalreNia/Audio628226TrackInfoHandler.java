/*
 * Takes the fetched details for the item given at construction and shows them through the owner's
 * instance methods: it resets the track-info state, writes the m_ fields, updates the views, sets
 * m_showingTrackInfo, hides the spinner and opens dialog 2.
 */
package com.GalreNia;

final class Audio628226TrackInfoHandler implements TrackInfoCallback {
    final Audio628226 owner;
    final AudioItem item;

    Audio628226TrackInfoHandler(Audio628226 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Display the track's info in a dialog.
        owner.resetTrackInfoState();
        owner.m_trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year. The
        // shoutcast field is always cleared.
        if (trackInfo != null) {
            owner.m_trackInfoArtist = trackInfo.artist;
            owner.m_trackInfoAlbum = trackInfo.album;
            owner.m_trackInfoYear = trackInfo.year;
        } else {
            owner.m_trackInfoArtist = "";
            owner.m_trackInfoAlbum = "";
            owner.m_trackInfoYear = "";
        }
        owner.m_trackInfoShoutcast = "";
        owner.m_trackInfoDescription = item.description;
        // Called only after every field, including the description, has been assigned.
        owner.updateTrackInfoViews();
        owner.m_showingTrackInfo = true;
        // The spinner is hidden after the flag is set and just before dialog 2 opens.
        owner.hideTrackInfoSpinner();
        // Show the track info dialog.
        owner.showDialog(2);
    }
}
