/*
 * Removes the owner's dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{

	final Radio38710 owner;

	TrackInfoFailureRunnable(Radio38710 radio38710)
	{
		owner = radio38710;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
