/*
 * On a Radio72640 screen, ends a failed track info lookup by removing dialog 3 and then showing a
 * long unable_to_get_track_info toast.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio72640ErrorToast
  implements Runnable
{
  final Radio72640 owner;
  
  Radio72640ErrorToast(Radio72640 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
