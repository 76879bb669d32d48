/*
 * Wraps Settings.System reads and writes into typed entries that share one static content
 * resolver, which init takes from the application context. Until init runs, every get and set has
 * a null resolver.
 */
package settings;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

/**
 * Entries kept in Settings.System under their key, so observers and other system parts see them.
 */
public final class SettingsStore {
    private static ContentResolver resolver;

    private SettingsStore() {
    }

    public static void init(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    public static class Toggle {
        private final String key;
        private final boolean def;

        public Toggle(String key, boolean def) {
            this.key = key;
            this.def = def;
        }

        public boolean get() {
            // An absent or non-integer value reads as the default, and any non-zero value, such as
            // 2, reads as true.
            return Settings.System.getInt(resolver, key, def ? 1 : 0) != 0;
        }

        public void set(boolean value) {
            Settings.System.putInt(resolver, key, value ? 1 : 0);
        }

        /**
         * Used to register a content observer on this entry's key.
         */
        public Uri getUri() {
            return Settings.System.getUriFor(key);
        }
    }

    public static class IntEntry {
        private final String key;
        private final int def;

        public IntEntry(String key, int def) {
            this.key = key;
            this.def = def;
        }

        public int get() {
            return Settings.System.getInt(resolver, key, def);
        }

        /**
         * Writes the value as given; no range is enforced.
         */
        public void set(int value) {
            Settings.System.putInt(resolver, key, value);
        }
    }
}
