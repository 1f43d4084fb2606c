package com.GalreNia;

import android.widget.Toast;

final class Audio628232TrackInfoErrorRunnable
    implements Runnable
{

    final Audio628232 activity;

    Audio628232TrackInfoErrorRunnable(Audio628232 audio628232)
    {
        activity = audio628232;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows no info dialog.
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
