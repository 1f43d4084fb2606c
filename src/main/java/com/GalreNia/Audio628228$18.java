package com.GalreNia;

/**
 * Fallback that shows the item's name and location with blank artist, album, genre and comment.
 */
final class Audio628228$18
	implements Runnable
{
	final Audio628228 activity;
	final AudioItem item;

	Audio628228$18(Audio628228 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio628228.clearTrackInfoTask(activity);
		Audio628228.resetTrackInfoDialog(activity);
		activity.trackLocation = item.location;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackName = item.name;
		Audio628228.updateTrackInfoViews(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
