/*
 * A track-info callback that fills Audio272396's track-info fields from the result and the bound
 * item, then shows dialog 2.
 */
package com.mivorio.dev661033.app734710;

final class Audio272396$17
  implements TrackInfoCallback
{
  final Audio272396 audio;
  final AudioItem item;

  Audio272396$17(Audio272396 paramAudio272396, AudioItem paramAudioItem)
  {
    this.audio = paramAudio272396;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed and the old track info is cleared before any new values are written.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.clearTrackInfoViews();
    this.audio.trackInfoTitle = this.item.title;
    // With no TrackInfo, artist, album and year are set to empty strings rather than left as they
    // were.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // The views are updated and the flag is set before the dialog is shown.
    this.audio.showDialog(2);
  }
}
