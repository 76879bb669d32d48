/*
 * Answers two questions about the device's current state: whether the foreground user is the
 * system user, and which package is on top of the default display, with the home app as an
 * optional fallback.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;
import android.view.Display;

public final class UserUtils {

    private UserUtils() {
    }

    /** Whether the user in the foreground is the system (primary) user. */
    public static boolean isPrimaryUser() {
        return ActivityManager.getCurrentUser() == UserHandle.USER_SYSTEM;
    }

    /**
     * The package of the top activity on the default display. When no task is known, a strict
     * lookup gives null, a non-strict one the home app's package (what shows with no task).
     */
    public static String resolveForegroundPackage(Context context, boolean strict) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // Tasks are scanned in the order getRunningTasks returns them. The first task on the
        // default display with a known top activity wins, and tasks on other displays are skipped.
        for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(Integer.MAX_VALUE)) {
            if (task.displayId == Display.DEFAULT_DISPLAY && task.topActivity != null) {
                return task.topActivity.getPackageName();
            }
        }
        if (strict) {
            return null;
        }
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        // A home intent that resolves to nothing, or to an entry without activity info, also gives
        // null.
        return home == null || home.activityInfo == null ? null : home.activityInfo.packageName;
    }
}
