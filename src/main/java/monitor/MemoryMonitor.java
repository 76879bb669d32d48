package monitor;


import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads MemAvailable and MemTotal from /proc/meminfo every period, on the main looper. A reading
 * that cannot be had is skipped.
 */
public class MemoryMonitor extends PeriodicMonitor {
    public interface Callback {
        /** Both in bytes. */
        void onMemoryChanged(long availableMemory, long totalMemory);
    }

    private final Callback callback;

    public MemoryMonitor(int periodMs, Callback callback) {
        super(periodMs);
        this.callback = callback;
    }

    @Override
    protected void read() {
        long available = -1;
        long total = -1;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null && (available < 0 || total < 0)) {
                // e.g. "MemTotal:        7869680 kB"
                if (line.startsWith("MemTotal:")) {
                    total = kilobytes(line);
                } else if (line.startsWith("MemAvailable:")) {
                    available = kilobytes(line);
                }
            }
        } catch (IOException | RuntimeException e) {
            // unreadable or unexpected format: skip this reading
        }
        if (available >= 0 && total > 0) {
            callback.onMemoryChanged(available * 1024, total * 1024);
        }
    }

    private static long kilobytes(String line) {
        return Long.parseLong(line.substring(line.indexOf(':') + 1).trim().split("\\s+")[0]);
    }
}
