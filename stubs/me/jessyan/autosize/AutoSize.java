// Stand-in for the AutoSize library: scales each activity's density so the design width
// (AutoSizeConfig) fills the screen width.
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

public final class AutoSize {

    private static boolean initialized;

    private AutoSize() {
    }

    /** The app runs in one process, so there is nothing to share between processes. */
    public static void initCompatMultiProcess(Context context) {
    }

    /**
     * Unlike the library, which also loads the design size from the app manifest's meta-data when
     * it starts, this stub uses only the values set on AutoSizeConfig in code.
     */
    public static synchronized void checkAndInit(Application application) {
        if (initialized) {
            return;
        }
        initialized = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                autoConvertDensity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                autoConvertDensity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Sets density = screen width px / design width dp; text keeps the user's font scale. */
    private static void autoConvertDensity(Activity activity) {
        int designWidth = AutoSizeConfig.getInstance().getDesignWidthInDp();
        if (designWidth <= 0) {
            return;
        }
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = (float) metrics.widthPixels / designWidth;
        // Only the activity's metrics change here; the library also rescales the Application's.
        metrics.density = density;
        metrics.scaledDensity = density * system.scaledDensity / system.density;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
