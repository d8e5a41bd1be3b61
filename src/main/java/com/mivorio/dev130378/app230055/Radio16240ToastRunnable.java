/*
 * Removes dialog 3 on radio and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio16240ToastRunnable implements java.lang.Runnable {
    final Radio16240 radio;

    Radio16240ToastRunnable(Radio16240 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
