/*
 * Closes progress dialog 3 of the given Audio628231 and then shows a long toast with the
 * unable_to_get_track_info text. It holds only the activity, so it can be posted and run later.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628231TrackInfoErrorRunnable implements Runnable
{
  Audio628231TrackInfoErrorRunnable(Audio628231 activity)
  {
	this.activity = activity;
  }
  
  final Audio628231 activity;

  @Override
  public final void run()
  {
	this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
