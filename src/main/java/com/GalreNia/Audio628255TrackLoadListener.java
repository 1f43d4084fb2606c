/*
 * Bridges an HtmlTrackInfoTask to an Audio628255 activity for one AudioItem: a loaded result is
 * passed with that item to showTrackInfo, and an error can only store the failing URL in
 * lastBadHtml.
 */
package com.GalreNia;

final class Audio628255TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener {
	final Audio628255 activity;
	final AudioItem item;

	Audio628255TrackLoadListener(Audio628255 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes ERROR_FORMAT and ERROR_NO_PAGE keep the URL in lastBadHtml; other errors
		// are ignored.
		if ((code == HtmlTrackInfoTask.ERROR_FORMAT) || (code == HtmlTrackInfoTask.ERROR_NO_PAGE))
			this.activity.lastBadHtml = url;
	}
}
