package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio38711 radio;
	TrackInfoErrorRunnable(Radio38711 radio) {
		this.radio = radio;
	}
	
	/**
	 * Dialog 3 is removed before the toast, as on the success paths. No track fields change.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		// There was an error. Let the user know.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
};
