/*
 * Runnable that removes dialog 3 of its Radio31537 and shows a long toast telling the user track
 * info could not be obtained.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio31537ErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio31537 radio;

    Radio31537ErrorToast(Radio31537 radio)
    {
        this.radio = radio;
    }
}
