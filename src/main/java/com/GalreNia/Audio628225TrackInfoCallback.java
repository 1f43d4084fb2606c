/*
 * Handles the result of a track-info fetch for the item given at construction: it writes the
 * activity's title, artist, album, year, shoutcast and description fields, resets the scroll and
 * opens dialog 2.
 */
package com.GalreNia;

final class Audio628225TrackInfoCallback implements TrackInfoCallback {
  final Audio628225 activity;
  final AudioItem item;

  Audio628225TrackInfoCallback(Audio628225 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves the artist, album and
    // year as empty strings, not null, while the title and description always come from the item.
    activity.removeDialog(3);
    // The task reference is cleared right after dialog 3 closes, before any field is written,
    // while the item reference is kept until after the flag is set.
    Audio628225.clearTrackInfoTask(activity);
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

    Audio628225.resetTrackInfoScroll(activity);
    // The flag is set before showDialog(2), so it is already true when the dialog is created.
    activity.showingTrackInfo = true;
    Audio628225.clearTrackInfoItem(activity);
    activity.showDialog(2);
  }
}
