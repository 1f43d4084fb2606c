/*
 * Shows dialog 2 for an item with only its title and description. It first removes dialog 3 and
 * resets and refreshes the owner's track-info state, then blanks artist, album, year and shoutcast
 * and marks info as showing.
 */
package com.GalreNia;

final class Audio628256ShowInfoRunnable implements Runnable
{
	final Audio628256 owner;
	final AudioItem item;

	Audio628256ShowInfoRunnable(Audio628256 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio628256.clearTrackInfoState(owner);
        Audio628256.refreshTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio628256.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
