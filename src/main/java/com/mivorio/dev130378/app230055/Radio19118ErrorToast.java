/*
 * Runnable that closes dialog 3 on the given Radio19118 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio19118ErrorToast implements Runnable {
	
	Radio19118ErrorToast(Radio19118 radio) {
		this.radio = radio;
	}
	final Radio19118 radio;
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
