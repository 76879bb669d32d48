/*
 * Checks one fixed package file on the vendor partition: it must exist as a regular file and the
 * package manager must be able to parse it.
 */
package system;

import android.content.Context;

import java.io.File;

public final class ApkUtils {
    /** The same file GameAssistantApplication installs with pm. */
    static final String PREINSTALL_APK = "/vendor/preinstall/apk/TencentStartTv.apk";

    private ApkUtils() {
    }

    /** Whether the preinstalled TV package file is there and is a readable package. */
    public static boolean hasPreinstallApk(Context context) {
        return new File(PREINSTALL_APK).isFile()
                && context.getPackageManager().getPackageArchiveInfo(PREINSTALL_APK, 0) != null;
    }
}
