package observer;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

/**
 * Watches one settings Uri, for every user, and calls onChange on the main thread.
 */
public abstract class SettingsObserver extends ContentObserver {
    private final ContentResolver resolver;
    private final Uri uri;

    public SettingsObserver(ContentResolver resolver, Uri uri) {
        super(new Handler(Looper.getMainLooper()));
        this.resolver = resolver;
        this.uri = uri;
    }

    public void register() {
        resolver.registerContentObserver(uri, false, this, UserHandle.USER_ALL);
    }

    public void unregister() {
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange();
    }

    public abstract void onChange();
}
