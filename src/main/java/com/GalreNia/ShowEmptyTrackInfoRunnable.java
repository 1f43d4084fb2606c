/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and resetting
 * the owner's track-info state and spinner.
 */
package com.GalreNia;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio628226 owner;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Audio628226 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.hideTrackInfoSpinner();
        // Display the results dialog, but with the default values.
        owner.m_trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so that no values left from
        // an earlier lookup are shown.
        owner.m_trackInfoArtist = "";
        owner.m_trackInfoAlbum = "";
        owner.m_trackInfoYear = "";
        owner.m_trackInfoShoutcast = "";
        owner.m_trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.m_showingTrackInfo = true;
        owner.showDialog(2);
    }
}
