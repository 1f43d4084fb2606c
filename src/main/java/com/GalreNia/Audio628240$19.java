package com.GalreNia;

import android.widget.Toast;

final class Audio628240$19
    implements Runnable
{

    final Audio628240 audio;

    Audio628240$19(Audio628240 audio628240)
    {
        audio = audio628240;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; this replaces dialog 2 when no info is available.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
