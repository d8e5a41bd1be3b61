package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio19122ErrorToast implements Runnable {
  final Radio19122 radio;

  Radio19122ErrorToast(Radio19122 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    // Dialog 3 is removed first so the message is not hidden behind it.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
