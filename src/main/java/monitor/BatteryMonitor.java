package monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads the battery temperature and level from the sticky battery broadcast every period, on the
 * main looper. A value the broadcast does not carry is skipped.
 */
public class BatteryMonitor {
    public interface Callback {
        /** In degrees Celsius. */
        void onBatteryTemperatureChanged(float temp);

        /** In percent, 0..100. */
        void onBatteryLevelChanged(float level);
    }

    private final Context context;
    private final int periodMs;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;

    public BatteryMonitor(Context context, int periodMs, Callback callback) {
        this.context = context;
        this.periodMs = periodMs;
        this.callback = callback;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    private void tick() {
        // A null receiver only returns the last sticky broadcast.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            if (temperature != Integer.MIN_VALUE) {
                // tenths of a degree
                callback.onBatteryTemperatureChanged(temperature / 10f);
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                callback.onBatteryLevelChanged(level * 100f / scale);
            }
        }
        handler.postDelayed(tick, periodMs);
    }
}
