/*
 * Passes HtmlTrackInfoTask results back to audio: a loaded result goes to showTrackInfo for item,
 * and an error is recorded only for two codes.
 */
package com.GalreNia;

final class Audio628234TrackLoadCallback implements HtmlTrackInfoTask.TrackLoadListener {

   final Audio628234 audio;
   final AudioItem item;

   Audio628234TrackLoadCallback(Audio628234 audio_activity, AudioItem item) {
      audio = audio_activity;
      this.item = item;
      return;
   }


   @Override
   public final void onLoaded(LoadResult trackInfo) {
      audio.showTrackInfo(item, trackInfo);

      return;
   }


   @Override
   public final void onError(String html, int error) {
      // Only codes -3 and -1 keep the html in lastBadHtml; any other error code is ignored.
      switch (error) {
      case -3:
      case -1:
         audio.lastBadHtml = html;
         break;
      }

      return;
   }
}
