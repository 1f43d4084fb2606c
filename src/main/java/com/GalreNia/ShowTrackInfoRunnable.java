/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast text, then resets scrolling, clears the pending request and shows dialog 2.
 */
package com.GalreNia;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio628235 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio628235 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.artistText = "";
		owner.albumText = "";
		owner.yearText = "";
		owner.shoutcastText = "";
		owner.descriptionText = item.description;
		owner.scrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);			
	}
}
