/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app734710;

import android.widget.Toast;

final class Audio272395$19
implements Runnable
{
    final Audio272395 activity;

    Audio272395$19(Audio272395 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
