package com.GalreNia;

final class Audio628238$16 implements HtmlTrackInfoTask.TrackLoadListener {

	Audio628238$16(final Audio628238 activity, final com.GalreNia.AudioItem track){
	this.activity = activity;
	this.track = track;
	}

	final Audio628238 activity;
	final com.GalreNia.AudioItem track;

	@Override
	public final void onLoaded(final LoadResult loadResult) {
		activity.showTrackInfo(track, loadResult);
	}

	/**
	 * For result codes -3 and -1 the raw contents are kept in lastBadHtml. Other codes leave the
	 * previous value unchanged.
	 */
	@Override
	public final void onError(final String contents, int loadResultValue) {
		if (loadResultValue == -3 || loadResultValue == -1) {
			// keep the response text for these result codes
			activity.lastBadHtml = contents;
		}
	}

}
