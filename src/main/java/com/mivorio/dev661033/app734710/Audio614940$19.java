/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast; duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app734710;

import android.widget.Toast;

final class Audio614940$19
  implements Runnable
{
  final Audio614940 outer;

  Audio614940$19(Audio614940 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
