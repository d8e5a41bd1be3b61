/*
 * Runnable that dismisses dialog 3 of its Radio31536 and reports the failed track-info lookup with
 * a long toast.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio31536ErrorToast implements Runnable
{
	final Radio31536 radio;

	Radio31536ErrorToast(Radio31536 activity)
	{
		radio = activity;
	}
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
