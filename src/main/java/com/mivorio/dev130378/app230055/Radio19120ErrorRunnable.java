/*
 * Removes dialog 3 from the radio activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio19120ErrorRunnable implements Runnable {

    private final Radio19120 radio;

    Radio19120ErrorRunnable(Radio19120 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
