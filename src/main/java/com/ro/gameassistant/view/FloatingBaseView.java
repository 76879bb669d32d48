/*
 * Abstract base for floating panels that subclasses slide in and out and place with a full-screen
 * overlay window. It provides the shared helpers: a screenshot action, plus brightness reading and
 * writing. Both choose their path with DeviceFeatures: supported devices use BrightnessController
 * and various ScreenshotHelper calls, while other devices use Settings.System and, where they are
 * not compact, ScreenshotTaker. On supported devices initBrightnessSlider must run before
 * setBrightness, because it creates the controller that setBrightness uses. The nested
 * OnDismissListener is what dialogs such as FanModeSetView implement.
 */
package com.ro.gameassistant.view;

import util.DeviceFeatures;

import action.ActionListener;

import floating.FloatingPanel;

import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ro.gameassistant.view.VerticalSeekBar;

import com.android.internal.util.ScreenshotHelper;
import com.ro.gameassistant.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import util.ScreenUtils;
import screenshot.ScreenshotTaker;
import brightness.BrightnessController;

public abstract class FloatingBaseView extends FrameLayout implements FloatingPanel {
    /**
     * Static, so every instance shares it, and each construction overwrites it with the same
     * dimension resource.
     */
    public static int drawerWidth;
    protected ActionListener actionListener;
    protected BrightnessController brightnessController;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so screenshot callbacks
     * run on that thread.
     */
    protected final Handler handler = new Handler();
    /**
     * A single Runnable instance that subclasses can post to handler to take a screenshot.
     */
    protected final Runnable screenshotRunnable = () -> {
        takeScreenshot();
    };

    public interface OnDismissListener {
        void onDismiss();
    }

    public abstract void slideIn(float position, boolean fast, AnimatorListenerAdapter listener) ;
    public abstract View getLlAppDrawer();
    public abstract void slideOut(float position) ;

    public FloatingBaseView(Context context) {
        super(context);
        drawerWidth = context.getResources().getDimensionPixelOffset(R.dimen.ga_toolbar_translation_y);
    }

    private static void logScreenshotUri(Object uri) {
        Log.d("takeScreenshotAction", "GameAssistant takeScreenshot image -> uri = " + uri);
    }

    private void takeScreenshot() {
        // Raw Consumer that only logs whatever URI the helper reports back.
        Consumer consumer = FloatingBaseView::logScreenshotUri;
        try {
            ScreenshotHelper screenshotHelper = new ScreenshotHelper(getContext());
            // Unsupported non-compact devices use ScreenshotTaker and get no URI callback. Compact
            // devices call the helper with source 5.
            if (!DeviceFeatures.isSupportedDevice()) {
                if (!DeviceFeatures.isCompactDevice()) {
                    new ScreenshotTaker(getContext()).takeScreenshot(1, true, true, this.handler);
                    return;
                }
                screenshotHelper.takeScreenshot(5, this.handler, consumer);
            } else if (DeviceFeatures.isTabletDevice() || DeviceFeatures.isFoldable()) {
                // Tablets and foldables make the same call with 4 instead of 5.
                screenshotHelper.takeScreenshot(4, this.handler, consumer);
            } else if (ScreenUtils.hasLegacyScreenshotApi()) {
                // This overload takes an extra leading int, and it is invoked with 1 and 0 as
                // given. Unlike takeScreenshotByReflection, it does not call setAccessible.
                screenshotHelper.getClass().getDeclaredMethod("takeScreenshot", new Class[]{Integer.TYPE, Integer.TYPE, Handler.class, Consumer.class}).invoke(screenshotHelper, new Object[]{1, 0, this.handler, consumer});
            } else {
                takeScreenshotByReflection(screenshotHelper, 0, this.handler, consumer);
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // Calls the hidden three-argument takeScreenshot overload of ScreenshotHelper
    private void takeScreenshotByReflection(ScreenshotHelper screenshotHelper, int screenshotSource, Handler handler, Consumer consumer) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method declaredMethod = screenshotHelper.getClass().getDeclaredMethod("takeScreenshot", new Class[]{Integer.TYPE, Handler.class, Consumer.class});
        // setAccessible lets invoke reach the method whatever its declared access.
        declaredMethod.setAccessible(true);
        declaredMethod.invoke(screenshotHelper, new Object[]{Integer.valueOf(screenshotSource), handler, consumer});
    }

    @Override
    public WindowManager.LayoutParams getFloatingLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // FLAG_NOT_FOCUSABLE keeps key focus off the panel, so key input goes to the window
        // beneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // The panel covers the whole window area.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Anchors the panel at the top-left.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        return layoutParams;
    }

    protected void setBrightness(int brightness, boolean autoBrightness) {
        // On unsupported devices the setting is written only when it differs, which avoids
        // needless change notifications to the observer registered in initBrightnessSlider.
        // autoBrightness is ignored on this path.
        if (!DeviceFeatures.isSupportedDevice()) {
            ContentResolver contentResolver = getContext().getContentResolver();
            try {
                if (brightness != Settings.System.getIntForUser(contentResolver, Settings.System.SCREEN_BRIGHTNESS, UserHandle.USER_CURRENT)) {
                    Settings.System.putIntForUser(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness, UserHandle.USER_CURRENT);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // brightnessController is non-null only after initBrightnessSlider has run on a
            // supported device.
            this.brightnessController.apply(autoBrightness, brightness);
        }
    }

    protected void initBrightnessSlider(ContentObserver contentObserver, VerticalSeekBar slider, ImageView imageView) {
        // An AtomicInteger lets the controller's callback lambda write the value. The controller
        // is created only once, so its callback stays tied to the integer from that first call.
        AtomicInteger atomicInteger = new AtomicInteger();
        ContentResolver contentResolver = getContext().getContentResolver();
        if (DeviceFeatures.isSupportedDevice()) {
            if (this.brightnessController == null) {
                this.brightnessController = new BrightnessController(getContext(), atomicInteger::set);
                // The 0..65535 range is set only when the controller is first created. The
                // settings path leaves the slider's existing range alone.
                slider.setMax(65535);
                slider.setMin(0);
            }
            atomicInteger.set(this.brightnessController.getBrightness());
        } else {
            // Unregistering first means repeated calls do not stack duplicate registrations of the
            // same observer.
            contentResolver.unregisterContentObserver(contentObserver);
            try {
                contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, contentObserver, UserHandle.USER_ALL);
                // The unregister above also dropped the observer's zen_mode watch, which the icon below needs.
                contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ZEN_MODE), true, contentObserver, UserHandle.USER_ALL);
                atomicInteger.set(Settings.System.getIntForUser(contentResolver, Settings.System.SCREEN_BRIGHTNESS, UserHandle.USER_CURRENT));
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        slider.setProgress(atomicInteger.get());
        try {
            // The icon shows as selected only when zen mode is the important-interruptions mode. A
            // missing setting leaves it unchanged.
            imageView.setSelected(Settings.Global.getInt(contentResolver, Settings.Global.ZEN_MODE) == Settings.Global.ZEN_MODE_IMPORTANT_INTERRUPTIONS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
