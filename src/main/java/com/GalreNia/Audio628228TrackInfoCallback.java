/*
 * Copies the fetched details for the item captured at construction into the activity's track-info
 * fields and opens dialog 2. Here resetTrackInfoDialog runs after the fields and flag are set,
 * whereas the blank runnable calls it before writing them.
 */
package com.GalreNia;

final class Audio628228TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio628228 activity;
	final AudioItem item;

	Audio628228TrackInfoCallback(Audio628228 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Clears the task before filling the fields, so the shown dialog reflects this item.
		activity.removeDialog(3);
		Audio628228.clearTrackInfoTask(activity);
		activity.trackInfoDescription = item.description;

		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}

		else
		{
			// A null trackInfo blanks these three with empty strings instead of leaving the
			// previous item's values.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoTitle = item.title;
		Audio628228.updateTrackInfoViews(activity);
		// Set before showDialog so the shown state is recorded when the dialog opens.
		activity.showingTrackInfo = true;
		Audio628228.resetTrackInfoDialog(activity);
		activity.showDialog(2);
		return;
	}
}
