/*
 * Fills one item's track-info fields on the activity without fetched details and opens dialog 2.
 * The activity and item are fixed at construction, so a later run still shows that item.
 */
package com.GalreNia;

final class Audio628222BlankTrackInfoRunnable
  implements Runnable
{
  final Audio628222 activity;
  final AudioItem item;

  Audio628222BlankTrackInfoRunnable(Audio628222 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio628222.clearTrackInfoTask(this.activity);
    Audio628222.clearTrackInfoItem(this.activity);
    // Only the title and description are known here; the other fields are blanked so values from
    // an earlier item do not remain.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio628222.resetTrackInfoScroll(this.activity);
    // Set only after every field and the scroll reset, so within this method the flag never goes
    // true while fields are half-written.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
