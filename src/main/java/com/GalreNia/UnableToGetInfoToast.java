/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.GalreNia;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
    final Audio628213 owner;

    UnableToGetInfoToast(Audio628213 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
