/*
 * A Runnable that removes dialog 3 from its Radio19121 and then shows a long toast saying track
 * information could not be fetched.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio19121ErrorToast
  implements Runnable
{
  final Radio19121 radio;

  Radio19121ErrorToast(Radio19121 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
