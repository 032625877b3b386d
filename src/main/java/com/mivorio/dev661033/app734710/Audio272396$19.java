/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app734710;

import android.widget.Toast;

final class Audio272396$19
  implements Runnable
{
  final Audio272396 audio;

  Audio272396$19(Audio272396 paramAudio272396)
  {
    this.audio = paramAudio272396;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
