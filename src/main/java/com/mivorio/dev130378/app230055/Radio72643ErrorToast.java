/*
 * A Runnable that removes dialog 3 from the given Radio72643 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio72643ErrorToast implements Runnable {

	final Radio72643 radio;

	Radio72643ErrorToast(Radio72643 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
