package com.GalreNia;

final class Audio628255$18 implements Runnable {
	final Audio628255 outer;
	final AudioItem item;

	Audio628255$18(Audio628255 paramAudio628255, AudioItem paramAudioItem) {
		this.outer = paramAudio628255;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// This path shows only the item's own title and description, with every looked-up field
		// cleared to an empty string.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null; this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// showingTrackInfo is set before dialog 2 is shown.
		this.outer.showDialog(2);
	}
}
