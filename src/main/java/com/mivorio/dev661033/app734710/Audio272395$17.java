/*
 * Fills the activity's track-info fields from a lookup result and then shows dialog 2: it first
 * removes dialog 3 and stops threads, takes the title and description from the audio item and the
 * artist, album and year from the result.
 */
package com.mivorio.dev661033.app734710;

final class Audio272395$17
implements TrackInfoCallback
{
    final Audio272395 activity;
    final AudioItem audioItem;

    Audio272395$17(Audio272395 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopThreads();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still leads to the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path always clears the Shoutcast field.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.addApplicationStats();
        this.activity.showingTrackInfo = true;
        this.activity.updateAlbum();
        this.activity.showDialog(2);
    }
}
