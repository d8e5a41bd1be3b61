/*
 * Removes the given Radio14907 screen's dialog 3, then shows a long toast with the
 * unable-to-get-track-info string.
 */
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
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Also serves as the toast's context.
     */
    final Radio14907 radio;
}
