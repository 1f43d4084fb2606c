/*
 * Closes progress dialog 3 of the Audio628232 it was built with and then shows a long toast with
 * the unable_to_get_track_info text, all inside run, so it can be posted and run later.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628232TrackInfoErrorRunnable
    implements Runnable
{

    final Audio628232 activity;

    Audio628232TrackInfoErrorRunnable(Audio628232 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows no info dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
