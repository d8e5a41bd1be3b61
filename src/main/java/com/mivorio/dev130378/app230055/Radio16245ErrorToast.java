package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio16245ErrorToast implements Runnable {

    final Radio16245 this$0;

    Radio16245ErrorToast(Radio16245 r) {
        this$0 = r;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
