/*
 * Fills the activity's track-info fields for one item when track info arrives, then shows the info
 * dialog. Title and description always come from the item; artist, album and year come from
 * trackInfo, or are blank when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev661033.app734710;

/**
 * Shows the track info dialog for an item, filling in artist, album and year
 * when track info is available.
 */
final class Audio272398$17 implements AudioInfoListener {
    final Audio272398 outer;
    final AudioItem val$item;

    Audio272398$17(Audio272398 activity,AudioItem item) {
        this.outer = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoViews();
        outer.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Here refreshTrackInfo runs after the fields are filled.
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
