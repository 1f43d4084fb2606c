/*
 * Builds the track-info display for an item when no details were fetched, writing empty artist,
 * album, year and shoutcast fields on the activity and opening dialog 2. The activity and item are
 * final and set once in the constructor.
 */
package com.GalreNia;

final class Audio628230BlankTrackInfoRunnable implements Runnable {

  final Audio628230 activity;
  final AudioItem item;

  Audio628230BlankTrackInfoRunnable(Audio628230 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Same result as a track-info callback with nothing found: only title and description are filled.
   * clearTrackInfoItem runs here before the fields are set.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio628230.clearTrackInfoTask(activity);
    Audio628230.clearTrackInfoItem(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio628230.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;

    activity.showDialog(2);
  }

}
