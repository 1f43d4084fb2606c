package com.GalreNia;

/**
 * With null metadata, artist, album and year are blanked so values from an earlier track are not
 * shown.
 */
final class Audio628234TrackInfoCallback implements TrackMetadataCallback {

   final Audio628234 audio;
   final AudioItem item;

   Audio628234TrackInfoCallback(Audio628234 audio_activity, AudioItem item) {
      audio = audio_activity;
      this.item = item;
      return;
   }


   @Override
   public final void onTrackMetadata(TrackMetadata trackInfo) {
      audio.removeDialog(3);
      audio.hideRefreshSpinner();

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

      // Runs after every field is set, so the text is built from complete values.
      audio.refreshTrackInfoText();

      audio.showingTrackInfo = true;
      audio.showTrackInfoPanel();
      audio.showDialog(2);

      return;
   }
}
