package com.GalreNia;

final class Audio628239$18 implements Runnable
{
  final Audio628239 this$0;
  final AudioItem val$item;

  Audio628239$18(Audio628239 paramAudio628239, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio628239;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null; this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
