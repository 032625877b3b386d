/*
 * Receives the result of a track-info lookup, copies the item's title and description and any
 * artist, album and year onto the owner, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev661033.app734710;

final class AudioInfoCallback implements TrackInfoCallback {
    final Audio479565 owner;
    final AudioItem item;

    AudioInfoCallback(Audio479565 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year left empty.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
