/*
 * Closes dialog 3 on audio and shows a long toast saying that track info could not be fetched.
 */
package com.GalreNia;

import android.widget.Toast;

final class Audio628234ErrorRunnable implements Runnable {

   final Audio628234 audio;

   Audio628234ErrorRunnable(Audio628234 audio_activity) {
      audio = audio_activity;
      return;
   }


   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
