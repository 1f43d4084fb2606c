/*
 * Opens dialog 2 for one item when no details were fetched, after closing dialog 3 and clearing
 * the activity's task and item references. The fields are declared after the constructor but are
 * final and assigned once there.
 */
package com.GalreNia;

final class Audio628231BlankTrackInfoRunnable implements Runnable {
	Audio628231BlankTrackInfoRunnable(Audio628231 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio628231 activity;
	final AudioItem item;
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
        Audio628231.clearTrackInfoTask(activity);
        Audio628231.clearTrackInfoItem(activity);
        // Same fields as when track info arrives, but only title and description are kept.
        // Everything else is blanked.
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // The scroll is reset after all fields are written and before the flag is set.
        Audio628231.resetTrackInfoScroll(this.activity);
        activity.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog(2), as in the track-info path.
        activity.showDialog(2);
	}
}
