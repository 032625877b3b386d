/*
 * Removes dialog 3 and shows a long toast on the owner with the unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app734710;

import android.widget.Toast;

final class Audio272392$19 implements Runnable {
    final Audio272392 owner;

    Audio272392$19(Audio272392 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
