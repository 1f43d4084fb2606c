/*
 * Adapts HtmlTrackInfoTask callbacks for Audio628238 and one track. A loaded result is passed on
 * to the activity's showTrackInfo, and the error callback may remember the reported URL.
 */
package com.GalreNia;

final class Audio628238TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener {

	Audio628238TrackLoadListener(final Audio628238 activity, final com.GalreNia.AudioItem track){
	this.activity = activity;
	this.track = track;
	}

	final Audio628238 activity;
	final com.GalreNia.AudioItem track;

	@Override
	public final void onLoaded(final LoadResult loadResult) {
		// The track captured at construction tells the activity which item this result belongs to.
		activity.showTrackInfo(track, loadResult);
	}

	/**
	 * For result codes ERROR_FORMAT and ERROR_NO_PAGE the URL is kept in lastBadHtml. Other codes
	 * leave the previous value unchanged.
	 */
	@Override
	public final void onError(final String url, int loadResultValue) {
		if (loadResultValue == HtmlTrackInfoTask.ERROR_FORMAT || loadResultValue == HtmlTrackInfoTask.ERROR_NO_PAGE) {
			// keep the URL for these result codes
			activity.lastBadHtml = url;
		}
	}

}
