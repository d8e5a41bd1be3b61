/*
 * Runnable that closes dialog 3 on its Radio31532 and then shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio31532ErrorToast implements Runnable {
    Radio31532ErrorToast(Radio31532 radio31532) { owner = radio31532; }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Radio31532 owner;
}
