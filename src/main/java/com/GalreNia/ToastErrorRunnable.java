/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.GalreNia;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

	ToastErrorRunnable(Audio628237 audio) {
        owner = audio;
    }
    final Audio628237 owner;

	@Override
	public final void run() {
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
