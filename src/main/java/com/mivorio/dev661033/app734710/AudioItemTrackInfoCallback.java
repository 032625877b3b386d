/*
 * Handles a track info lookup result for one audio item by copying the item's title and
 * description and the result's fields into the outer object, then replacing dialog 3 with dialog
 * 2.
 */
package com.mivorio.dev661033.app734710;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audio476713 outer;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audio476713 audio,
                               AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        outer.removeDialog(3);
        outer.updateTimeDisplay();

        outer.trackTitle = item.title;
        if (result != null) {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackYear = result.year;
        } else {
            // A null result blanks artist, album and year, so values from an earlier track are not
            // shown.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfo();

        outer.trackInfoShown = true;
        outer.dismissNotification();
        outer.showDialog(2);

    }
}
