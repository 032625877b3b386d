/*
 * Callback for a remote info request on one audio item: a result goes to
 * Audio614959.showTrackInfo, and error text is kept as lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev661033.app734710;

final class Audio614959$16
  implements RemoteInfoTask.ResultCallback
{
  final Audio614959 audio;
  final AudioItem item;

  Audio614959$16(Audio614959 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String text, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = text;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Audio614959.showTrackInfo(this.audio, this.item, info);
  }
}
