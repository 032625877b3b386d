/*
 * Shows the info dialog for one item with only its title and description, after blanking artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev661033.app734710;

/**
 * Shows the track info dialog for an item with only its title and description.
 */
final class Audio272398$18 implements Runnable {
    final Audio272398 outer;
    final AudioItem val$item;

    Audio272398$18(Audio272398 activity,AudioItem item) {
        this.outer = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoViews();
        // Unlike the AudioInfoListener version, refreshTrackInfo runs here before the fields are
        // filled.
        outer.refreshTrackInfo();
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
