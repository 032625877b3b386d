/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app734710;

import android.widget.Toast;

final class Audio272391$19 implements Runnable {
	final Audio272391 this$0;

	Audio272391$19(Audio272391 audio)
	{
		this$0 = audio;
	}

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
