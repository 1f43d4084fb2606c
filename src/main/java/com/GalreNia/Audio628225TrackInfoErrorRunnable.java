/*
 * Reports a failed track-info request by closing dialog 3 and showing the unable_to_get_track_info
 * message as a long toast on the activity.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628225TrackInfoErrorRunnable implements Runnable {
  final Audio628225 activity;

  Audio628225TrackInfoErrorRunnable(Audio628225 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Dialog 3 is dismissed and only a toast is shown; no track-info fields change and dialog 2 is
    // not opened.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
