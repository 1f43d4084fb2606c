/*
 * Closes progress dialog 3 of the Audio628239 it holds and then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628239TrackInfoErrorRunnable implements Runnable
{
  final Audio628239 activity;

  Audio628239TrackInfoErrorRunnable(Audio628239 activity)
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
