package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, for example to blink the current time while
 * playback is paused. The owner posts {@link #blinkRunnable} once and sets {@link #running};
 * each run then does the task and posts itself again until {@link #stop()}.
 */
public class ProgressHider {
    // Set by the owner when it posts blinkRunnable; cleared by stop()
    public boolean running;
    /**
     * The main looper runs the task on the UI thread, so it may touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Time between two runs of the task
    public long intervalMillis = 500;
    public final Runnable blinkRunnable;

    public ProgressHider(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked on every run, so a run after stop() neither does the task nor posts
                // again.
                if (running) {
                    task.run();
                    // Reposting the same Runnable keeps one pending run; removeCallbacks in stop()
                    // cancels it.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /**
     * Ends the blinking: no further run of the task.
     */
    public void stop() {
        handler.removeCallbacks(blinkRunnable);
        running = false;
    }
}
