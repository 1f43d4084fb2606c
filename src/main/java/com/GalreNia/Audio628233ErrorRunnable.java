/*
 * Posted for Audio628233 when track info can't be fetched: removes dialog 3 and shows a long toast
 * saying so.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628233ErrorRunnable implements Runnable
{
    private final Audio628233 activity;

    Audio628233ErrorRunnable(Audio628233 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
