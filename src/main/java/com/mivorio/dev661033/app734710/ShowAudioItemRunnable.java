/*
 * Shows the item's own title and description with the artist, album, year and shoutcast fields
 * blank, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev661033.app734710;

final class ShowAudioItemRunnable implements Runnable {
    final Audio479565 owner;
    final AudioItem item;

    ShowAudioItemRunnable(Audio479565 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.refreshTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
