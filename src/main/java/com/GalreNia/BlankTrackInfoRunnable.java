package com.GalreNia;

final class BlankTrackInfoRunnable implements Runnable {
	final AudioItem item;

	BlankTrackInfoRunnable(Audio628237 audio, AudioItem audioItem) {
        owner = audio;
		item = audioItem;
    }
    final Audio628237 owner;

	@Override
	public final void run() {
		// Same result as a null TrackInfo, but pendingItem is cleared before the fields are
		// set rather than after.
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
