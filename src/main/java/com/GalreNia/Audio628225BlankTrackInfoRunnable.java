/*
 * Shows dialog 2 for one item when no track info is available, after closing dialog 3 and clearing
 * the activity's task and item references. The activity and item come from the constructor and
 * never change.
 */
package com.GalreNia;

final class Audio628225BlankTrackInfoRunnable implements Runnable {
  final Audio628225 activity;
  final AudioItem item;

  Audio628225BlankTrackInfoRunnable(Audio628225 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // This fills the same fields as the track-info callback with no info found: only the title and
    // description come from the item, and every other field is an empty string.
    activity.removeDialog(3);
    Audio628225.clearTrackInfoTask(activity);
    Audio628225.clearTrackInfoItem(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio628225.resetTrackInfoScroll(activity);
    // Set before showDialog, matching the callback path.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
