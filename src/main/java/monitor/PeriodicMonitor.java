package monitor;

import android.os.Handler;
import android.os.Looper;

/**
 * Takes a reading every period on the main looper, from start() until stop().
 */
public abstract class PeriodicMonitor {
    private final int periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;

    protected PeriodicMonitor(int periodMs) {
        this.periodMs = periodMs;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    private void tick() {
        read();
        handler.postDelayed(tick, periodMs);
    }

    /** Takes one reading and reports it; a reading that cannot be had is skipped. */
    protected abstract void read();
}
