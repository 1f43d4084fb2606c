/*
 * Takes the fetched details for the item captured at construction, writes them into the activity's
 * track-info fields together with the item's title and description, and opens dialog 2 after
 * closing dialog 3.
 */
package com.GalreNia;

final class Audio628231TrackInfoCallback implements TrackInfoCallback {

	Audio628231TrackInfoCallback(Audio628231 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio628231 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
    	// Only the task reference is cleared here; the item reference is cleared later, after the
    	// flag is set, unlike the blank runnable, which clears both before writing any field.
    	Audio628231.clearTrackInfoTask(this.activity);
    	this.activity.trackInfoTitle = this.item.title;
        // Blanking the fields when trackInfo is null keeps a previous item's artist, album and
        // year from showing.
        if (trackInfo != null) {
          this.activity.trackInfoArtist = trackInfo.artist;
          this.activity.trackInfoAlbum = trackInfo.album;
          this.activity.trackInfoYear = trackInfo.year;
        } else {
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
        }
        // Always cleared, whether or not trackInfo is present.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio628231.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio628231.clearTrackInfoItem(this.activity);
        // All track-info fields and showingTrackInfo are assigned before showDialog(2).
        this.activity.showDialog(2);
	}
}
