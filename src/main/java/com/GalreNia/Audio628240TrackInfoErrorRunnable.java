/*
 * Posted when a track-info lookup cannot start: it removes progress dialog 3 and tells the user
 * with a long toast.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628240TrackInfoErrorRunnable
    implements Runnable
{

    final Audio628240 activity;

    Audio628240TrackInfoErrorRunnable(Audio628240 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // This replaces dialog 2 when no info is available.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
