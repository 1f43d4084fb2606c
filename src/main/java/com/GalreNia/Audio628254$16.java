package com.GalreNia;

final class Audio628254$16 implements HtmlTrackInfoTask.TrackLoadListener {
  final Audio628254 this$0;
  final AudioItem val$item;

  Audio628254$16(Audio628254 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult metadata)
  {
    this.this$0.provideTrackInfo(this.val$item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the HTML. Other errors leave lastBadHtml as it was.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
}
