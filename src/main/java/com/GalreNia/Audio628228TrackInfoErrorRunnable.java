/*
 * Runs when a track-info fetch fails; it changes no track-info field or the showing flag and does
 * not open dialog 2.
 */
package com.GalreNia;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched. It closes dialog 3 and shows a long toast.
 */
final class Audio628228TrackInfoErrorRunnable
	implements Runnable
{
	final Audio628228 activity;

	Audio628228TrackInfoErrorRunnable(Audio628228 activity)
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
