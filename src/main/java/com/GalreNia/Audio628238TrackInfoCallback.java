/*
 * Turns a metadata task's TrackInfo into the track info fields of Audio628238 for the track
 * captured at construction, then opens dialog 2 with a scroll offset of 0.
 */
package com.GalreNia;

final class Audio628238TrackInfoCallback implements TrackInfoCallback {

	Audio628238TrackInfoCallback(final Audio628238 activity, final AudioItem track){
		this.activity = activity;
		this.track = track;
	}

	final Audio628238 activity;
	final AudioItem track;

	/**
	 * Every track info field is assigned before showDialog(2). A null info blanks artist, album
	 * and year so values from an earlier track are not shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		// Both references are dropped before any field is set, which marks the lookup as finished
		// before the dialog opens.
		activity.infoTask = null; activity.pendingItem = null;
		// The title always comes from the track itself, never from the TrackInfo.
		activity.trackInfoTitle = track.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, whether or not info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
