/*
 * Shows track info built only from the item. It closes dialog 3, ends progress tickles and
 * refreshes the header buttons, then sets the title and description from the item and clears
 * artist, album, year and shoutcast before showing dialog 2.
 */
package com.GalreNia;

final class Audio628223ShowTrackRunnable implements Runnable
{
	final Audio628223						owner;
	final  AudioItem							item;

	Audio628223ShowTrackRunnable(Audio628223 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.endProgressTickles();
		owner.updateViewHeaderButtons();

		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;

		owner.setTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
