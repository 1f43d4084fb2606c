/*
 * Receives fetched TrackInfo for item and fills audio's track-info fields before opening dialog 2.
 * Title and description always come from item. Artist, album and year come from trackInfo when it
 * is non-null, or are blanked otherwise, and shoutcast is always blanked. Dialog 3 is closed and
 * the task and pending item are cleared.
 */
package com.GalreNia;

final class Audio628234TrackInfoCallback implements TrackInfoCallback {

   final Audio628234 audio;
   final AudioItem item;

   Audio628234TrackInfoCallback(Audio628234 audio_activity, AudioItem item) {
      audio = audio_activity;
      this.item = item;
      return;
   }


   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.trackInfoTask = null;

      audio.trackInfoTitle = item.title;

      if (trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }

      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      // A new info dialog starts scrolled to the top.
      audio.trackInfoScrollY = 0;

      audio.showingTrackInfo = true;
      audio.pendingTrackItem = null;
      audio.showDialog(2);

      return;
   }
}
