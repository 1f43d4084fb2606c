/*
 * Runnable for a failed track-info lookup on an Audio628255 activity: it closes dialog 3 and shows
 * a long toast, and unlike the other two paths it leaves trackInfoTask and pendingItem untouched.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628255TrackInfoErrorRunnable implements Runnable {
	final Audio628255 activity;

	Audio628255TrackInfoErrorRunnable(Audio628255 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast appears.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
