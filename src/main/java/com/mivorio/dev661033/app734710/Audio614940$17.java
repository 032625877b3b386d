/*
 * Track-info callback bound to one AudioItem: it closes dialog 3, rebuilds the outer object's
 * track-info fields from the item and the result, refreshes the views, notifies listeners and then
 * shows dialog 2.
 */
package com.mivorio.dev661033.app734710;

final class Audio614940$17
  implements TrackInfoCallback
{
  final Audio614940 outer;
  final AudioItem item;

  Audio614940$17(Audio614940 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // A null trackInfo still opens the dialog; artist, album and year become empty strings
    // instead.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.notifyTrackInfoChanged();
    this.outer.showDialog(2);
  }
}
