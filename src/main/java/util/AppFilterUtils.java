/*
 * Two package checks for the edge strip: a fixed exclusion list, and a launchability test built on
 * AppInstallChecker and the package manager's launch intents.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Packages the edge strip never shows over.
 */
public final class AppFilterUtils {
    /** System screens where an overlay is in the way or refused (installer, permission dialogs). */
    private static final List<String> EXCLUDED = Arrays.asList(
            "com.android.systemui",
            "com.android.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller");

    private AppFilterUtils() {
    }

    /** An unknown (empty) package counts as excluded. */
    public static boolean isExcludedApp(Context context, String pkg) {
        // The match is exact, so "com.android.settings.intelligence" is not excluded.
        return TextUtils.isEmpty(pkg) || EXCLUDED.contains(pkg);
    }

    /** An installed package with no launcher or leanback entry: nothing a user starts to play. */
    public static boolean isHiddenApp(Context context, String pkg) {
        // A package that is not installed is reported as not hidden.
        if (!AppInstallChecker.isInstalled(context, pkg)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        // Either intent is enough to count as visible, so an app that only has a leanback entry is
        // not hidden.
        return pm.getLaunchIntentForPackage(pkg) == null && pm.getLeanbackLaunchIntentForPackage(pkg) == null;
    }
}
