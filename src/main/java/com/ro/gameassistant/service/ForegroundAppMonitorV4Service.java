/*
 * Accessibility service that tracks which package is in the foreground on the default display and
 * publishes it through the static getCurrentPackage. Top-activity callbacks from OverlayController
 * feed refreshCurrentPackage, which substitutes the keyguard's package while input is restricted
 * and, for a new package, clears the pane stacks, sends a local FOREGROUND_PACKAGE_CHANGED
 * broadcast and sets device-dependent system properties. The keyguard binding supplies the
 * restricted flag and re-queries the package whenever it changes. Window-state accessibility
 * events are counted per package as pane appears and disappears and forwarded to ListenerRegistry
 * listeners. Monitoring stops during a user switch and resumes only for the primary user.
 */
package com.ro.gameassistant.service;

import system.AccessibilityHub;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Singleton;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import activitymonitor.OverlayController;

import listeners.ContentChangeListener;

import broadcast.LocalBroadcaster;

import com.android.internal.policy.IKeyguardService;
import com.android.internal.policy.IKeyguardStateCallback;
import com.android.internal.util.BitUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import util.DeviceFeatures;
import util.ShellCommands;
import util.UserUtils;

public class ForegroundAppMonitorV4Service extends AccessibilityService
        implements OverlayController.TopActivityListener {

    /**
     * Its package, com.android.systemui, is what refreshCurrentPackage reports while input is
     * restricted; the full component is bound in onCreate.
     */
    private static final ComponentName keyguardComponent = ComponentName.createRelative(
            "com.android.systemui", ".keyguard.KeyguardService");

    /**
     * Static and read by other components through getCurrentPackage; this value holds until the
     * first accepted update.
     */
    private static String currentPackage = "com.odin.gameassistant";

    /**
     * Packages that, together with names containing tencent or ppsspp, get sensor type 1 in
     * applySensorType.
     */
    private static final List<String> emulatorPackages = Arrays.asList(
            "com.aligames.kuang.kybc",
            "com.retroarch.aarch64",
            "com.retroarch.ra32",
            "com.fastemulator.gbc",
            "com.explusalpha.GbaEmu",
            "com.imangi.templerun2",
            "com.baskosergey.basketroll",
            "it.dbtecno.pizzaboygbapro"
    );

    /**
     * Packages that get sensor type 2 when the type 1 rules have not already matched.
     */
    private static final List<String> cloudGamePackages = Arrays.asList(
            "com.miHoYo.cloudgames.ys"
    );

    private static IBinder surfaceFlinger;

    private volatile boolean hdmiOrDpConnected = false;
    private volatile boolean pendingRefresh = false;
    private volatile boolean monitoring;

    private IKeyguardService keyguardService;
    /**
     * Starts true, so every package reported before the keyguard connects resolves to the keyguard
     * package.
     */
    private volatile boolean inputRestricted = true;
    /**
     * Each pair holds a content-change type to match exactly and the flags value passed to
     * listeners when it fires.
     */
    private List<Pair<Integer, Integer>> contentChangePairs = Arrays.asList(
            Pair.create(AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED, 8),
            Pair.create(AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED, 0)
    );
    /**
     * Holds one stack of pane-appeared events per package. The map is cleared whenever the
     * foreground package changes, also from the keyguard callback's binder thread.
     */
    private Map<CharSequence, Stack<AccessibilityEvent>> eventStacks = Collections.synchronizedMap(new HashMap<>());

    /**
     * Rules are checked in order and the first match wins; e.g. com.tencent.letsgo contains
     * tencent and gets type 1, a cloud-game package gets 2, anything else 0.
     */
    private static void applySensorType(String packageName) {
        if (emulatorPackages.contains(packageName) || packageName.contains("tencent") || packageName.contains("ppsspp")) {
            ShellCommands.run("setprop persist.sys.sensor.type 1");
            return;
        }
        if (cloudGamePackages.contains(packageName)) {
            ShellCommands.run("setprop persist.sys.sensor.type 2");
            return;
        }
        ShellCommands.run("setprop persist.sys.sensor.type 0");
    }

    /**
     * Only com.tencent.letsgo sets the skip property to 1; every other package resets it to 0.
     */
    private static void applyVolumeSkip(String packageName) {
        if (packageName.equals("com.tencent.letsgo")) {
            ShellCommands.run("setprop persist.sys.volume.skip 1");
            return;
        }
        ShellCommands.run("setprop persist.sys.volume.skip 0");
    }

    public static String getCurrentPackage() {
        return currentPackage;
    }

    private static String contentChangeTypeName(int contentChangeType) {
        if (contentChangeType == AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED) {
            return "CONTENT_CHANGE_TYPE_PANE_APPEARED";
        }
        if (contentChangeType == AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED) {
            return "CONTENT_CHANGE_TYPE_PANE_DISAPPEARED";
        }
        // Unknown types print as hex then decimal, e.g. 32 becomes "20: type = 32".
        return Integer.toHexString(contentChangeType) + String.format(": type = %d", contentChangeType);
    }

    private static String contentChangeTypesToString(int contentChangeTypes) {
        // Each set bit is named separately by contentChangeTypeName.
        return BitUtils.flagsToString(contentChangeTypes, flag -> contentChangeTypeName(flag));
    }

    private static void doNothing() {
    }

    /**
     * Appends this service to the colon-separated enabled_accessibility_services list for the
     * current user.
     * An empty list becomes just this component. If the class name already appears as a substring,
     * nothing is written.
     */
    private void enableAccessibilityService() {
        ContentResolver resolver = getContentResolver();
        String enabledServices = Settings.Secure.getStringForUser(resolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, UserHandle.USER_CURRENT);
        String componentName = ComponentName.createRelative(
                getPackageName(), getClass().getName()).flattenToString();
        if (!TextUtils.isEmpty(enabledServices)) {
            if (enabledServices.contains(getClass().getName())) {
                componentName = null;
            } else {
                // E.g. an existing value "a/.X" becomes "a/.X:" followed by this component's
                // flattened name.
                componentName = enabledServices + ":" + componentName;
            }
        }
        // A null value marks the already-present case, so the secure setting is left untouched.
        if (!TextUtils.isEmpty(componentName)) {
            Settings.Secure.putStringForUser(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    componentName, UserHandle.USER_CURRENT);
        }
    }

    /**
     * The optional flag defaults to false when no argument is given, as in every call in this
     * class.
     */
    private void queryCurrentPackage(boolean... strictMode) {
        refreshCurrentPackage(UserUtils.resolveForegroundPackage(this,
                strictMode.length > 0 && strictMode[0]));
    }

    private void refreshCurrentPackage(String packageName) {
        if (SystemProperties.getBoolean("sys.foreground.monitor.debug", false)) {
            Log.i("ForegroundAppMonitor", "refreshCurrentPackage: Current package: " + packageName);
        }
        // Exceptions from the update, including its broadcast and shell commands, are printed and
        // swallowed so the calling callback keeps running.
        try {
            if (inputRestricted) {
                packageName = keyguardComponent.getPackageName();
            }
            updateForegroundPackage(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateForegroundPackage(String packageName) {
        // Updates are accepted only for the primary user, a non-empty name and an actual change,
        // so repeated reports of the same package do nothing.
        if (UserUtils.isPrimaryUser()
                && !TextUtils.isEmpty(packageName)
                && !TextUtils.equals(currentPackage, packageName)) {
            doNothing();
            currentPackage = packageName;
            // Pane counts collected for earlier packages are dropped on every change.
            eventStacks.clear();

            Intent intent = new Intent("com.retrostation.action.FOREGROUND_PACKAGE_CHANGED")
                    .putExtra("current_package", packageName);
            LocalBroadcaster.get(this).send(intent);

            if (DeviceFeatures.needsSensorType()) {
                applySensorType(currentPackage);
            }
            if (DeviceFeatures.needsVolumeSkip() || DeviceFeatures.needsVolumeSkipAlt()) {
                applyVolumeSkip(currentPackage);
            }
            // This is the last step, so returning early skips only the sensor version property.
            if (!DeviceFeatures.needsSensorVersion()) {
                return;
            }
            if (packageName.equals("com.blogspot.novalabsandroid.gyroscopetest")) {
                ShellCommands.run("setprop sys.sensor.ver 1");
            } else {
                ShellCommands.run("setprop sys.sensor.ver 0");
            }
        }
    }

    /**
     * Matches the event's types exactly, so an event carrying both pane flags matches neither
     * pair. An appear pushes and always notifies with 8; a disappear pops if possible and notifies
     * with 0 only when the stack is then empty. E.g. two appears then two disappears notify 8, 8,
     * nothing, 0.
     */
    private void dispatchContentChange(AccessibilityEvent event, Pair<Integer, Integer> changePair) {
        if (event.getContentChangeTypes() == changePair.first) {
            boolean shouldDispatch = false;
            Stack<AccessibilityEvent> stack = eventStacks.get(event.getPackageName());
            if (stack == null) {
                stack = new Stack<>();
                eventStacks.put(event.getPackageName(), stack);
            }
            int contentChangeTypes = event.getContentChangeTypes();
            if (contentChangeTypes == AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED) {
                stack.push(event);
            } else if (contentChangeTypes == AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED) {
                if (!stack.isEmpty()) {
                    stack.pop();
                }
                // True means other panes for this package are still open, which suppresses the
                // notification.
                shouldDispatch = !stack.isEmpty();
            }
            if (!shouldDispatch) {
                ListenerRegistry.getInstance().notifyContentChange(changePair.second);
            }
        }
    }

    @Override
    public void onTopActivityChanged(int displayId, ComponentName topActivity) {
        if (SystemProperties.getBoolean("sys.foreground.monitor.debug", false)) {
            Log.i("ForegroundAppMonitor", "onTopActivityChanged: displayId = "
                    + displayId + ",,topActivityCn = " + topActivity);
        }
        // Only non-null activities on the default display update the package; other displays are
        // ignored.
        if (topActivity != null && displayId == Display.DEFAULT_DISPLAY) {
            refreshCurrentPackage(topActivity.getPackageName());
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (SystemProperties.getBoolean("sys.foreground.monitor.debug", false)) {
            Log.d("ForegroundAppMonitor", "onAccessibilityEvent: event pkg = "
                    + event.getPackageName() + ",,contentType = "
                    + contentChangeTypesToString(event.getContentChangeTypes()));
        }
        // Only window-state-changed events are considered, and each pair is tried against the
        // event.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            contentChangePairs.stream().forEach(changePair -> dispatchContentChange(event, changePair));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enableAccessibilityService();
        setMonitoringEnabled(true);
        bindService(new Intent().setComponent(keyguardComponent), keyguardConnection, Context.BIND_AUTO_CREATE);
        // The asynchronous bind has not connected yet, so with inputRestricted still true this
        // first query reports the keyguard package; onServiceConnected queries again with the real
        // state.
        queryCurrentPackage();
        doNothing();
        registerReceiver(packageErrorReceiver,
                new IntentFilter("widget.provider.onclick.to.gameassistant"));
        if (DeviceFeatures.hasHdmiDp() || DeviceFeatures.needsVolumeSkip()) {
            registerReceiver(hdmiDpReceiver,
                    new IntentFilter("com.ro.action.HDMI_OR_DP_STATUS_CHANGED"));
        }
        // The user-switch listener pauses monitoring around user switches.
        AccessibilityHub.getInstance().addListener(userSwitchListener);
        surfaceFlinger = ServiceManager.getService("SurfaceFlinger");
    }

    @Override
    public void onDestroy() {
        setMonitoringEnabled(false);
        AccessibilityHub.getInstance().removeListener(userSwitchListener);
        // The binding made in onCreate is released whether or not the keyguard is still connected.
        unbindService(keyguardConnection);
        unregisterReceiver(packageErrorReceiver);
        // Only registered in onCreate under the same condition
        if (DeviceFeatures.hasHdmiDp() || DeviceFeatures.needsVolumeSkip()) {
            unregisterReceiver(hdmiDpReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * The monitoring flag makes both directions idempotent, so repeated enable or disable calls
     * attach or detach the controller at most once.
     */
    private void setMonitoringEnabled(boolean enabled) {
        if (enabled) {
            if (!monitoring) {
                OverlayController.getInstance().attach(this).start();
                monitoring = true;
            }
        } else if (monitoring) {
            OverlayController.getInstance().detach(this).stop();
            monitoring = false;
        }
    }

    private final AccessibilityHub.UserSwitchListener userSwitchListener = new AccessibilityHub.UserSwitchListener() {
        @Override
        public void onUserSwitching(int newUserId) {
            setMonitoringEnabled(false);
        }

        @Override
        public void onUserSwitchComplete(int newUserId) {
            // Monitoring resumes only when the switch lands on the primary user; otherwise it
            // stays off until a later switch.
            if (UserUtils.isPrimaryUser()) {
                setMonitoringEnabled(true);
            }
        }
    };

    private final IKeyguardStateCallback keyguardStateCallback = new IKeyguardStateCallback.Stub() {
        public void onHasLockscreenWallpaperChanged(boolean hasLockscreenWallpaper) {}
        // Runs on a binder thread; the flag is set before re-querying so the query sees the new
        // state, switching the reported package between the keyguard and the real foreground app.
        public void onInputRestrictedStateChanged(boolean restricted) {
            inputRestricted = restricted;
            queryCurrentPackage();
        }
        public void onShowingStateChanged(boolean showing, int userId) {}
        public void onSimSecureStateChanged(boolean simSecure) {}
        public void onSubsidySecureStateChanged(boolean subsidySecure) throws RemoteException {}
        public void onTrustedChanged(boolean trusted) {}
    };

    private final ServiceConnection keyguardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The initial restricted state is read from isKeyguardLocked before the callback is
            // registered.
            KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            inputRestricted = km.isKeyguardLocked();
            keyguardService = IKeyguardService.Stub.asInterface(service);
            try {
                keyguardService.addStateMonitorCallback(keyguardStateCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            queryCurrentPackage();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            keyguardService = null;
        }
    };

    private BroadcastReceiver packageErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("currentPkg");
            // A re-query happens only when the property is set, and resetting it to false makes
            // one set flag cause one re-query.
            boolean errorPkg = SystemProperties.getBoolean("sys.curr.pkg.error.onTaskStackChanged", false);
            if (errorPkg) {
                queryCurrentPackage();
                SystemProperties.set("sys.curr.pkg.error.onTaskStackChanged", String.valueOf(false));
            }
        }
    };

    private BroadcastReceiver hdmiDpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = intent.getBooleanExtra("is_connected", false);
            boolean isDp = intent.getBooleanExtra("is_dp", false);
            // True only when both extras are true; a missing extra counts as false.
            hdmiOrDpConnected = isConnected && isDp;
        }
    };

    /**
     * Process-wide registry created lazily by android.util.Singleton on the first getInstance; the
     * private constructor leaves that as the only way to obtain it.
     */
    public static class ListenerRegistry {
        /**
         * Copy-on-write, so notifyContentChange iterates a snapshot and listeners may add or
         * remove themselves during notification.
         */
        private CopyOnWriteArrayList<ContentChangeListener> listeners = new CopyOnWriteArrayList<>();

        private static final Singleton<ListenerRegistry> instanceHolder = new Singleton<ListenerRegistry>() {
            @Override
            protected ListenerRegistry create() {
                return new ListenerRegistry();
            }
        };

        public static ListenerRegistry getInstance() {
            return instanceHolder.get();
        }

        // Notifies all registered listeners
        public void notifyContentChange(int flags) {
            // Listeners run synchronously on the calling thread, which for this class is the one
            // delivering accessibility events.
            for (ContentChangeListener listener : listeners) {
                listener.onContentChange(flags);
            }
        }

        /**
         * Duplicates by equals are ignored, so each listener is notified once per call.
         */
        public void addListener(ContentChangeListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(ContentChangeListener listener) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        private ListenerRegistry() {}
    }
}
