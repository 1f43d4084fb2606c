/*
 * Ends a failed track-info request by closing dialog 3 and showing a long toast, leaving the
 * activity's track-info fields and the showing flag as they were.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628222TrackInfoErrorRunnable
  implements Runnable
{
  final Audio628222 activity;

  Audio628222TrackInfoErrorRunnable(Audio628222 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed before the message appears.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
