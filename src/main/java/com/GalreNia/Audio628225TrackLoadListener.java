/*
 * Routes the HTML track-info task's events back to the activity for the item fixed at
 * construction: onLoaded hands the result to showLoadedTrackInfo, and onError may store the URL in
 * lastBadHtml.
 */
package com.GalreNia;

final class Audio628225TrackLoadListener implements HtmlTrackInfoTask.TrackLoadListener {
  final Audio628225 activity;
  final AudioItem item;

  Audio628225TrackLoadListener(Audio628225 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int error) {
    // Only for error codes -3 and -1 is the URL kept in lastBadHtml; other codes are ignored.
    if (error == -3 || error == -1) {
      activity.lastBadHtml = url;
    }
  }

  @Override
  public final void onLoaded(LoadResult meta) {
    Audio628225.showLoadedTrackInfo(activity, item, meta);
  }
}
