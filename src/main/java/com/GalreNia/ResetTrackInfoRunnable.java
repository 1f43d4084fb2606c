package com.GalreNia;

/**
 * Handler to empty out track information when no track info is available
 * for it.
 */
final class ResetTrackInfoRunnable implements Runnable {
	final Audio628217 audio;
	final AudioItem item;
	
	ResetTrackInfoRunnable(Audio628217 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Show item properties
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingItem = null;
		// Only the title and description come from the item. The other fields are blanked so that
		// nothing from a previous track remains.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
