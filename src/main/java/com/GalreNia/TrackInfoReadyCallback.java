/*
 * Fills the owner's track-info fields from a TrackInfo and its AudioItem, then replaces dialog 3
 * with dialog 2. A null TrackInfo leaves artist, album and year empty; shoutcast is blanked,
 * scroll reset to 0, and pendingTask and pendingItem cleared.
 */
package com.GalreNia;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final AudioItem item;

	TrackInfoReadyCallback(Audio628237 audio, AudioItem audioItem) {
        owner = audio;
		item = audioItem;
    }
    final Audio628237 owner;

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (ti != null) {
			this.owner.trackInfoArtist = ti.artist;
			this.owner.trackInfoAlbum = ti.album;
			this.owner.trackInfoYear = ti.year;
		} else {
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
	}
}
