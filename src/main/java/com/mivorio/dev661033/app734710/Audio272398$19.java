/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev661033.app734710;

import android.widget.Toast;

final class Audio272398$19 implements Runnable {
    final Audio272398 outer;

    Audio272398$19(Audio272398 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
