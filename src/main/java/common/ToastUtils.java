/*
 * Shows toasts from any thread through the application context set by init, which must run first.
 * A call on the main thread shows the toast at once. Calls from other threads post it to a
 * main-thread handler, so the toast is always made on the main thread.
 */
package common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread: shown at once on the main thread, posted to it from others.
 */
public final class ToastUtils {
    private static Context appContext;
    private static Handler mainHandler;

    private ToastUtils() {
    }

    public static void init(Context context) {
        // The application context, so no activity is held after it is gone.
        appContext = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void show(String text) {
        show(text, Toast.LENGTH_SHORT, 0, 0, 0);
    }

    public static void show(int resId) {
        // The string is resolved on the caller's thread; only the toast itself moves to the main
        // thread.
        show(appContext.getString(resId));
    }

    /** A warning stays up longer. */
    public static void showWarning(String text) {
        show(text, Toast.LENGTH_LONG, 0, 0, 0);
    }

    public static void show(int resId, int duration, int gravity, int x, int y) {
        show(appContext.getString(resId), duration, gravity, x, y);
    }

    /** Gravity 0 keeps the system's position. */
    private static void show(CharSequence text, int duration, int gravity, int x, int y) {
        Runnable showToast = () -> {
            Toast toast = Toast.makeText(appContext, text, duration);
            if (gravity != 0) {
                toast.setGravity(gravity, x, y);
            }
            toast.show();
        };
        // On the main thread the toast is shown directly, keeping it in order with the caller's
        // other UI work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            mainHandler.post(showToast);
        }
    }
}
