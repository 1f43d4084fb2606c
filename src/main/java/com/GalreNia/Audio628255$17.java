package com.GalreNia;

final class Audio628255$17 implements TrackInfoCallback {
	final Audio628255 outer;
	final AudioItem item;

	Audio628255$17(Audio628255 paramAudio628255, AudioItem paramAudioItem) {
		this.outer = paramAudio628255;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before the loading state is cleared and dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null; this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The display is reset after all fields are set, so it picks up the values written above.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
