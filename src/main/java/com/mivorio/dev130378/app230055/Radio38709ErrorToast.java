/*
 * Runnable that closes dialog 3 on Radio38709 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio38709ErrorToast
    implements Runnable {

    final Radio38709 outer;

    Radio38709ErrorToast(Radio38709 radio) {
    	outer = radio;
    }

    @Override
    public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
