/*
 * Fetch callback bound to one AudioItem: a result goes to the outer object's showTrackInfo with
 * that item, while only error codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev661033.app734710;

final class Audio614940$16
  implements AudioItemListener.FetchCallback
{
  final Audio614940 outer;
  final AudioItem item;

  Audio614940$16(Audio614940 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.outer.lastBadHtml = html;
  }
}
