/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills the trackInfo fields from the
 * item and the TrackInfo, marks info as showing, then shows dialog 2.
 */
package com.mivorio.dev661033.app734710;

final class Audio272391$17 implements TrackInfoCallback {
	final Audio272391 this$0;
	final AudioItem val$item;

	Audio272391$17(Audio272391 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public void callback(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio272391.access$4500(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null TrackInfo blanks artist, album and year, so values from an earlier item are not
		// shown.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio272391.access$4300(this$0);
		this$0.showingTrackInfo = true;
		Audio272391.access$4700(this$0);
		this$0.showDialog(2);
	}
}
