/*
 * Exercises each button of AppDrawerView through a live FloatingViewService. Every test opens the
 * drawer by calling the service's swipe callbacks directly and clicks a button on the drawer or on
 * one of its two pager pages. It then runs the looper so the close animation and the deferred
 * action complete. Results are read from Host's panel list, started activities, toasts, settings
 * and ControllerSettings. NotificationManager's binder and SystemUI's screenshot service are
 * replaced by a proxy and a local Messenger.
 */
package com.ro.gameassistant.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import capture.CaptureStatus;

import com.android.internal.util.ScreenshotRequest;
import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;
import com.ro.gameassistant.activity.CaptureActivity;
import com.ro.gameassistant.activity.GamepadTestActivity;
import com.ro.gameassistant.activity.GuideActivity;
import com.ro.gameassistant.service.FloatingViewService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import settings.ControllerSettings;
import settings.SettingsToggles;

@RunWith(RobolectricTestRunner.class)
public class AppDrawerViewTest {
    private final ContentResolver resolver = Host.app().getContentResolver();
    /**
     * Started fresh in setUp; open() drives its swipe callbacks.
     */
    private FloatingViewService service;
    /**
     * Set by open(); each later open() replaces it.
     */
    private AppDrawerView drawer;

    @Before
    public void setUp() {
        // Cleared so that a capture left active by another test does not block the record button.
        CaptureStatus.setActive(false);
        service = Host.start(FloatingViewService.class);
    }

    @After
    public void tearDown() {
        CaptureStatus.setActive(false);
    }

    /** Opens the drawer as a long swipe on the edge strip does. */
    private void open() {
        service.onSwipeStart();
        // A move and an end covering the full drawer width, not cancelled, leave the drawer open.
        service.onSwipeMove(FloatingBaseView.drawerWidth);
        service.onSwipeEnd(FloatingBaseView.drawerWidth, 1f, 1f, false);
        // 300 ms lets the open animation settle before the drawer is read.
        idleFor(300);
        // Once open, the drawer is the only attached panel.
        drawer = (AppDrawerView) Host.panels().get(0);
    }

    /** A button of the drawer, or of one of its two pages (0 actions, 1 status). */
    private View button(int page, int id) {
        ViewGroup pager = drawer.findViewById(R.id.functions_popup_vp);
        // Page -1 searches the whole drawer. Otherwise only that page is searched, since the same
        // id, such as iv_function_1, appears on both pages with different actions.
        return page < 0 ? drawer.findViewById(id) : pager.getChildAt(page).findViewById(id);
    }

    /** Opens the drawer, clicks, and lets the close animation and the action run. */
    private void click(int page, int id) {
        open();
        button(page, id).performClick();
        // The action runs only after the drawer has closed, so a shorter wait could see neither.
        idleFor(1000);
    }

    private static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String started() {
        // Takes the next started activity from the app shadow; it fails if nothing was started.
        return shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachActionReachesTheServiceAfterTheDrawerCloses() {
        // The editor refuses to open without the floating window, as the next test shows.
        ControllerSettings.floatingWindow.set(true);
        // Each click reopens the drawer from whatever the previous action left attached.
        click(-1, R.id.view_functions_popup_start_editor);
        assertEquals(Collections.singletonList("EditorView"), Host.panelNames());
        click(-1, R.id.view_functions_popup_keymapping);
        assertEquals(GamepadTestActivity.class.getName(), started());
        // Page 1's iv_function_4 is the record button, which starts CaptureActivity.
        click(1, R.id.iv_function_4);
        assertEquals(CaptureActivity.class.getName(), started());
        click(-1, R.id.view_functions_popup_start_adapter);
        assertEquals(Collections.singletonList("ConfigListView"), Host.panelNames());
        click(-1, R.id.view_functions_popup_show_guide);
        assertEquals(GuideActivity.class.getName(), started());
        // Page 1's iv_function_1 opens ScreenLockView, unlike the floating window toggle with the
        // same id on page 0.
        click(1, R.id.iv_function_1);
        assertEquals(Collections.singletonList("ScreenLockView"), Host.panelNames());
    }

    @Test
    public void editorNeedsTheFloatingWindowAndRecordWarnsWhileACaptureIsShowing() {
        ControllerSettings.floatingWindow.set(false);
        click(-1, R.id.view_functions_popup_start_editor);
        assertEquals(Host.app().getString(R.string.message_enter_editor_prerequisite), ShadowToast.getTextOfLatestToast());
        // The drawer stays attached when the editor is refused.
        assertEquals(Collections.singletonList("AppDrawerView"), Host.panelNames());

        CaptureStatus.setActive(true);
        click(1, R.id.iv_function_4);
        assertEquals(Host.app().getString(R.string.capture_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void screenshotRequestReachesSystemUi() {
        List<Object> requests = new ArrayList<>();
        // Every message sent to SystemUI's screenshot service lands here on the main looper, and
        // its obj is kept.
        Messenger systemUi = new Messenger(new Handler(Looper.getMainLooper(), msg -> requests.add(msg.obj)));
        // Binding to that component returns this Messenger's binder, so the drawer's request
        // reaches the handler above.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName("com.android.systemui",
                "com.android.systemui.screenshot.TakeScreenshotService"), systemUi.getBinder());
        click(0, R.id.iv_function_2);
        assertEquals(1, requests.size());
        // The message obj carries a ScreenshotRequest of the full-screen type.
        assertEquals(WindowManager.TAKE_SCREENSHOT_FULLSCREEN, ((ScreenshotRequest) requests.get(0)).getType());
    }

    @Test
    public void floatingWindowToggleIsRefusedWhileAnOverlayConflictsAndFollowsTheSetting() {
        ControllerSettings.floatingWindow.set(false);
        ControllerSettings.conflictingOverlay.set(true);
        open();
        View toggle = button(0, R.id.iv_function_1);
        // Refused while conflictingOverlay is set: a toast and no change to floatingWindow.
        toggle.performClick();
        assertEquals(Host.app().getString(R.string.message_floating_window_conflict), ShadowToast.getTextOfLatestToast());
        assertFalse(ControllerSettings.floatingWindow.get());

        ControllerSettings.conflictingOverlay.set(false);
        toggle.performClick();
        assertTrue(ControllerSettings.floatingWindow.get());
        assertEquals("Floating window on", ShadowToast.getTextOfLatestToast());

        // Changed from outside the drawer; once the looper runs, the toggle's selected state
        // follows.
        ControllerSettings.floatingWindow.set(false);
        Host.idle();
        assertFalse(toggle.isSelected());
    }

    @Test
    public void quickToggleFlipsTheSettingAndSaysItsState() {
        // Starts false so the click must turn it on.
        SettingsToggles.QUICK_TOGGLE.set(false);
        open();
        button(-1, R.id.iv_toggle).performClick();
        assertTrue(SettingsToggles.QUICK_TOGGLE.get());
        assertEquals("Quick toggle on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doNotDisturbTurnsOnAndOff() {
        // The real binder is kept and restored in finally, because the static field outlives this
        // test.
        Object system = ReflectionHelpers.getStaticField(NotificationManager.class, "sService");
        // The proxy backs getZenMode and setZenMode with Settings.Global.ZEN_MODE, so the toggle
        // round-trips through a readable setting; any other call returns null.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                INotificationManager.class.getClassLoader(), new Class<?>[] {INotificationManager.class},
                (proxy, method, args) -> method.getName().equals("getZenMode")
                        ? Settings.Global.getInt(resolver, Settings.Global.ZEN_MODE, 0)
                        : method.getName().equals("setZenMode")
                        ? Settings.Global.putInt(resolver, Settings.Global.ZEN_MODE, (int) args[0]) : null));
        try {
            Settings.Global.putInt(resolver, Settings.Global.ZEN_MODE, 0);
            open();
            View zen = button(1, R.id.iv_function_3);
            zen.performClick();
            // From off, one click sets important interruptions, and a second click goes back to
            // off.
            assertEquals(Settings.Global.ZEN_MODE_IMPORTANT_INTERRUPTIONS, Settings.Global.getInt(resolver, Settings.Global.ZEN_MODE, -1));
            assertEquals("Do not disturb on", ShadowToast.getTextOfLatestToast());
            zen.performClick();
            assertEquals(Settings.Global.ZEN_MODE_OFF, Settings.Global.getInt(resolver, Settings.Global.ZEN_MODE, -1));
            assertEquals("Do not disturb off", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", system);
        }
    }

    @Test
    public void brightnessSliderWritesAndFollowsTheSetting() {
        // The drawer reads and writes the setting for UserHandle.USER_CURRENT, which Robolectric keeps apart.
        Settings.System.putIntForUser(resolver, Settings.System.SCREEN_BRIGHTNESS, 180, UserHandle.USER_CURRENT);
        open();
        SeekBar slider = drawer.findViewById(R.id.vsb_screen_brightness);
        // The slider opens at the stored value.
        assertEquals(180, slider.getProgress());
        // A tap at (5, 0) takes the slider to 255, which is written back for USER_CURRENT.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 0, 0));
        assertEquals(255, Settings.System.getIntForUser(resolver, Settings.System.SCREEN_BRIGHTNESS, -1, UserHandle.USER_CURRENT));
        Settings.System.putIntForUser(resolver, Settings.System.SCREEN_BRIGHTNESS, 60, UserHandle.USER_CURRENT);
        // Writing 60 from outside moves the slider, so it tracks the setting while open.
        assertEquals(60, slider.getProgress());
    }

    @Test
    public void scanToastsItsResult() {
        click(0, R.id.iv_function_3);
        // No gamepad is connected in this test, so the scan reports 0.
        assertEquals("Gamepads found: 0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamlabsLaunchesElseItsStoreListingElseToasts() throws Exception {
        // Makes startActivity throw when nothing resolves the intent, so the drawer's fallbacks
        // are reached.
        shadowOf(Host.app()).checkActivities(true);
        click(1, R.id.iv_function_2);
        // Neither the app nor a store resolves, so the drawer falls back to a toast.
        assertEquals(Host.app().getString(R.string.message_stream_labs_not_found), ShadowToast.getTextOfLatestToast());

        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // A store activity that handles market: URIs becomes the fallback and opens on the app's
        // details listing.
        install(new ComponentName("store", "store.Details"), market);
        click(1, R.id.iv_function_2);
        assertEquals(Uri.parse("market://details?id=com.streamlabs"), shadowOf(Host.app()).getNextStartedActivity().getData());

        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Once the app has its own launcher activity, it is started directly instead of the store.
        install(new ComponentName("com.streamlabs", "com.streamlabs.Main"), main);
        click(1, R.id.iv_function_2);
        assertEquals("com.streamlabs.Main", started());
    }

    private static void install(ComponentName activity, IntentFilter filter) throws Exception {
        // Registers the activity and its filter so intent resolution finds it while
        // checkActivities is on.
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, filter);
    }
}
