/*
 * Applies a metadata task's result to Audio628239 for the item captured at construction. Progress
 * dialog 3 is removed and the task and item references are cleared before the fields are set.
 * Artist, album and year come from the TrackInfo when one arrived, and dialog 2 is shown last,
 * scrolled to the top.
 */
package com.GalreNia;

final class Audio628239TrackInfoCallback implements TrackInfoCallback
{
  final Audio628239 activity;
  final AudioItem item;

  Audio628239TrackInfoCallback(Audio628239 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null; this.activity.pendingItem = null;
    // The title is taken from the item in both branches, not from the TrackInfo.
    this.activity.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      // Blank values replace the previous item's artist, album and year so they don't stay on
      // screen.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Cleared in both branches.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
