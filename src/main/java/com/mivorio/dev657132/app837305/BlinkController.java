/*
 * Runs onTick at once on start and then about every 500 ms, because each tick reposts itself on
 * the main-looper handler. stop removes the pending post.
 */
package com.mivorio.dev657132.app837305;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread between start() and stop(). */
final class BlinkController {
    private static final long INTERVAL_MILLISECS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkController(final Runnable onTick) {
        tick = new Runnable() {
            @Override
            public void run() {
                onTick.run();
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        };
    }

    void start() {
        // Removing the pending tick first keeps a repeated start from running two chains of ticks.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
