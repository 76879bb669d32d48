package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process broadcasts: send delivers synchronously, on the caller's thread, to every receiver
 * whose filter matches.
 */
public final class LocalBroadcaster {
    private static LocalBroadcaster instance;

    private final Context appContext;
    private final CopyOnWriteArrayList<Pair<BroadcastReceiver, IntentFilter>> receivers = new CopyOnWriteArrayList<>();

    private LocalBroadcaster(Context appContext) {
        this.appContext = appContext;
    }

    /** One broadcaster per application. */
    public static synchronized LocalBroadcaster get(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance, and every receiver registered
        // with the old one stops hearing sends made through the new one.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcaster(appContext);
        }
        return instance;
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        // Duplicates are not checked: registering the same receiver twice delivers each matching
        // intent to it twice.
        receivers.add(Pair.create(receiver, filter));
    }

    public void unregister(BroadcastReceiver receiver) {
        // Compared by identity, and every entry of the receiver is removed, whatever its filter.
        receivers.removeIf(entry -> entry.first == receiver);
    }

    public void send(Intent intent) {
        // Iteration runs over a snapshot of the list, so a receiver may register or unregister
        // during onReceive without breaking the loop.
        for (Pair<BroadcastReceiver, IntentFilter> entry : receivers) {
            // match returns a negative code on a mismatch. resolve is false, so the intent's type
            // is used as set and not looked up through the resolver; the last argument is only a
            // log tag.
            if (entry.second.match(appContext.getContentResolver(), intent, false, "LocalBroadcaster") >= 0) {
                entry.first.onReceive(appContext, intent);
            }
        }
    }
}
