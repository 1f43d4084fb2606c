/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable-to-get-track-info string, leaving the owner's pending fields untouched.
 */
package com.GalreNia;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	
	final Audio628216 owner;
	
	TrackInfoErrorTask(Audio628216 owner) {
		this.owner = owner;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
