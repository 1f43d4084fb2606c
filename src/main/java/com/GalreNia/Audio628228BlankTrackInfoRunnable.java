/*
 * Runs the no-details path for one item: after dialog 3 closes, it clears the task, resets the
 * dialog state, writes the description and title from the item with the rest empty, updates the
 * views and opens dialog 2.
 */
package com.GalreNia;

/**
 * Fallback that shows the item's name and location with blank artist, album, genre and comment.
 */
final class Audio628228BlankTrackInfoRunnable
	implements Runnable
{
	final Audio628228 activity;
	final AudioItem item;

	Audio628228BlankTrackInfoRunnable(Audio628228 activity, AudioItem item)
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
		activity.trackInfoDescription = item.description;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoTitle = item.title;
		Audio628228.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
