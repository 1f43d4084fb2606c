/*
 * Runnable that finishes a track-info request on an Audio628257 activity without a lookup result;
 * it calls the activity's static helpers for clearing the task, resetting the dialog and resetting
 * the scroll around the field writes, and raises showingTrackInfo just before showDialog(2).
 */
package com.GalreNia;

/**
 * Shows the track-info dialog with only the item's title and description. The other fields are
 * cleared so earlier values don't appear.
 */
final class Audio628257BlankTrackInfoRunnable
implements Runnable {
	   final Audio628257 activity;
	   final AudioItem item;

	   Audio628257BlankTrackInfoRunnable(final Audio628257 activity, final AudioItem item) {
		      this.activity = activity;
		      this.item = item;
	   }

	   @Override
	   public final void run() {
	      // Dialog 3 is removed before dialog 2 is shown.
	      this.activity.removeDialog(3);
	      Audio628257.clearTrackInfoTask(this.activity);
	      // Here resetTrackInfoDialog runs before the fields are written, whereas
	      // Audio628257TrackInfoCallback calls it after all of them.
	      Audio628257.resetTrackInfoDialog(this.activity);
	      this.activity.trackInfoTitle = this.item.title;
	      this.activity.trackInfoArtist = "";
	      this.activity.trackInfoAlbum = "";
	      this.activity.trackInfoYear = "";
	      this.activity.trackInfoShoutcast = "";
	      this.activity.trackInfoDescription = this.item.description;
	      Audio628257.resetTrackInfoScroll(this.activity);
	      this.activity.showingTrackInfo = true;
	      this.activity.showDialog(2);
	   }
	}
