package com.GalreNia;

/**
 * Passes track-info loading events back to the activity for one item.
 */
final class Audio628228$16 implements HtmlTrackInfoTask.TrackLoadListener
{
	final Audio628228 activity;
	final AudioItem item;

	Audio628228$16(Audio628228 activity, AudioItem item)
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
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message as the track-info error. Other codes are ignored.
		if ((code == -3) || (code == -1))
		{
			activity.lastFailedUrl = message;

		}

		return;
	}
}
