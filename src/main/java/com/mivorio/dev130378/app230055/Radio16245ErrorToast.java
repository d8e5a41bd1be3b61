/*
 * Dismisses dialog 3 on the owning screen, then shows a long toast with the
 * unable_to_get_track_info string instead of a dialog.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio16245ErrorToast implements Runnable {

    final Radio16245 radio;

    Radio16245ErrorToast(Radio16245 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
