/*
 * Callback that applies a track-info lookup for one AudioItem to an Audio628257 activity through
 * its static helpers: clearTrackInfoTask first, then resetTrackInfoScroll and resetTrackInfoDialog
 * once every field is written, and showDialog(2) last.
 */
package com.GalreNia;

final class Audio628257TrackInfoCallback
implements TrackInfoCallback {
	   final Audio628257 activity;
	   final AudioItem item;

	   Audio628257TrackInfoCallback(final Audio628257 activity, final AudioItem item) {
		      this.activity = activity;
		      this.item = item;
	   }

	   /**
	    * Closes dialog 3, fills the track-info fields from the item and the loaded info, then
	    * shows dialog 2.
	    */
	   @Override
	   public final void onTrackInfo(TrackInfo trackInfo) {
	      this.activity.removeDialog(3);
	      Audio628257.clearTrackInfoTask(this.activity);
	      this.activity.trackInfoTitle = this.item.title;
	      // With null info, artist, album and year are emptied so values from a previous track
	      // don't show.
	      if (trackInfo != null) {
	         // Result values are copied as given, so a null artist inside a non-null result stays
	         // null.
	         this.activity.trackInfoArtist = trackInfo.artist;
	         this.activity.trackInfoAlbum = trackInfo.album;
	         this.activity.trackInfoYear = trackInfo.year;
	      } else {
	         this.activity.trackInfoArtist = "";
	         this.activity.trackInfoAlbum = "";
	         this.activity.trackInfoYear = "";
	      }

	      // This path always clears the shoutcast field.
	      this.activity.trackInfoShoutcast = "";
	      this.activity.trackInfoDescription = this.item.description;
	      Audio628257.resetTrackInfoScroll(this.activity);
	      this.activity.showingTrackInfo = true;
	      // resetTrackInfoDialog comes after showingTrackInfo is set and all fields are written,
	      // just before showDialog(2).
	      Audio628257.resetTrackInfoDialog(this.activity);
	      this.activity.showDialog(2);
	   }
	}
