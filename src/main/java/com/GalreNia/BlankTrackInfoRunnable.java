package com.GalreNia;

final class BlankTrackInfoRunnable implements Runnable {
	final AudioItem item;

	BlankTrackInfoRunnable(Audio628237 audio, AudioItem a) {
        owner = audio;
		item = a;
    }
    final Audio628237 owner;

	@Override
	public final void run() {
		// Same result as a null TrackInfo, but prepareTrackInfoDialog runs before the fields are
		// set rather than after.
		this.owner.removeDialog(3);
		Audio628237.finishTrackInfoLoading(this.owner);
		Audio628237.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio628237.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
