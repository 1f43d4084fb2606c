package com.GalreNia;

final class Audio628236$16
implements HtmlTrackInfoTask.TrackLoadListener
{
	final Audio628236 activity;
	final AudioItem item;


	Audio628236$16(Audio628236 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onLoaded(LoadResult result)
	{
		Audio628236.access$3300(activity, item, result);
	}


	@Override
	public final void onError(String html, int loadStatus)
	{
		// Only statuses -3 and -1 store the HTML; other statuses leave lastBadHtml as it was.
		if (loadStatus == -3 || loadStatus == -1) {
			activity.lastBadHtml = html;
		}
	}
}
