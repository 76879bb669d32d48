/*
 * Derives screen classes from the default display's real metrics, queried afresh on each call so
 * that rotation is reflected. init must run first to supply the application context. Size classes
 * use the shorter side in dp, and shape classes use the long-to-short ratio.
 */
package util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen facts from the default display's real metrics. Thresholds, on the shorter side in dp
 * and on the ratio of the longer to the shorter side: compact below 360dp, tablet from 600dp,
 * large from 720dp; narrow below 1.5 (4:3, 3:2), wide from 2.0 (20:9 and wider).
 */
public final class ScreenUtils {
    private static Context appContext;

    private ScreenUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static DisplayMetrics realMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics give the full display, system bars included.
        appContext.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /** The real display size in pixels, in the current orientation. */
    public static Point getScreenSize() {
        DisplayMetrics metrics = realMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dpToPx(int dp) {
        // Uses the resources' density and rounds, so 10dp at density 2.75 gives 27.5, rounded to
        // 28px.
        return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
    }

    private static float shortSideDp() {
        DisplayMetrics metrics = realMetrics();
        // For example, 1080×2400 px at density 2.75 gives 1080 / 2.75 ≈ 392.7dp, which is neither
        // compact nor tablet.
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
    }

    private static float aspectRatio() {
        DisplayMetrics metrics = realMetrics();
        // Independent of orientation: 1080×2400 and 2400×1080 both give about 2.22, a wide screen.
        return (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isLandscape() {
        Point size = getScreenSize();
        // A square display counts as portrait.
        return size.x > size.y;
    }

    public static boolean isCompactScreen() {
        return shortSideDp() < 360;
    }

    public static boolean isTablet() {
        return shortSideDp() >= 600;
    }

    public static boolean isLargeScreen() {
        return shortSideDp() >= 720;
    }

    public static boolean isNarrowScreen() {
        return aspectRatio() < 1.5f;
    }

    public static boolean isWideScreen() {
        return aspectRatio() >= 2.0f;
    }

    /** Android 12 to 13 (SDK 31-33): ScreenshotHelper.takeScreenshot(int, int, Handler, Consumer). */
    public static boolean hasLegacyScreenshotApi() {
        // SDK 31 through 33, inclusive.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU;
    }
}
