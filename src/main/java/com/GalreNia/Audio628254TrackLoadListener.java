/*
 * Listener for one HtmlTrackInfoTask load: a loaded result goes, with the item this listener was
 * built for, to the activity's provideTrackInfo, and an error can at most record the failing URL
 * on the activity.
 */
package com.GalreNia;

final class Audio628254TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener {
  final Audio628254 activity;
  final AudioItem item;

  Audio628254TrackLoadListener(Audio628254 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult metadata)
  {
    this.activity.provideTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes ERROR_FORMAT and ERROR_NO_PAGE keep the URL. Other errors leave lastBadHtml
    // as it was.
    if ((errorCode == HtmlTrackInfoTask.ERROR_FORMAT) || (errorCode == HtmlTrackInfoTask.ERROR_NO_PAGE)) {
      // Each qualifying error overwrites the previous value, so only the latest URL is kept.
      this.activity.lastBadHtml = url;
    }
  }
}
