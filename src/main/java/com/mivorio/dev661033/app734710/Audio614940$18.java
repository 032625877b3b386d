/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.mivorio.dev661033.app734710;

final class Audio614940$18
  implements Runnable
{
  final Audio614940 outer;
  final AudioItem item;

  Audio614940$18(Audio614940 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    // Listeners are notified right after the reset, before the fields are filled, unlike
    // Audio614940$17, which notifies last.
    this.outer.notifyTrackInfoChanged();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
