package com.mivorio.dev130378.app230055;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Radio19121ErrorToast
  implements Runnable
{
  final Radio19121 localRadio19121;

  Radio19121ErrorToast(Radio19121 paramRadio19121)
  {
    localRadio19121 = paramRadio19121;
  }

  @Override
  public final void run()
  {
    localRadio19121.removeDialog(3);
    Toast.makeText(localRadio19121, R.string.unable_to_get_track_info, 1).show();
  }
}
