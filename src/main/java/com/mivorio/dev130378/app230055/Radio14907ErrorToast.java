package com.mivorio.dev130378.app230055;

import android.widget.Toast;

/**
 * Closes dialog 3 when track info cannot be fetched.
 */
final class Radio14907ErrorToast implements Runnable {
    Radio14907ErrorToast(Radio14907 radio) {
        this.radio = radio;
    
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Radio14907 radio;
}
