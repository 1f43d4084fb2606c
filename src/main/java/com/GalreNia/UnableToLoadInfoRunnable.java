package com.GalreNia;

import android.widget.Toast;

/**
 * Reports that the track information could not be retrieved.
 */
final class UnableToLoadInfoRunnable implements Runnable {
	final Audio628217 audio;
	
	UnableToLoadInfoRunnable(Audio628217 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first, so it does not stay open behind the failure message.
		this.audio.removeDialog(3);
		Toast toast = Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
