/*
 * Runs on the owner when track info can't be fetched: it removes dialog 3 and shows a long error
 * toast.
 */
package com.GalreNia;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio628235 owner;

	ShowTrackInfoErrorRunnable(final Audio628235 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
