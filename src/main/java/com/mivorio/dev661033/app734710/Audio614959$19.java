/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev661033.app734710;

import android.widget.Toast;

final class Audio614959$19
  implements Runnable
{
  final Audio614959 audio;

  Audio614959$19(Audio614959 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
