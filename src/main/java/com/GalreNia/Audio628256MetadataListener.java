/*
 * Passes a track-info load result for one item to its Audio628256 owner. Error codes -3 and -1
 * record the URL in lastBadHtml; other codes are ignored.
 */
package com.GalreNia;

final class Audio628256MetadataListener implements HtmlTrackInfoTask.TrackLoadListener
{
	final Audio628256 owner;
	final AudioItem item;
	
	Audio628256MetadataListener(Audio628256 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		if (code == -3 || code == -1)
			owner.lastBadHtml = url;
	}
}
