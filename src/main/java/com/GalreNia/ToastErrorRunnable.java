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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
