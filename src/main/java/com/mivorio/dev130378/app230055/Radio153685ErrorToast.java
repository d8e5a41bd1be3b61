/*
 * Runnable that closes dialog 3 on the given radio object and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio153685ErrorToast implements Runnable
{
    final Radio153685 radio;

    Radio153685ErrorToast(Radio153685 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
