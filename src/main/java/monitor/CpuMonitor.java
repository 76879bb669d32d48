package monitor;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the overall CPU usage from /proc/stat and the highest current core frequency from
 * cpufreq every period, on the main looper. A reading that cannot be had is skipped.
 */
public class CpuMonitor extends PeriodicMonitor {
    public interface Callback {
        /** Usage in percent, 0..100, over the last period. */
        void onCpuUsageChanged(int usage);

        /** Highest current frequency of the cores, in MHz. */
        void onCpuFrequencyChanged(float frequency);
    }

    private final Callback callback;
    private long lastTotal = -1;
    private long lastIdle;

    public CpuMonitor(int periodMs, Callback callback) {
        super(periodMs);
        this.callback = callback;
    }

    @Override
    public void start() {
        lastTotal = -1;
        super.start();
    }

    @Override
    protected void read() {
        readUsage();
        readFrequency();
    }

    /** The first reading only sets the baseline; usage is reported from the second on. */
    private void readUsage() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String line = reader.readLine();
            if (line == null || !line.startsWith("cpu ")) {
                return;
            }
            // cpu user nice system idle iowait irq softirq steal ...
            String[] fields = line.trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length && i <= 8; i++) {
                total += Long.parseLong(fields[i]);
            }
            long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            long totalDelta = total - lastTotal;
            if (lastTotal >= 0 && totalDelta > 0) {
                callback.onCpuUsageChanged((int) ((totalDelta - (idle - lastIdle)) * 100 / totalDelta));
            }
            lastTotal = total;
            lastIdle = idle;
        } catch (IOException | RuntimeException e) {
            // unreadable or unexpected format: skip this reading
        }
    }

    private void readFrequency() {
        long max = -1;
        for (int cpu = 0; ; cpu++) {
            File dir = new File("/sys/devices/system/cpu/cpu" + cpu);
            if (!dir.exists()) {
                break;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "cpufreq/scaling_cur_freq")))) {
                max = Math.max(max, Long.parseLong(reader.readLine().trim()));
            } catch (IOException | RuntimeException e) {
                // offline core or no cpufreq: skip it
            }
        }
        if (max > 0) {
            // scaling_cur_freq is in kHz
            callback.onCpuFrequencyChanged(max / 1000f);
        }
    }
}
