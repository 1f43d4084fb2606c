package com.GalreNia;

final class Audio628231$18 implements Runnable {
	Audio628231$18(Audio628231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio628231 audio;
	final AudioItem item;
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
        Audio628231.access$5300(audio);
        Audio628231.access$5500(audio);
        // Same fields as when track info arrives, but only title and description are kept.
        // Everything else is blanked.
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio628231.access$5100(this.audio);
        audio.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog(2), as in the track-info path.
        audio.showDialog(2);
	}
}
