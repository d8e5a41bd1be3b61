/*
 * Closes dialog 3 on the owning screen and shows a long unable_to_get_track_info toast in its
 * place; no track info fields are touched.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio19117ErrorToast
implements Runnable {
    final Radio19117 radio;

    Radio19117ErrorToast(Radio19117 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
