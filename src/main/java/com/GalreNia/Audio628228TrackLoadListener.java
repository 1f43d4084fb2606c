/*
 * A loaded result is passed, with the item fixed at construction, to the activity's showTrackInfo
 * instance method, while a failing URL may be recorded in lastFailedUrl.
 */
package com.GalreNia;

/**
 * Passes track-info loading events back to the activity for one item.
 */
final class Audio628228TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener
{
	final Audio628228 activity;
	final AudioItem item;

	Audio628228TrackLoadListener(Audio628228 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		activity.showTrackInfo(item, result);
		return;
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 store the URL in lastFailedUrl. Other codes are ignored.
		if ((code == -3) || (code == -1))
		{
			activity.lastFailedUrl = url;

		}

		return;
	}
}
