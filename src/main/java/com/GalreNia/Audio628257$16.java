package com.GalreNia;

/**
 * Listener for one item's metadata; the results go back to the activity it was created with.
 */
final class Audio628257$16
implements HtmlTrackInfoTask.TrackLoadListener {
	   final Audio628257 activity;
	   final AudioItem item;

	   Audio628257$16(final Audio628257 this$0, final AudioItem val$item) {
		      this.activity = this$0;
		      this.item = val$item;
	   }

	   @Override
	   public final void onLoaded(LoadResult metadata) {
	      this.activity.showTrackInfo(this.item, metadata);
	   }

	   @Override
	   public final void onError(String html, int errorCode) {
	      // Only error codes -3 and -1 keep the returned HTML on the activity; all other errors
	      // are dropped.
	      if (errorCode == -3 || errorCode == -1) {
	         this.activity.lastHtml = html;
	      }
	   }
	}
