/*
 * Fills the activity's track-info fields from a lookup result, clears the pending task and item,
 * removes dialog 3 and shows dialog 2. A null result blanks artist, album and year, while title
 * and description always come from the item.
 */
package com.GalreNia;

/**
 * Handler to pull up the dialog with an item's track information.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {
	final Audio628217 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio628217 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if(info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}
}
