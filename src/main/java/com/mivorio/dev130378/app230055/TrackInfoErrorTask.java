/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final private Radio16239 owner;
	
	TrackInfoErrorTask(Radio16239 anActivity) {
		owner = anActivity;
	}
	@Override
	public void run() {
		owner.removeDialog(3);					
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	}
