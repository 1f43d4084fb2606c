/*
 * Opens track info dialog 2 of Audio628238 for one track with no fetched metadata. It removes
 * progress dialog 3, clears infoTask and pendingItem, keeps only the track's title and
 * description, blanks the other fields, resets the scroll offset to 0 and marks the dialog as
 * showing.
 */
package com.GalreNia;

final class Audio628238BlankTrackInfoRunnable implements Runnable {

	Audio628238BlankTrackInfoRunnable(final Audio628238 activity, final AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	final Audio628238 activity;
	final AudioItem track;

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
