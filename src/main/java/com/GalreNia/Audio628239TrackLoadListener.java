/*
 * Forwards an HtmlTrackInfoTask outcome to Audio628239 for one item. onLoaded passes the item and
 * result to the activity's showTrackInfo, and onError may remember the reported URL in lastHtml.
 */
package com.GalreNia;

final class Audio628239TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener
{
  final Audio628239 activity;
  final AudioItem item;

  Audio628239TrackLoadListener(Audio628239 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes ERROR_FORMAT and ERROR_NO_PAGE fall through to store the URL. Any other code
    // leaves lastHtml as it was.
    switch (code)
    {
    default:
      return;
    // These two cases have no statements, so control leaves the switch and reaches the assignment
    // below it.
    case HtmlTrackInfoTask.ERROR_FORMAT:
    case HtmlTrackInfoTask.ERROR_NO_PAGE:
    }
    this.activity.lastHtml = url;
  }
}
