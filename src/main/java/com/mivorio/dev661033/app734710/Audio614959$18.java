/*
 * Runnable that shows track info for one item from its title and description alone: it removes
 * dialog 3, clears earlier info, blanks artist, album, year and shoutcast, refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev661033.app734710;

final class Audio614959$18
  implements Runnable
{
  final Audio614959 audio;
  final AudioItem item;

  Audio614959$18(Audio614959 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio614959.clearTrackInfo(this.audio);
    Audio614959.resetTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio614959.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
