package com.GalreNia;

final class Audio628254$18 implements Runnable {
  final Audio628254 this$0;
  final AudioItem val$item;

  Audio628254$18(Audio628254 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    // This fills the dialog with only the item's own title and description. Artist, album, year
    // and shoutcast are left empty.
    this.this$0.removeDialog(3);
    this.this$0.dismissTrackInfoProgress();
    this.this$0.updateTrackInfoDisplay();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackDurationInDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
