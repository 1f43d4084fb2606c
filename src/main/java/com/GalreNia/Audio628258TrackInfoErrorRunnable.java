/*
 * Runnable for a failed lookup on an Audio628258 activity: it removes the wait-for-track dialog
 * and shows a long toast, leaving the track-info fields and loading state as they were.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628258TrackInfoErrorRunnable implements Runnable {

    final Audio628258 activity;

    Audio628258TrackInfoErrorRunnable(Audio628258 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio628258.WAIT_FOR_TRACK_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
