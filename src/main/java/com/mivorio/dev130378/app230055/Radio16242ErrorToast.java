/*
 * Runnable that closes dialog 3 on its Radio16242 owner and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio16242ErrorToast
	implements Runnable
{
	final Radio16242 owner;

	Radio16242ErrorToast(Radio16242 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} 
}
