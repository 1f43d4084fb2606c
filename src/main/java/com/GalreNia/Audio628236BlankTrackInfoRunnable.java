/*
 * Shows dialog 2 of Audio628236 for one item without any fetched metadata. It removes progress
 * dialog 3, clears the task and item through the activity's static helpers, keeps only the item's
 * title and description, blanks the other fields, resets the scroll offset and sets
 * showingTrackInfo before showDialog(2).
 */
package com.GalreNia;

final class Audio628236BlankTrackInfoRunnable
implements Runnable
{
	final Audio628236 activity;
	final AudioItem item;


	Audio628236BlankTrackInfoRunnable(Audio628236 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio628236.clearTrackInfoTask(activity);
		Audio628236.clearTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio628236.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
