/*
 * Fills the owner's track-info fields from a TrackInfo, using empty strings for artist, album and
 * year when it is null. Title and description always come from the item and shoutcast is cleared.
 * It then sets the labels and refreshes the header buttons after showingTrackInfo is set, and
 * shows dialog 2.
 */
package com.GalreNia;

final class Audio628223TrackInfoHandler implements TrackInfoCallback
{
	final  AudioItem							item;
	final Audio628223						owner;

	Audio628223TrackInfoHandler(Audio628223 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.endProgressTickles();
		owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;

		owner.setTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.updateViewHeaderButtons();

		owner.showDialog(2);
	}
}
