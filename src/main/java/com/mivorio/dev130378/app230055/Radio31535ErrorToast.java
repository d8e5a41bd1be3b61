/*
 * Runnable that removes dialog 3 on its Radio31535 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio31535ErrorToast implements Runnable {
	final Radio31535 radio;

	Radio31535ErrorToast(Radio31535 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
