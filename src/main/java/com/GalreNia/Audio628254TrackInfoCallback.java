/*
 * Callback that takes a TrackInfo lookup result for one AudioItem and writes it into the
 * Audio628254 activity's track-info fields: title and description always come from the item, and
 * artist, album and year come from the result when there is one.
 */
package com.GalreNia;

final class Audio628254TrackInfoCallback implements TrackInfoCallback {
  final Audio628254 activity;
  final AudioItem item;

  Audio628254TrackInfoCallback(Audio628254 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed first, so it is gone whichever branch follows.
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    // Without track info, the artist, album and year are set to empty strings so values from a
    // previous track do not show in the dialog.
    if (trackInfo != null)
    {
      // Values are copied as given, so a null artist inside a non-null result stays null.
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // No field of trackInfo feeds shoutcast, so it is blanked on both branches.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackDurationInDialog();
    this.activity.showingTrackInfo = true;
    this.activity.updateTrackInfoDisplay();
    // All fields are set and the display updated before dialog 2 is shown.
    this.activity.showDialog(2);
  }
}
