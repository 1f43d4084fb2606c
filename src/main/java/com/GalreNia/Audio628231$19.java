package com.GalreNia;

import android.widget.Toast;

final class Audio628231$19 implements Runnable
{
  Audio628231$19(Audio628231 audio)
  {
	this.audio = audio;
  }
  
  final Audio628231 audio;

  @Override
  public final void run()
  {
	this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
