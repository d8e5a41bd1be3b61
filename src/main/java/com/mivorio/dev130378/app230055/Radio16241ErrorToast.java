/*
 * Closes dialog 3 on the owning screen and shows a long toast with the unable_to_get_track_info
 * message instead.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio16241ErrorToast
implements Runnable {
    final Radio16241 radio;

    Radio16241ErrorToast(Radio16241 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
