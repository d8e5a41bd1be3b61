/*
 * Ends a failed track info lookup on a Radio72639 screen by removing dialog 3 and showing a long
 * toast.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio72639ErrorToast
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio72639 radio;

	Radio72639ErrorToast(Radio72639 radio)
	{
		super();
		this.radio = radio;
	}
}
