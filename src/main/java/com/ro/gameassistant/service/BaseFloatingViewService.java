/*
 * Hosts a fixed set of floating panels built once in onCreate and added to or removed from the
 * WindowManager as the user moves between icon, drawer, menu, editor, config list and name input.
 * updateAttachedViews is the single switch: exactly the listed panel classes stay attached, every
 * other panel is detached, and the shown names are broadcast so other components can react. Each
 * panel callback implemented here decides which panels come next. Opening the editor first clears
 * the screen, takes a screenshot after 100 ms and shows the editor over it after 200 ms. Saved
 * configs go to AppSettingsStore, and user-switch events arrive as handler messages.
 */
package com.ro.gameassistant.service;

import data.AppSettingsStore;

import common.ToastUtils;

import panel.MenuView;
import action.ActionListener;
import panel.ConfigListView;
import panel.ControlBarView;
import panel.OverlayFactory;
import panel.EditorView;
import panel.NameInputView;

import gamepad.GamepadConfigStoreProvider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import broadcast.LocalBroadcaster;

import capture.CaptureStatus;

import com.ro.gameassistant.R;
import com.ro.gameassistant.activity.CaptureActivity;
import com.ro.gameassistant.activity.GamepadTestActivity;
import com.ro.gameassistant.activity.GuideActivity;
import com.ro.gameassistant.view.AppDrawerView;
import com.ro.gameassistant.view.BaseFloatingIconView;
import com.ro.gameassistant.view.FloatingBaseView;
import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.editor2.core.BaseEditorView;

import floating.FloatingPanel;

import helper.AppLabels;

import screenshot.DisplayCapture;

import settings.ControllerSettings;

import system.AccessibilityHub;

import util.UserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class BaseFloatingViewService extends Service implements BaseFloatingIconView.SwipeListener, ActionListener, BaseEditorView.EditorCallback, MenuView.MenuCallback, ConfigListView.Callback, NameInputView.ResultListener, Handler.Callback {

    /**
     * Message codes for the two user-switch events; they only need to differ from each other
     * within this handler.
     */
    private static final int MSG_USER_SWITCHING = 310;
    private static final int MSG_USER_SWITCH_COMPLETE = 314;

    /**
     * The service itself is the callback, so messages from the user-switch listener are handled in
     * handleMessage on this handler's looper.
     */
    private final Handler handler = new Handler(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The userId is dropped; each event only posts its message code.
     */
    private final AccessibilityHub.UserSwitchListener userSwitchListener = new AccessibilityHub.UserSwitchListener() {
        @Override
        public void onUserSwitching(int userId) {
            handler.sendEmptyMessage(MSG_USER_SWITCHING);
        }

        @Override
        public void onUserSwitchComplete(int userId) {
            handler.sendEmptyMessage(MSG_USER_SWITCH_COMPLETE);
        }
    };

    private WindowManager windowManager;
    /**
     * Protected so subclasses can add panels; updateAttachedViews walks them in insertion order,
     * which is also the order they are added to the window.
     */
    protected final List<FloatingPanel> panels = new ArrayList<>();

    /**
     * Matches the exact runtime class, not subclasses, and throws IllegalArgumentException when no
     * panel has that class; the cast to the caller's type is unchecked.
     */
    private <T extends View & FloatingPanel> T findView(Class<?> cls) {
        for (FloatingPanel panel : panels) {
            if (panel.getClass() == cls) {
                return (T) panel;
            }
        }
        throw new IllegalArgumentException("cls " + cls.getName() + " not found.");
    }

    private void storeScreenshot(AtomicReference<Bitmap> ref) {
        ref.set(takeScreenshot());
    }

    private void showEditorWithBackground(GamepadConfig config, AtomicReference<Bitmap> ref) {
        updateAttachedViews(EditorView.class);
        EditorView editorView = findView(EditorView.class);
        editorView.setGamepadConfig(config);
        editorView.setStaticBackground(new BitmapDrawable(getResources(), ref.get()));
    }

    /**
     * Detaching every panel first keeps the floating views out of the screenshot. Both posts use
     * the same handler, so the 100 ms capture runs before the 200 ms editor step, and they share
     * the bitmap through ref.
     */
    private void openEditor(GamepadConfig config) {
        updateAttachedViews();
        AtomicReference<Bitmap> ref = new AtomicReference<>();
        handler.postDelayed(() -> storeScreenshot(ref), 100);
        handler.postDelayed(() -> showEditorWithBackground(config, ref), 200);
    }

    /**
     * Captures the full real display size.
     */
    private Bitmap takeScreenshot() {
        // The crop covers the whole real display from the origin; for example, 1920x1080 gives
        // Rect(0, 0, 1920, 1080).
        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        Rect crop = new Rect(0, 0, displaySize.x, displaySize.y);
        return DisplayCapture.capture(display, crop);
    }

    /**
     * Whether a view is attached is read from getParent, so asking for the state a view already
     * has is a no-op and a view is never added twice; panels that are not Views are ignored.
     */
    private void attachView(FloatingPanel panel, boolean show) {
        if (panel instanceof View) {
            View view = (View) panel;
            boolean attached = view.getParent() != null;

            if (show && !attached) {
                windowManager.addView(view, panel.getFloatingLayoutParams());
            } else if (!show && attached) {
                windowManager.removeView(view);
            }
        }
    }

    /**
     * The id is the current time in milliseconds, and the config is tied to the foreground package
     * as it stands at this call.
     */
    private GamepadConfig createDefaultConfig() {
        GamepadConfig config = new GamepadConfig();
        config.id = String.valueOf(System.currentTimeMillis());
        config.packageName = ForegroundAppMonitorV4Service.getCurrentPackage();
        String appLabel = AppLabels.getAppLabel(this, config.packageName);
        String title = getString(R.string.default_config_title_format, appLabel);
        // Shorten the app label until the title fits in 40 characters
        while (title.length() > 40) {
            // Each pass drops one character and appends the ellipsis. For example, a 45-character
            // title keeps 45 characters on the first pass, because one character is removed and
            // one added, then shrinks by one per pass until it reaches 40 on the sixth pass.
            appLabel = appLabel.substring(0, appLabel.length() - 1);
            title = getString(R.string.default_config_title_format, appLabel + "…");
        }
        config.addTitleAndDescription("default", title, "");
        return config;
    }

    /**
     * Each panel is wired to this service's matching callback interface before it is stored; no
     * panel is attached to the window here.
     */
    protected void createViews() {
        BaseFloatingIconView bubbleIconView = new BaseFloatingIconView(this);
        bubbleIconView.setOnSwipeToLeftListener(this);
        panels.add(bubbleIconView);
        AppDrawerView appDrawerView = new AppDrawerView(this);
        appDrawerView.setActionListener(this);
        panels.add(appDrawerView);
        EditorView editorView = new EditorView(this);
        editorView.setEditorCallback(this);
        panels.add(editorView);
        ConfigListView configListView = new ConfigListView(this);
        configListView.setCallback(this);
        panels.add(configListView);
        MenuView menuView = new MenuView(this);
        menuView.setCallback(this);
        panels.add(menuView);
        ControlBarView controlBarView = new ControlBarView(this);
        panels.add(controlBarView);
        NameInputView nameInputView = new NameInputView(this);
        nameInputView.setResultListener(this);
        panels.add(nameInputView);
        panels.add(OverlayFactory.create(this));
    }

    @Override
    public void onNewConfig() {
        openEditor(createDefaultConfig());
    }

    @Override
    public void onBack() {
        showDefaultViews();
    }

    @Override
    public void onOpenTest() {
        startActivity(new Intent(this, GamepadTestActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A config whose id is not stored yet is inserted only if it has at least one joystick or key
     * mapping; for example, a new config with 0 of each is dropped and ok stays false. A stored
     * config is always updated.
     */
    @Override
    public void onSaveConfig(GamepadConfig config) {
        boolean ok = true;
        config.lastModifiedTime = System.currentTimeMillis();
        GamepadConfig oldConfig = AppSettingsStore.getInstance().findConfig(config.id);
        if (oldConfig == null) {
            if (config.joystickConfigs.size() + config.keyConfigs.size() > 0) {
                AppSettingsStore.getInstance().insert(config);
            } else {
                ok = false;
            }
        } else {
            AppSettingsStore.getInstance().update(config);
        }
        if (ok) {
            // When the gamepad is off, the saved config is not bound to its package; the user gets
            // a tip and the default panels return.
            if (ControllerSettings.gamepadOff.get()) {
                ToastUtils.show(getString(R.string.gamepad_off_tip));
                showDefaultViews();
                return;
            } else if (ControllerSettings.perAppMode.get()) {
                // The config becomes current only if it belongs to the foreground app, so saving
                // another app's config does not switch the live mapping.
                if (ForegroundAppMonitorV4Service.getCurrentPackage().equals(config.packageName)) {
                    GamepadConfigStoreProvider.getInstance().setCurrent(config);
                }
            }
            AppSettingsStore.getInstance().setForPackage(config.packageName, config);
        }
        showDefaultViews();
    }

    @Override
    public void onOpenMenu() {
        updateAttachedViews(MenuView.class);
    }

    /**
     * A current config with no package is not edited in place; a new default config for the
     * foreground app is opened instead. Outside per-app mode editing only shows a tip.
     */
    @Override
    public void onEditConfig() {
        if (ControllerSettings.perAppMode.get()) {
            GamepadConfig current = GamepadConfigStoreProvider.getInstance().getCurrent();
            if (current != null) {
                openEditor(current.packageName == null ? createDefaultConfig() : current);
            } else {
                showDefaultViews();
            }
        } else {
            ToastUtils.show(R.string.edit_config_tip);
        }
    }

    @Override
    public void onOpenConfig(GamepadConfig config) {
        openEditor(config);
    }

    /**
     * Returning true marks the message as handled; unknown codes return false and fall through to
     * the handler's default handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_USER_SWITCHING:
                updateAttachedViews();
                return true;
            case MSG_USER_SWITCH_COMPLETE:
                // Switching already detached every panel, so for a non-primary user the panels
                // stay hidden after the switch completes.
                if (UserUtils.isPrimaryUser()) {
                    showDefaultViews();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onOpenCapture() {
        // Capture is refused while CaptureStatus reports an active capture; only a warning toast
        // is shown.
        if (CaptureStatus.isActive()) {
            ToastUtils.showWarning(getResources().getString(R.string.capture_unavailable));
            return;
        }
        startActivity(new Intent(this, CaptureActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // createViews does not use windowManager, but showDefaultViews does, so windowManager must
        // be assigned between these two calls.
        createViews();
        windowManager = (WindowManager) Objects.requireNonNull(getApplicationContext().getSystemService(WINDOW_SERVICE));
        showDefaultViews();
        AccessibilityHub.getInstance().addListener(userSwitchListener);
    }

    @Override
    public void onDestroy() {
        // Detaching everything also broadcasts an empty name list, so AppConfigService stops
        // seeing any overlay once this service is destroyed.
        updateAttachedViews();
        AccessibilityHub.getInstance().removeListener(userSwitchListener);
        super.onDestroy();
    }

    /**
     * While the editor is still editing, the editor comes back and the name-input panel is
     * detached; the new title is applied only when changed is true.
     */
    @Override
    public void onTitleChanged(boolean changed, String text) {
        EditorView editorView = findView(EditorView.class);
        if (editorView.isEditing()) {
            if (changed) {
                editorView.setCustomTitle(text);
            }
            updateAttachedViews(EditorView.class);
        } else {
            showDefaultViews();
        }
    }

    @Override
    public void onOpenGuide() {
        startActivity(new Intent(this, GuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onDismiss() {
        if (((EditorView) findView(EditorView.class)).isEditing()) {
            updateAttachedViews(EditorView.class);
        } else {
            showDefaultViews();
        }
    }

    @Override
    public void onSwipeEnd(float value, float percent, float velocityPixelsPerMs, boolean clicked) {
        FloatingBaseView appDrawerView = findView(AppDrawerView.class);
        // A swipe under half the width that is not a click only slides the drawer back out.
        // Otherwise an animation runs, then only the drawer stays attached and onDrawerHidden
        // fires. The listener removes itself so this happens once.
        if (percent < 0.5 && !clicked) {
            appDrawerView.slideOut(value);
        } else {
            appDrawerView.slideIn(value, clicked, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animation.removeListener(this);
                    updateAttachedViews(AppDrawerView.class);
                    onDrawerHidden();
                }
            });
        }
    }

    @Override
    public void onHome() {
        showDefaultViews();
    }

    /**
     * A returned config gets a fresh time-based id, so saving it later finds no stored match in
     * onSaveConfig and inserts it as a new config instead of overwriting the source.
     */
    @Override
    public void onEditorResult(GamepadConfig config) {
        EditorView editorView = findView(EditorView.class);
        if (editorView.isEditing()) {
            if (config != null) {
                config.id = String.valueOf(System.currentTimeMillis());
                editorView.setGamepadConfig(config);
            }
            updateAttachedViews(EditorView.class);
        } else {
            showDefaultViews();
        }
    }

    /**
     * The default screen is the floating icon, the control bar and the panel whose class is
     * OverlayFactory; all others are detached.
     */
    protected void showDefaultViews() {
        updateAttachedViews(BaseFloatingIconView.class, ControlBarView.class, OverlayFactory.class);
    }

    /**
     * Calling it with no classes detaches every panel and broadcasts an empty list. For example,
     * showDefaultViews keeps the icon and control bar attached, removes the editor, and sends
     * their two simple names.
     */
    protected void updateAttachedViews(Class<?>... classes) {
        ArrayList<String> names = new ArrayList<>();
        for (FloatingPanel panel : panels) {
            Class<?> viewClass = panel.getClass();
            boolean show = Arrays.asList(classes).contains(viewClass);
            this.attachView(panel, show);
            if (show) {
                names.add(viewClass.getSimpleName());
            }
        }
        Intent intent = new Intent("com.retrostation.ACTION_ATTACHED_VIEWS_CHANGED");
        intent.putExtra("attached_views", names);
        LocalBroadcaster.get(this).send(intent);
    }

    public void onDrawerHidden() {

    }

    @Override
    public void onSwipeStart() {
        // The drawer is attached next to the icon so onSwipeMove can slide it in.
        updateAttachedViews(BaseFloatingIconView.class, AppDrawerView.class);
    }

    @Override
    public void onSwipeMove(float value) {
        FloatingBaseView appDrawerView = findView(AppDrawerView.class);
        // The translation is drawerWidth minus the swipe distance, so the drawer moves in as the
        // swipe grows; for example, a width of 300 and a value of 100 leave it offset by 200, and
        // it reaches 0 when the value equals the width.
        appDrawerView.getLlAppDrawer().setTranslationX(FloatingBaseView.drawerWidth - value);
        appDrawerView.getLlAppDrawer().setVisibility(View.VISIBLE);
    }

    @Override
    public void onNameInput(String text) {
        // The name-input panel is shown alone and reset before the given text is filled in, so no
        // earlier input remains.
        updateAttachedViews(NameInputView.class);
        NameInputView nameInputView = findView(NameInputView.class);
        nameInputView.reset();
        nameInputView.setName(text);
    }

    @Override
    public void onOpenConfigList() {
        // The list is attached first and then loaded with the configs of the app in the foreground
        // at this call.
        updateAttachedViews(ConfigListView.class);
        ((ConfigListView) findView(ConfigListView.class)).loadForPackage(ForegroundAppMonitorV4Service.getCurrentPackage());
    }
}
