package com.GalreNia;

import android.widget.Toast;

final class Audio628255$19 implements Runnable {
	final Audio628255 outer;

	Audio628255$19(Audio628255 paramAudio628255) {
		this.outer = paramAudio628255;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast appears; duration 1 is Toast.LENGTH_LONG.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
