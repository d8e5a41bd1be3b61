package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio72639ErrorToast
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio72639 radio;

	Radio72639ErrorToast(Radio72639 radio)
	{
		super();
		this.radio = radio;
	}
}
