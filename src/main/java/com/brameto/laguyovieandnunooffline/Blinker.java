package com.brameto.laguyovieandnunooffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval while running; the owner starts it by posting the task.
 */
public class Blinker {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500L;
    public final Runnable task;

    public Blinker(final Runnable runnable) {
        // Reposts itself after each run. Once running is false, the next turn does nothing and the
        // chain ends. The interval is read on each turn, so a change applies to the next delay.
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
