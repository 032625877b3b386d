/*
 * Runs a tick on the main thread at a steady rate until stopped; the player screens use it to blink
 * the elapsed time while a track is paused.
 */
package com.mivorio.dev661033.app734710;

import android.os.Handler;
import android.os.Looper;

final class BlinkTimer {
    /**
     * Time between two ticks, so the elapsed time shows for half a second and hides for half a
     * second.
     */
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Runs the tick now and then every INTERVAL_MS. Starting a running timer starts it over, so it
     * never ticks twice as fast.
     */
    void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    /**
     * No more ticks. The screen itself leaves the time visible.
     */
    void stop() {
        handler.removeCallbacks(loop);
    }
}
