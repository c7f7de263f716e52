package com.mivorio.dev842139.app993026;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped. The audio screens blink the
 * time of a paused track with it.
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * The screens call this on every Paused broadcast and rebind, so a second start while running
     * does nothing rather than ticking twice as fast.
     */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
