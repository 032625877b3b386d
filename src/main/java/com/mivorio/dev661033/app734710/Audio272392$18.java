/*
 * Removes dialog 3 and shows dialog 2 for the captured item using only its title and description,
 * with artist, album, year and Shoutcast fields blank.
 */
package com.mivorio.dev661033.app734710;

final class Audio272392$18 implements Runnable {
    final Audio272392 owner;
    final AudioItem item;

    Audio272392$18(Audio272392 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled, the reverse of the order used
        // in the TrackInfo callback.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
