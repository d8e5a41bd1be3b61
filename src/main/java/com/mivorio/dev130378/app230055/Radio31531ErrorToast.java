/*
 * Runnable that removes dialog 3 from the given radio and shows a long toast about failing to get
 * track info.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio31531ErrorToast implements Runnable {
  Radio31531ErrorToast(final Radio31531 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Radio31531 radio;
}
