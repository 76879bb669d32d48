package monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery temperature and level from the sticky battery broadcast every period, on the
 * main looper. A value the broadcast does not carry is skipped.
 */
public class BatteryMonitor extends PeriodicMonitor {
    public interface Callback {
        /** In degrees Celsius. */
        void onBatteryTemperatureChanged(float temp);

        /** In percent, 0..100. */
        void onBatteryLevelChanged(float level);
    }

    private final Context context;
    private final Callback callback;

    public BatteryMonitor(Context context, int periodMs, Callback callback) {
        super(periodMs);
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void read() {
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
    }
}
