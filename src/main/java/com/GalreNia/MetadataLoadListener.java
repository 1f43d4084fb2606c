/*
 * Forwards a loaded track-info result for its AudioItem to the owner's showTrackInfo; on error
 * codes -3 or -1 it only records the URL in lastErrorHtml.
 */
package com.GalreNia;

final class MetadataLoadListener implements HtmlTrackInfoTask.TrackLoadListener {
	final AudioItem item;

	MetadataLoadListener(Audio628237 audio, AudioItem audioItem) {
        owner = audio;
		item = audioItem;
    }
    final Audio628237 owner;

	@Override
	public final void onLoaded(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String url, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
            owner.lastErrorHtml = url;
        }
	}
}
