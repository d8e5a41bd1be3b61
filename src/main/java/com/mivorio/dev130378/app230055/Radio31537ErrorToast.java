package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio31537ErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio31537 radio;

    Radio31537ErrorToast(Radio31537 radio1)
    {
        radio = radio1;
    }
}
