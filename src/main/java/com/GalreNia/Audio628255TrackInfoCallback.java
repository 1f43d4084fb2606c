/*
 * Callback that turns a TrackInfo result for one AudioItem into the Audio628255 activity's
 * track-info fields and shows dialog 2; title and description always come from the item, while
 * artist, album and year come from the result or become empty strings when it is null.
 */
package com.GalreNia;

final class Audio628255TrackInfoCallback implements TrackInfoCallback {
	final Audio628255 activity;
	final AudioItem item;

	Audio628255TrackInfoCallback(Audio628255 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the loading state is cleared and dialog 2 is shown.
		this.activity.removeDialog(3);
		// Nulling trackInfoTask and pendingItem here matches the blank runnable, so either way of
		// finishing leaves both null.
		this.activity.trackInfoTask = null; this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast is blanked whatever the result holds.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The display is reset after all fields are set, so it picks up the values written above.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
