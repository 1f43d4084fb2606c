package com.GalreNia;

import android.widget.Toast;

final class Audio628239$19 implements Runnable
{
  final Audio628239 this$0;

  Audio628239$19(Audio628239 paramAudio628239)
  {
    this.this$0 = paramAudio628239;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
