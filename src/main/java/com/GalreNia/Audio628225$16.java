package com.GalreNia;

final class Audio628225$16 implements HtmlTrackInfoTask.TrackLoadListener {
  final Audio628225 activity;
  final AudioItem item;

  Audio628225$16(Audio628225 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String html, int error) {
    // Only for error codes -3 and -1 is the page kept in lastBadHtml; other codes are ignored.
    if (error == -3 || error == -1) {
      activity.lastBadHtml = html;
    }
  }

  @Override
  public final void onLoaded(LoadResult meta) {
    Audio628225.access$3300(activity, item, meta);
  }
}
