package com.mivorio.dev130378.app230055;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. No track info fields are set.
 */
final class Radio38709ErrorToast
    implements Runnable {

    final Radio38709 this$0;

    Radio38709ErrorToast(Radio38709 mobilitybuilder) {
    	this$0 = mobilitybuilder;
    }

    @Override
    public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
