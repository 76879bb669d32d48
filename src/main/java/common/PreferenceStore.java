/*
 * Holds one SharedPreferences file, private to the app and named after the package; getPreferences
 * returns null until init has run.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences.
 */
public final class PreferenceStore {
    private static SharedPreferences preferences;

    private PreferenceStore() {
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }
}
