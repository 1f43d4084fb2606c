package com.GalreNia;

import android.widget.Toast;

final class Audio628258$19 implements Runnable {

    final Audio628258 owner;

    Audio628258$19(Audio628258 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
