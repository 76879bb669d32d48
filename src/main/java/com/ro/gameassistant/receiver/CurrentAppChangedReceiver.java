/*
 * Adapts LocalBroadcaster delivery of the foreground-package-changed action to a plain callback.
 * Registration goes through the in-process broadcaster, not the system, so only a
 * LocalBroadcaster.send with ACTION reaches it.
 */
package com.ro.gameassistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import broadcast.LocalBroadcaster;

/**
 * Calls back when ForegroundAppMonitorV4Service reports a new foreground package.
 */
public class CurrentAppChangedReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.retrostation.action.FOREGROUND_PACKAGE_CHANGED";

    public interface AppChangeCallback {
        void onAppChanged();
    }

    private final AppChangeCallback callback;

    public CurrentAppChangedReceiver(AppChangeCallback callback) {
        this.callback = callback;
    }

    public void register(Context context) {
        LocalBroadcaster.get(context).register(this, new IntentFilter(ACTION));
    }

    public void unregister(Context context) {
        // Removes every registration of this receiver from the broadcaster.
        LocalBroadcaster.get(context).unregister(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's extras are ignored, and the callback runs on the thread that called send.
        callback.onAppChanged();
    }
}
