/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev661033.app734710;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio479565 owner;

    ShowTrackInfoErrorRunnable(Audio479565 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
