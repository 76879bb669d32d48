/*
 * Tests installation by asking the package manager for the package's info. Only
 * NameNotFoundException counts as not installed, and that also covers packages hidden from this
 * app by package visibility.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInstallChecker {

    private AppInstallChecker() {
    }

    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
