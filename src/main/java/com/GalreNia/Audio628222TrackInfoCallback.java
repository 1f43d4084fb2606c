/*
 * Receives the fetched details for the item captured at construction, copies them with that item's
 * title and description into the activity's track-info fields, and opens dialog 2. Unlike the
 * blank runnable, it clears the stored item only after all fields are written and the flag is set,
 * just before the dialog is shown.
 */
package com.GalreNia;

final class Audio628222TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio628222 activity;
  final AudioItem item;

  Audio628222TrackInfoCallback(Audio628222 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the new details.
    this.activity.removeDialog(3);
    Audio628222.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      // Empty strings rather than null, so a null trackInfo still opens the dialog and the
      // previous item's artist, album and year are not kept.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio628222.resetTrackInfoScroll(this.activity);
    // The flag is set before showDialog, so the dialog sees it when it is shown.
    this.activity.showingTrackInfo = true;
    Audio628222.clearTrackInfoItem(this.activity);
    this.activity.showDialog(2);
  }
}
