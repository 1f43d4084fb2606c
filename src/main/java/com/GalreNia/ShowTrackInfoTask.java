/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast and resetting scroll to 0, clears the pending task and item, then
 * removes dialog 3 and shows dialog 2.
 */
package com.GalreNia;

final class ShowTrackInfoTask implements Runnable {

	final Audio628216 owner;
	
	final AudioItem item;
	
	ShowTrackInfoTask (Audio628216 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
