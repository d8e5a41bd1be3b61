/*
 * Runnable that removes dialog 3 on its Radio62639 and shows a long toast saying track info could
 * not be retrieved.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio62639ErrorToast implements Runnable {
    final Radio62639 owner;

    Radio62639ErrorToast(Radio62639 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
