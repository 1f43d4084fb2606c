package com.GalreNia;

final class Audio628230$16 implements HtmlTrackInfoTask.TrackLoadListener {

  final Audio628230 activity;
  final AudioItem item;

  Audio628230$16(final Audio628230 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(final LoadResult result) {
    Audio628230.access$3300(activity, item, result);
  }

  @Override
  public final void onError(final String cacheId, final int exception) {
    // Only failure codes -3 and -1 store the cache id on the activity. Other codes are ignored.
    if (exception == -3 || exception == -1) {
      activity.lastBadHtml = cacheId;

    }
  }
}
