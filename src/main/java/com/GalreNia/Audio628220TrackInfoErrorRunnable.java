/*
 * Runnable that reports a failed track-info lookup, using the activity as the toast's context.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628220TrackInfoErrorRunnable implements Runnable {
    final Audio628220 activity;

    Audio628220TrackInfoErrorRunnable(Audio628220 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed and the failure is shown as a long toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
