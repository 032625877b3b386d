/*
 * Shows track info for one audio item using only the item's title and description, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev661033.app734710;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio476713 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio476713 audio,
                          AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.updateTimeDisplay();

        outer
                .dismissNotification();

        // Fill in only what is known from the item itself
        outer.trackTitle = item.title;
        // With no lookup result, these fields are cleared rather than left over from the previous
        // track.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfo();

        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
