/*
 * Shows track info for one AudioItem without looked-up details, matching the null-TrackInfo path
 * of the $17 callback, except that access$4700 runs before the fields are filled.
 */
package com.mivorio.dev661033.app734710;

final class Audio272391$18 implements Runnable {
	final Audio272391 this$0;
	final AudioItem val$item;

	Audio272391$18(Audio272391 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		Audio272391.access$4500(this$0);
		Audio272391.access$4700(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio272391.access$4300(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
