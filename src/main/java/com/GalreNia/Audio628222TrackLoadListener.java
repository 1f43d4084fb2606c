/*
 * Bridges the HTML track-info task back to the activity for one item: a loaded result goes to
 * showLoadedTrackInfo with that item, and selected error codes record the failing URL in
 * lastBadHtml.
 */
package com.GalreNia;

final class Audio628222TrackLoadListener
  implements HtmlTrackInfoTask.TrackLoadListener
{
  final Audio628222 activity;
  final AudioItem item;

  Audio628222TrackLoadListener(Audio628222 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    // Passes the result to the activity with the item captured when this listener was created.
    Audio628222.showLoadedTrackInfo(this.activity, this.item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Cases -1 and -3 fall through into the empty -2 case, which ends the switch.
    switch (errorCode) {
    case -1:
    case -3:
      // Codes -1 and -3 keep the URL; -2 and every other code are ignored.
      this.activity.lastBadHtml = url;
    case -2:
    }
  }
}
