/*
 * Closes progress dialog 3 of the Audio628236 it holds and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628236TrackInfoErrorRunnable
implements Runnable
{
	final Audio628236 activity;


	Audio628236TrackInfoErrorRunnable(Audio628236 activity)
	{
		this.activity = activity;
	}


	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
