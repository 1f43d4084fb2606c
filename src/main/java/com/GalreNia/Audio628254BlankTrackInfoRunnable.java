/*
 * Runnable bound to one Audio628254 activity and one AudioItem; run closes dialog 3, calls the
 * activity's progress and display hooks, rewrites every track-info field on the activity, and only
 * then raises showingTrackInfo and shows dialog 2.
 */
package com.GalreNia;

final class Audio628254BlankTrackInfoRunnable implements Runnable {
  final Audio628254 activity;
  final AudioItem item;

  Audio628254BlankTrackInfoRunnable(Audio628254 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // This fills the dialog with only the item's own title and description. Artist, album, year
    // and shoutcast are left empty.
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfoProgress();
    // Here updateTrackInfoDisplay runs before the fields below change, whereas
    // Audio628254TrackInfoCallback calls it after writing them.
    this.activity.updateTrackInfoDisplay();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackDurationInDialog();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
