/*
 * Process-wide holder of the database helper: init builds it from the application context and
 * replaces any earlier one, and getHelper returns null until init runs.
 */
package data;

import android.content.Context;

import app.db.ConfigDatabaseHelper;

/**
 * Holds the one ConfigDatabaseHelper the stores share.
 */
public final class AppDatabase {
    private static ConfigDatabaseHelper helper;

    private AppDatabase() {
    }

    public static void init(Context context) {
        helper = new ConfigDatabaseHelper(context.getApplicationContext());
    }

    public static ConfigDatabaseHelper getHelper() {
        return helper;
    }
}
