/*
 * A fetch callback bound to one Audio272396 and one AudioItem. On success it shows that item's
 * track info.
 */
package com.mivorio.dev661033.app734710;

final class Audio272396$16
  implements AudioItemListener.FetchCallback
{
  final Audio272396 audio;
  final AudioItem item;

  Audio272396$16(Audio272396 paramAudio272396, AudioItem paramAudioItem)
  {
    this.audio = paramAudio272396;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
    if ((-3 == paramInt) || (-1 == paramInt))
      this.audio.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    this.audio.showTrackInfo(this.item, paramTrackResult);
  }
}
