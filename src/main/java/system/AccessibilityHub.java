/*
 * Keeps a process-wide singleton that passes user-switch events on to registered listeners. The
 * first addListener registers one UserSwitchObserver with the activity manager, and release
 * unregisters it once the list is empty. The registration state is guarded by the instance lock,
 * while the copy-on-write list lets binder-thread callbacks iterate a snapshot without locking.
 */
package system;

import android.app.ActivityManager;
import android.app.UserSwitchObserver;
import android.os.IRemoteCallback;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners about user switches, through one observer registered with the activity manager
 * while anyone listens. Callbacks come on a binder thread.
 */
public final class AccessibilityHub {
    private static final String TAG = "AccessibilityHub";
    private static AccessibilityHub instance;

    public interface UserSwitchListener {
        void onUserSwitching(int newUserId);

        void onUserSwitchComplete(int newUserId);
    }

    /**
     * Because the list is copy-on-write, adds and removes during a callback do not disturb the
     * loop in progress.
     */
    private final CopyOnWriteArrayList<UserSwitchListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this object's monitor; true only after a registration call returned normally.
     */
    private boolean registered;

    final UserSwitchObserver observer = new UserSwitchObserver() {
        @Override
        public void onUserSwitching(int newUserId, IRemoteCallback reply) throws RemoteException {
            for (UserSwitchListener listener : listeners) {
                listener.onUserSwitching(newUserId);
            }
            // Answers the activity manager, which waits for every observer before switching.
            super.onUserSwitching(newUserId, reply);
        }

        @Override
        public void onUserSwitchComplete(int newUserId) {
            for (UserSwitchListener listener : listeners) {
                listener.onUserSwitchComplete(newUserId);
            }
        }
    };

    private AccessibilityHub() {
    }

    public static synchronized AccessibilityHub getInstance() {
        if (instance == null) {
            instance = new AccessibilityHub();
        }
        return instance;
    }

    public synchronized void addListener(UserSwitchListener listener) {
        // addIfAbsent ignores a listener already present, so no listener is called twice per
        // event.
        listeners.addIfAbsent(listener);
        if (!registered) {
            try {
                ActivityManager.getService().registerUserSwitchObserver(observer, TAG);
                // Set only on success, so after a failure the next addListener tries again.
                registered = true;
            } catch (RemoteException | SecurityException e) {
                Log.w(TAG, "registerUserSwitchObserver failed", e);
            }
        }
    }

    public void removeListener(UserSwitchListener listener) {
        // Never unregisters the observer; only release does, once the list is empty.
        listeners.remove(listener);
    }

    /**
     * Unregisters the observer when no listener is left; a listener still attached keeps it, so a
     * release on a mild memory trim does not cut a running service off from user switches.
     */
    public synchronized void release() {
        if (registered && listeners.isEmpty()) {
            try {
                ActivityManager.getService().unregisterUserSwitchObserver(observer);
            } catch (RemoteException | SecurityException e) {
                Log.w(TAG, "unregisterUserSwitchObserver failed", e);
            }
            // Cleared even when unregistering failed, so a later addListener registers anew.
            registered = false;
        }
    }
}
