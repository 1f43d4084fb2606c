/*
 * Receives the outcome of an HtmlTrackInfoTask for one AudioItem of Audio628231. A successful load
 * is handed with that item to the activity's static showLoadedTrackInfo, while the error callback
 * may store the reported string in the activity's lastErrorHtml.
 */
package com.GalreNia;

final class Audio628231TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener {
	Audio628231TrackLoadListener(Audio628231 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio628231 activity;
	final AudioItem item;
	
	@Override
	public final void onLoaded(LoadResult result) {

		Audio628231.showLoadedTrackInfo(this.activity, this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the first argument. All other codes are ignored.
		if (code == -3 || code == -1)
	    {
	      this.activity.lastErrorHtml = url;
	    }
	}
}
