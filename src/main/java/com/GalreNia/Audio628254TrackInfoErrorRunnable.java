/*
 * Runnable that closes dialog 3 on an Audio628254 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628254TrackInfoErrorRunnable
	implements Runnable
{
	final Audio628254 activity;

	Audio628254TrackInfoErrorRunnable(Audio628254 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
