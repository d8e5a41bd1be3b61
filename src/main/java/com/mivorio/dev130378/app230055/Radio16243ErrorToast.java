package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio16243ErrorToast implements Runnable {
    final Radio16243 radio;

    Radio16243ErrorToast(Radio16243 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind the message.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
