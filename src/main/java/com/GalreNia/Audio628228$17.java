package com.GalreNia;

final class Audio628228$17
	implements TrackInfoCallback
{
	final Audio628228 activity;
	final AudioItem item;

	Audio628228$17(Audio628228 activity, AudioItem item)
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
		activity.trackLocation = item.location;

		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		}

		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}

		activity.trackComment = "";
		activity.trackName = item.name;
		Audio628228.updateTrackInfoViews(activity);
		// Set before showDialog so the shown state is recorded when the dialog opens.
		activity.trackInfoShown = true;
		Audio628228.resetTrackInfoDialog(activity);
		activity.showDialog(2);
		return;
	}
}
