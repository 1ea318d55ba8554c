package com.obmeren.lsdthunderclouds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread, e.g. to blink the paused time.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a running controller starts over.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
