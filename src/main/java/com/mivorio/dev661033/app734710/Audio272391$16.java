/*
 * Shoutcast fetch callback bound to one Audio272391 and AudioItem: results go to access$2900 with
 * that item, and some error reasons are stored in lastBadHtml.
 */
package com.mivorio.dev661033.app734710;

final class Audio272391$16 implements ShoutcastFetcher.FetchCallback {
	final Audio272391 this$0;
	final AudioItem val$item;

	Audio272391$16(Audio272391 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public void callback(ShoutcastInfo shoutcastInfo)
	{
		Audio272391.access$2900(this$0, val$item, shoutcastInfo);
	}

	@Override
	public void onError(String reason, int what)
	{
		// keep the reason only for error codes -3 and -1
		if (what == -3 || what == -1)
		{
			this$0.lastBadHtml = reason;
		}
	}
}
