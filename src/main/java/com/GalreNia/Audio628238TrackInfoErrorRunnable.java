/*
 * Closes progress dialog 3 of the Audio628238 it holds and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628238TrackInfoErrorRunnable implements Runnable {

	Audio628238TrackInfoErrorRunnable(final Audio628238 activity) {
		this.activity = activity;
	}

	final Audio628238 activity;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
