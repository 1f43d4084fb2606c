/*
 * Receives both outcomes of an HtmlTrackInfoTask for one AudioItem: onLoaded hands the LoadResult
 * and that item to the activity's showTrackInfo, and onError may record the URL in the activity's
 * lastHtml field.
 */
package com.GalreNia;

/**
 * Listener for one item's metadata; the results go back to the activity it was created with.
 */
final class Audio628257TrackLoadListener
implements HtmlTrackInfoTask.TrackLoadListener {
	   final Audio628257 activity;
	   final AudioItem item;

	   Audio628257TrackLoadListener(final Audio628257 activity, final AudioItem item) {
		      this.activity = activity;
		      this.item = item;
	   }

	   @Override
	   public final void onLoaded(LoadResult metadata) {
	      this.activity.showTrackInfo(this.item, metadata);
	   }

	   @Override
	   public final void onError(String url, int errorCode) {
	      // Only error codes ERROR_FORMAT and ERROR_NO_PAGE keep the URL on the activity; all other
	      // errors are dropped.
	      if (errorCode == HtmlTrackInfoTask.ERROR_FORMAT || errorCode == HtmlTrackInfoTask.ERROR_NO_PAGE) {
	         // Each qualifying error overwrites lastHtml, so only the most recent failing URL is
	         // kept.
	         this.activity.lastHtml = url;
	      }
	   }
	}
