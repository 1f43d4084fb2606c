package com.GalreNia;

import android.widget.Toast;

final class InfoErrorTask
    implements Runnable {
    final Audio628218 activity;

    /**
     * Displays an error toast on the UI thread and makes sure the "loading" dialog is
     * dismissed.
     *
     * @param activity A reference to the current {@link Audio628218} activity.
     */
    InfoErrorTask(final Audio628218 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // This must run on the UI thread because it touches dialogs and shows a Toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
