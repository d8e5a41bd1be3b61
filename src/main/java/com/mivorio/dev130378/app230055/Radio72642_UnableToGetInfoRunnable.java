package com.mivorio.dev130378.app230055;

import android.widget.Toast;

/**
 * If the info retrieval process fails,
 * then the progress dialog will be removed
 * and a Toast will fire.
 *
 */
final class Radio72642_UnableToGetInfoRunnable implements Runnable {

	final Radio72642 owner;

	Radio72642_UnableToGetInfoRunnable(Radio72642 radio) {
		owner = radio;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
