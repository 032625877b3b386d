/*
 * Fills the owner's track info fields from a TrackInfo for the captured item, then removes dialog
 * 3 and shows dialog 2; a null TrackInfo leaves artist, album and year empty.
 */
package com.mivorio.dev661033.app734710;

final class Audio272392$17 implements TrackInfoCallback {
    final Audio272392 owner;
    final AudioItem item;

    Audio272392$17(Audio272392 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path, even when a TrackInfo arrives.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        // The fields are filled and the flag set before the dialog is prepared and shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
