/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio72641ErrorToast implements Runnable {
	final Radio72641 appRef;

	Radio72641ErrorToast(Radio72641 app) {
		appRef = app;
	}

	@Override
	public final void run() {
		appRef.removeDialog(3);
		Toast.makeText(appRef, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
