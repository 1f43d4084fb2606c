/*
 * Forwards the HTML track-info task's outcome for the item given at construction: onLoaded calls
 * showLoadedTrackInfo with that item, and onError may record the failing URL in lastBadHtml.
 */
package com.GalreNia;

final class Audio628230TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener {

  final Audio628230 activity;
  final AudioItem item;

  Audio628230TrackLoadListener(final Audio628230 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(final LoadResult result) {
    Audio628230.showLoadedTrackInfo(activity, item, result);
  }

  @Override
  public final void onError(final String url, final int code) {
    // Only failure codes -3 and -1 store the URL on the activity. Other codes are ignored.
    if (code == -3 || code == -1) {
      activity.lastBadHtml = url;

    }
  }
}
