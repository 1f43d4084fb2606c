package com.GalreNia;

final class Audio628239$16 implements HtmlTrackInfoTask.TrackLoadListener
{
  final Audio628239 this$0;
  final AudioItem val$item;

  Audio628239$16(Audio628239 paramAudio628239, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio628239;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadResult paramLoadResult)
  {
    this.this$0.showTrackInfo(this.val$item, paramLoadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 fall through to store the HTML. Any other code leaves lastHtml as it
    // was.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastHtml = paramString;
  }
}
