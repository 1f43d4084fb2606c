/*
 * Receives fetched track info for the owner's dialog. Artist, album and year come from trackInfo,
 * or are blanked when it is null, while title and description come from the item; it then clears
 * the task and pending item and shows dialog 2.
 */
package com.GalreNia;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio628235 owner;
	final AudioItem item;

	TrackInfoDialogCallback(final Audio628235 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.artistText = trackInfo.artist;
			owner.albumText = trackInfo.album;
			owner.yearText = trackInfo.year;
		} else {			
			owner.artistText = "";
			owner.albumText = "";
			owner.yearText = "";
		}
													
		owner.shoutcastText = "";
		owner.descriptionText = item.description;
		owner.scrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;									
		owner.showDialog(2);
	}
}
