/*
 * Delivers a metadata task's TrackInfo for one item to Audio628236. It removes progress dialog 3,
 * drops the task reference, copies artist, album and year from the TrackInfo, takes title and
 * description from the item, and opens dialog 2 scrolled to the top.
 */
package com.GalreNia;

final class Audio628236TrackInfoCallback
implements TrackInfoCallback
{
	final Audio628236 activity;
	final AudioItem item;


	Audio628236TrackInfoCallback(Audio628236 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		Audio628236.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// A null info means no metadata came back, and empty strings then replace whatever an
		// earlier track left in these fields.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on every call.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio628236.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio628236.clearTrackInfoItem(activity);
		activity.showDialog(2);
	}
}
