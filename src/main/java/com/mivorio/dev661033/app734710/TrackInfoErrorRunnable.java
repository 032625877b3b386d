/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app734710;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio476713 outer;

    TrackInfoErrorRunnable(Audio476713 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
