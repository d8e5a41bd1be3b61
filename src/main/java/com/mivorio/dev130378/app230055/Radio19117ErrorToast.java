package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio19117ErrorToast
implements Runnable {
    final Radio19117 this$0;

    Radio19117ErrorToast(Radio19117 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is dismissed first. A toast duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
