package monitor;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads the thermal zones under /sys/class/thermal every period, on the main looper, and reports
 * the hottest zone of each kind: a zone whose type names "cpu" counts as CPU, "gpu" as GPU, and
 * "board", "pcb" or "skin" as board. A kind with no readable zone is skipped.
 */
public class ThermalMonitor extends PeriodicMonitor {
    public interface Callback {
        void onCpuTemperatureChanged(float temp);

        void onGpuTemperatureChanged(float temp);

        void onBoardTemperatureChanged(float temp);
    }

    private final Callback callback;

    public ThermalMonitor(int periodMs, Callback callback) {
        super(periodMs);
        this.callback = callback;
    }

    @Override
    protected void read() {
        float cpu = Float.NaN;
        float gpu = Float.NaN;
        float board = Float.NaN;
        File[] zones = new File("/sys/class/thermal").listFiles((dir, name) -> name.startsWith("thermal_zone"));
        if (zones != null) {
            for (File zone : zones) {
                String type = readLine(new File(zone, "type"));
                String temp = readLine(new File(zone, "temp"));
                if (type == null || temp == null) {
                    continue;
                }
                float celsius;
                try {
                    celsius = Float.parseFloat(temp);
                } catch (NumberFormatException e) {
                    continue;
                }
                // Most zones report millidegrees, a few whole degrees.
                if (Math.abs(celsius) >= 1000) {
                    celsius /= 1000f;
                }
                type = type.toLowerCase(Locale.ROOT);
                if (type.contains("cpu")) {
                    cpu = max(cpu, celsius);
                } else if (type.contains("gpu")) {
                    gpu = max(gpu, celsius);
                } else if (type.contains("board") || type.contains("pcb") || type.contains("skin")) {
                    board = max(board, celsius);
                }
            }
        }
        if (!Float.isNaN(cpu)) {
            callback.onCpuTemperatureChanged(cpu);
        }
        if (!Float.isNaN(gpu)) {
            callback.onGpuTemperatureChanged(gpu);
        }
        if (!Float.isNaN(board)) {
            callback.onBoardTemperatureChanged(board);
        }
    }

    private static float max(float current, float value) {
        return Float.isNaN(current) ? value : Math.max(current, value);
    }

    private static String readLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }
}
