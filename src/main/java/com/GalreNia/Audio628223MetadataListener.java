/*
 * Listens for track loading for one AudioItem. On success it passes the item and its metadata to
 * owner.showTrackInfo; on error it keeps the raw HTML only for result codes -1 or -3.
 */
package com.GalreNia;

import com.GalreNia.HtmlTrackInfoTask.TrackLoadListener;

final class Audio628223MetadataListener implements TrackLoadListener
{
	final  AudioItem							item;
	final Audio628223						owner;

	Audio628223MetadataListener(Audio628223 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onLoaded(LoadResult metadata) {
        owner.showTrackInfo(this.item, metadata);
	}

	@Override
    public final void onError(String rawHtml, int result) {
        if(result == -1 || result == -3) {
            owner.lastHtml = rawHtml;
        }
    }
}
