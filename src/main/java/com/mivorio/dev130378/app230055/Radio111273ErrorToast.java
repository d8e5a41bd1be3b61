/*
 * Runnable that dismisses dialog 3 on the held Radio111273 and then shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio111273ErrorToast implements Runnable {
    final Radio111273 radio;

    Radio111273ErrorToast(Radio111273 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
