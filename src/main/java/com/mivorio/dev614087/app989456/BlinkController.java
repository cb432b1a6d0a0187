/*
 * Calls the given tick on the main thread every 500 ms between start() and stop(), through one
 * runnable that reposts itself while the running flag is set.
 */
package com.mivorio.dev614087.app989456;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // The flag is checked before the tick, so a step that is already queued when stop()
            // runs does nothing and ends the chain.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(step);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(step);
    }
}
