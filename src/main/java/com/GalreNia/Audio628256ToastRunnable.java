/*
 * Removes dialog 3 on the owner, then shows a long toast with the unable_to_get_track_info string.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628256ToastRunnable implements Runnable
{
	final Audio628256 owner;
	
	Audio628256ToastRunnable(Audio628256 owner)
	{
		this.owner = owner;
	}

	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio628256 context = owner;
		Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
