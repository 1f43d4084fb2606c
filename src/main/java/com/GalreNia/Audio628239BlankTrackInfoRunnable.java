/*
 * Shows dialog 2 of Audio628239 for one item that has no fetched metadata. Progress dialog 3 is
 * removed, pendingTask and pendingItem are cleared, title and description come from the item, the
 * remaining fields become empty strings, and the dialog opens at scroll offset 0.
 */
package com.GalreNia;

final class Audio628239BlankTrackInfoRunnable implements Runnable
{
  final Audio628239 activity;
  final AudioItem item;

  Audio628239BlankTrackInfoRunnable(Audio628239 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null; this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
