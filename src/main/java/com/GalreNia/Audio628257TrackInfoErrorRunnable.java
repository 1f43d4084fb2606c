/*
 * Runnable for the failure path of an Audio628257 track-info lookup; it leaves the activity's
 * fields and task as they were.
 */
package com.GalreNia;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info couldn't be fetched.
 */
final class Audio628257TrackInfoErrorRunnable
implements Runnable {
	   final Audio628257 activity;

	   Audio628257TrackInfoErrorRunnable(final Audio628257 activity) {
		      this.activity = activity;
		   }

	   @Override
	   public final void run() {
	      this.activity.removeDialog(3);
	      // Toast.makeText needs a thread with a Looper, so this Runnable must run on one, such as
	      // the main thread.
	      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	   }
	}
