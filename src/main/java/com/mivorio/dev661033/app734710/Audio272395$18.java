/*
 * Shows the track-info dialog with only the audio item's title and description: it removes dialog
 * 3, stops threads and updates the album, then empties the artist, album, year and Shoutcast
 * fields and shows dialog 2.
 */
package com.mivorio.dev661033.app734710;

final class Audio272395$18
implements Runnable
{
    final Audio272395 activity;
    final AudioItem audioItem;

    Audio272395$18(Audio272395 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopThreads();
        // Unlike the lookup callback, updateAlbum runs here before the track-info fields are set.
        this.activity.updateAlbum();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.addApplicationStats();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
