package com.GalreNia;

final class Audio628254$17 implements TrackInfoCallback {
  final Audio628254 this$0;
  final AudioItem val$item;

  Audio628254$17(Audio628254 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.dismissTrackInfoProgress();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without track info, the artist, album and year are set to empty strings so values from a
    // previous track do not show in the dialog.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackDurationInDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoDisplay();
    // All fields are set and the display updated before dialog 2 is shown.
    this.this$0.showDialog(2);
  }
}
