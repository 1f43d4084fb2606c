/*
 * Connects an HtmlTrackInfoTask to Audio628236 for one item. A loaded result goes with that item
 * to the activity's static showLoadedTrackInfo, and the error callback may keep the reported URL
 * in lastBadHtml.
 */
package com.GalreNia;

final class Audio628236TrackLoadListener
implements HtmlTrackInfoTask.TrackLoadListener
{
	final Audio628236 activity;
	final AudioItem item;


	Audio628236TrackLoadListener(Audio628236 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onLoaded(LoadResult result)
	{
		Audio628236.showLoadedTrackInfo(activity, item, result);
	}


	@Override
	public final void onError(String url, int loadStatus)
	{
		// Only ERROR_FORMAT and ERROR_NO_PAGE store the URL; other statuses leave lastBadHtml as it was.
		if (loadStatus == HtmlTrackInfoTask.ERROR_FORMAT || loadStatus == HtmlTrackInfoTask.ERROR_NO_PAGE) {
			activity.lastBadHtml = url;
		}
	}
}
