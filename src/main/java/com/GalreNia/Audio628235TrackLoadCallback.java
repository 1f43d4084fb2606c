/*
 * Listens to an HtmlTrackInfoTask for one AudioItem on behalf of Audio628235. A loaded result is
 * forwarded to the owner's showTrackInfo, and the error path can record the reported page text in
 * owner.lastHtml.
 */
package com.GalreNia;

final class Audio628235TrackLoadCallback implements HtmlTrackInfoTask.TrackLoadListener {
	final Audio628235 owner;
	final AudioItem item;

	Audio628235TrackLoadCallback(final Audio628235 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final LoadResult loadResult) {
		// Passes along the item this callback was made for, so the owner knows which track the
		// result belongs to.
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(final String html, final int responseCode) {		
		// Only codes -3 and -1 keep the html; every other error is ignored.
		if (responseCode == -3 || responseCode == -1)
			owner.lastHtml = html;
	}
}
