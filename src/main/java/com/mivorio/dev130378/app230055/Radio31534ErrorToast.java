/*
 * Runnable that removes dialog 3 from its Radio31534, then uses it as the Context for a long
 * track-info error toast.
 */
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
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio31534 radio;
}
