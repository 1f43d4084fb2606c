/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be retrieved.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628223ErrorRunnable implements Runnable
{
	final Audio628223						owner;

	Audio628223ErrorRunnable(Audio628223 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
