package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio31534ErrorToast
	implements Runnable
{

	Radio31534ErrorToast(Radio31534 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio31534 radio;
}
