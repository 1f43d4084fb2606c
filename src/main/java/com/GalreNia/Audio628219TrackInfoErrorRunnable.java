/*
 * Runnable that ends a failed track-info request, using the activity only as the context for the
 * toast.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628219TrackInfoErrorRunnable implements Runnable
{
    final Audio628219 activity;
    
    Audio628219TrackInfoErrorRunnable(final Audio628219 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // On failure, dialog 3 is removed and a message is shown instead of dialog 2.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
