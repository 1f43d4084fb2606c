/*
 * Receives fetched track details for the item captured at construction and writes them, with that
 * item's title and description, into the activity before showing dialog 2.
 */
package com.GalreNia;

final class Audio628230TrackInfoCallback implements TrackInfoCallback {
  final Audio628230 activity;
  final AudioItem item;

  Audio628230TrackInfoCallback(
    final Audio628230 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Closes dialog 3, fills the info fields and opens dialog 2. A null trackInfo leaves artist,
   * album and year as empty strings, not null. showingTrackInfo is set before dialog 2 opens.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {

    activity.removeDialog(3);

    // The task reference is cleared first, but the item reference only after the flag is set, just
    // before the dialog opens; the blank runnable clears both up front.
    Audio628230.clearTrackInfoTask(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio628230.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    Audio628230.clearTrackInfoItem(activity);
    activity.showDialog(2);
  }

}
