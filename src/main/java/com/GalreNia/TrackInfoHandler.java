/*
 * Callback that copies received TrackInfo into the owner's track-info fields for one AudioItem,
 * clears the pending task and item, then removes dialog 3 and shows dialog 2.
 */
package com.GalreNia;

final class TrackInfoHandler implements TrackInfoCallback {

	final Audio628216 owner;
	
	final AudioItem item;
	
	TrackInfoHandler(Audio628216 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see com.GalreNia.TrackInfoCallback#setTrackInfo(com.GalreNia.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings instead of keeping earlier values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

}
