/*
 * Receives track info for one item and fills the owner's track-info fields before opening dialog
 * 2. Artist, album and year come from the TrackInfo when one is given and are blanked when it is
 * null. In both cases dialog 3 is removed first, title and description come from the item, and the
 * dialog is refreshed after the fields are set.
 */
package com.GalreNia;

final class Audio628256TrackInfoListener implements TrackInfoCallback
{
	final Audio628256 owner;
	final AudioItem item;
	
	Audio628256TrackInfoListener(Audio628256 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		if (trackInfo != null)
		{
			owner.removeDialog(3);
			Audio628256.clearTrackInfoState(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio628256.updateTrackInfoViews(owner);
			owner.showingTrackInfo = true;
			Audio628256.refreshTrackInfoDialog(owner);
			owner.showDialog(2);
		}
		else
		{
			owner.removeDialog(3);
			Audio628256.clearTrackInfoState(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio628256.updateTrackInfoViews(owner);
			owner.showingTrackInfo = true;
			Audio628256.refreshTrackInfoDialog(owner);
			owner.showDialog(2);
		}
	}
}
