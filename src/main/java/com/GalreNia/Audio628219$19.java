package com.GalreNia;

import android.widget.Toast;

final class Audio628219$19 implements Runnable
{
    final Audio628219 this$0;
    
    Audio628219$19(final Audio628219 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // On failure, dialog 3 is removed and a message is shown instead of dialog 2.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
