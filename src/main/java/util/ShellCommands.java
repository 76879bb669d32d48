/*
 * Runs a command string through "sh -c" with stderr merged into stdout, reads all of that output,
 * then waits for the exit code. A non-zero exit is logged with the trimmed output, and I/O failure
 * or interruption is logged, never thrown.
 */
package util;

import android.util.Log;

import java.io.IOException;

/**
 * Runs shell commands (setprop, pm) and waits for them; failures are only logged.
 */
public final class ShellCommands {
    private static final String TAG = "ShellCommands";

    private ShellCommands() {
    }

    public static void run(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so a command that writes a lot cannot
            // stall on a full pipe.
            String output = new String(process.getInputStream().readAllBytes());
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.w(TAG, "'" + command + "' exited with " + exitCode + ": " + output.trim());
            }
        } catch (IOException e) {
            Log.w(TAG, "'" + command + "' failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "'" + command + "' interrupted", e);
        }
    }
}
