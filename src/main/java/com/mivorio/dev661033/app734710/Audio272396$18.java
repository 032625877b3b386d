/*
 * Shows an item's track info using only its title and description. It follows the same steps as
 * the null TrackInfo path of Audio272396$17.
 */
package com.mivorio.dev661033.app734710;

final class Audio272396$18
  implements Runnable
{
  final Audio272396 audio;
  final AudioItem item;

  Audio272396$18(Audio272396 paramAudio272396, AudioItem paramAudioItem)
  {
    this.audio = paramAudio272396;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.clearTrackInfoViews();
    this.audio.trackInfoTitle = this.item.title;
    // No track data is available here, so every remaining field is blanked.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
