/*
 * Shows track info using only the item's own title and description: it closes dialog 3, clears the
 * pending task and item, blanks the other fields, resets the scroll to the top and opens dialog 2.
 */
package com.GalreNia;

final class Audio628234ShowInfoRunnable implements Runnable {

   final Audio628234 audio;
   final AudioItem item;

   Audio628234ShowInfoRunnable(Audio628234 audio_activity, AudioItem item) {
      audio = audio_activity;
      this.item = item;
      return;
   }


   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.pendingTrackItem = null;

      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      audio.trackInfoScrollY = 0;

      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
