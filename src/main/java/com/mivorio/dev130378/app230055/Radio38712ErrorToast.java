/*
 * Runnable that closes dialog 3 of its Radio38712 activity, then shows a long toast about the
 * failed track-info lookup.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio38712ErrorToast
    implements Runnable
{

    final Radio38712 activity;

    Radio38712ErrorToast(Radio38712 radio)
    {
        activity = radio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
