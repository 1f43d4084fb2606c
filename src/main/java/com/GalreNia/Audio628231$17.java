package com.GalreNia;

final class Audio628231$17 implements TrackInfoCallback {

	Audio628231$17(Audio628231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio628231 audio;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
    	Audio628231.access$5300(this.audio);
    	this.audio.trackInfoTitle = this.item.title;
        // Blanking the fields when trackInfo is null keeps a previous item's artist, album and
        // year from showing.
        if (trackInfo != null) {
          this.audio.trackInfoArtist = trackInfo.artist;
          this.audio.trackInfoAlbum = trackInfo.album;
          this.audio.trackInfoYear = trackInfo.year;
        } else {
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.trackInfoYear = "";
        }
        // Always cleared, whether or not trackInfo is present.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio628231.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio628231.access$5500(this.audio);
        // All track-info fields and showingTrackInfo are assigned before showDialog(2).
        this.audio.showDialog(2);
	}
}
