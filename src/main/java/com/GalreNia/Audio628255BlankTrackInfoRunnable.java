/*
 * Runnable that finishes a track-info request on an Audio628255 activity without a lookup result:
 * it closes dialog 3, drops the activity's references in trackInfoTask and pendingItem, writes all
 * six fields, resets trackInfoScrollY and shows dialog 2.
 */
package com.GalreNia;

final class Audio628255BlankTrackInfoRunnable implements Runnable {
	final Audio628255 activity;
	final AudioItem item;

	Audio628255BlankTrackInfoRunnable(Audio628255 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path shows only the item's own title and description, with every looked-up field
		// cleared to an empty string.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null; this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// trackInfoScrollY goes back to 0 on this path just as it does in the callback.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// showingTrackInfo is set before dialog 2 is shown.
		this.activity.showDialog(2);
	}
}
