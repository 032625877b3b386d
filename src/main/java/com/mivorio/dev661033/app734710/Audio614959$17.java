/*
 * Callback that fills the Audio614959 track info fields for one item and shows dialog 2, after
 * first removing dialog 3 and clearing earlier info. Title and description come from the item;
 * artist, album and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.mivorio.dev661033.app734710;

final class Audio614959$17
  implements TrackInfoCallback
{
  final Audio614959 audio;
  final AudioItem item;

  Audio614959$17(Audio614959 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    Audio614959.clearTrackInfo(this.audio);
    Audio614959.resetTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is blanked on this path whether or not info arrived.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio614959.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
