/*
 * Drives FloatingViewService's editor flows under Robolectric. Drawer, menu and config list
 * actions open panels, and the editor is tapped to add a key. Save, Rename, Menu, Back, Home and
 * Import are clicked by their visible text. setUp puts com.game in the foreground and starts
 * AppConfigService before the floating service so saved configs can become current. Host.panels()
 * and Host.panelNames() are read as the attached panels. Timed steps in the flows are advanced
 * with idleFor on the main looper.
 */
package com.ro.gameassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;
import com.ro.gameassistant.activity.ImportConfigActivity;
import com.ro.gameassistant.view.AppDrawerView;
import com.ro.mapping.base.config.GamepadConfig;

import data.AppSettingsStore;
import gamepad.GamepadConfigStoreProvider;
import panel.EditorView;
import settings.ControllerSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseFloatingViewServiceTest {
    /**
     * Panel names, in attach order, present whenever the editor and its dialogs are closed.
     */
    private static final List<String> DEFAULTS = Arrays.asList("BaseFloatingIconView", "ControlBarView", "OverlayFactory");
    private final AppSettingsStore store = AppSettingsStore.getInstance();
    private FloatingViewService service;

    @Before
    public void setUp() {
        ControllerSettings.perAppMode.set(true);
        ControllerSettings.gamepadOff.set(false);
        Host.foreground("com.game");
        Host.start(AppConfigService.class);
        service = Host.start(FloatingViewService.class);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text, or
     * null; contentEquals also matches styled CharSequence text.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition ends at once for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the text in the only attached panel. */
    private static void click(String text) {
        // Fails unless exactly one panel is attached, so a click never lands in the wrong panel;
        // text that is not found makes performClick throw on null.
        assertEquals(1, Host.panels().size());
        find(Host.panels().get(0), text).performClick();
    }

    private static void click(int textRes) {
        click(Host.app().getString(textRes));
    }

    private EditorView editor() {
        // Also asserts that the editor is the only attached panel.
        assertEquals(Collections.singletonList("EditorView"), Host.panelNames());
        return (EditorView) Host.panels().get(0);
    }

    /**
     * A down and an up at (40, 50) with the same timestamp form one tap, which adds one key to the
     * edited config, as the saved key count shows.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 50, 0));
    }

    @Test
    public void theDrawersEditorActionMakesANewConfigForTheAppThatSavingStores() {
        service.onSwipeStart();
        View drawer = Host.panels().get(Host.panelNames().indexOf(AppDrawerView.class.getSimpleName()));
        drawer.findViewById(R.id.view_functions_popup_start_editor).performClick();
        // Six hundred milliseconds of looper time let the editor open from the drawer.
        idleFor(600);
        GamepadConfig config = editor().getGamepadConfig();
        assertEquals("com.game", config.packageName);
        // The new config's default title is the title format filled with the package name.
        assertEquals(Host.app().getString(R.string.default_config_title_format, "com.game"), config.titles.get("default"));
        tap(editor());
        click("Save");

        assertEquals(DEFAULTS, Host.panelNames());
        assertEquals(1, store.getConfigs("com.game").get(0).keyConfigs.size());
        // Saving stores the one key, binds the config as com.game's config and makes it current;
        // onEditConfig then reopens the same id.
        assertEquals(config.id, store.findForPackage("com.game").id);
        assertEquals(config.id, GamepadConfigStoreProvider.getInstance().getCurrent().id);
        service.onEditConfig();
        idleFor(200);
        assertEquals(config.id, editor().getGamepadConfig().id);
    }

    @Test
    public void theMenusNewConfigCutsTheLabelAndShowsTheEditorOverTheScreenshot() {
        String pkg = "com.example.a.game.with.a.very.long.package.name";
        Host.foreground(pkg);
        service.onOpenMenu();
        click(R.string.panel_new_config);
        // At 150 ms no panel is attached, because the menu is gone and the editor is not yet
        // shown; by 200 ms the editor appears with a screenshot bitmap as its background.
        idleFor(150);
        assertEquals(Collections.emptyList(), Host.panelNames());
        idleFor(50);
        // Titles are capped at 40 characters. The cut is 40 minus the length of the format filled
        // with the ellipsis alone, so the cut package plus the ellipsis gives a title exactly 40
        // long.
        int cut = 40 - Host.app().getString(R.string.default_config_title_format, "…").length();
        assertEquals(Host.app().getString(R.string.default_config_title_format, pkg.substring(0, cut) + "…"),
                editor().getGamepadConfig().titles.get("default"));
        assertTrue(editor().getBackground() instanceof BitmapDrawable);
        click("Save");
        // No tap was made, so the config has no keys and is not stored, though the panels still
        // return to the defaults.
        assertEquals(0, store.getConfigs(pkg).size());
        assertEquals(DEFAULTS, Host.panelNames());
    }

    /** Opens a new config in the editor, adds a key, saves it and gives its id. */
    private String saveNewConfig() {
        service.onNewConfig();
        idleFor(200);
        tap(editor());
        String id = editor().getGamepadConfig().id;
        click("Save");
        return id;
    }

    @Test
    public void outsidePerAppModeSavingOnlyBindsAndWhileTheGamepadIsOffOnlyToasts() {
        ControllerSettings.perAppMode.set(false);
        // Outside per-app mode, edit only shows a tip toast.
        service.onEditConfig();
        assertEquals(Host.app().getString(R.string.edit_config_tip), ShadowToast.getTextOfLatestToast());
        String id = saveNewConfig();
        // The save binds the config to com.game, but the current config stays "standard".
        assertEquals(id, store.findForPackage("com.game").id);
        assertEquals("standard", GamepadConfigStoreProvider.getInstance().getCurrent().id);

        ControllerSettings.perAppMode.set(true);
        Host.idle();
        // Per-app mode is restored and idled first so the saved config becomes current again; with
        // the gamepad off, saving then only toasts and changes neither the binding nor the current
        // config.
        ControllerSettings.gamepadOff.set(true);
        saveNewConfig();
        assertEquals(Host.app().getString(R.string.gamepad_off_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(id, store.findForPackage("com.game").id);
        assertEquals(id, GamepadConfigStoreProvider.getInstance().getCurrent().id);
        assertEquals(DEFAULTS, Host.panelNames());
    }

    @Test
    public void renameMenuConfigListImportHomeAndBack() {
        service.onNewConfig();
        idleFor(200);
        click("Rename");
        assertEquals(Collections.singletonList("NameInputView"), Host.panelNames());
        ((EditText) find(Host.panels().get(0), Host.app().getString(R.string.default_config_title_format, "com.game")))
                .setText("My keys");
        click(Host.app().getString(android.R.string.ok));
        assertEquals("My keys", editor().getGamepadConfig().titles.get("default"));

        click("Menu");
        // Closing the menu returns to the editor, which editor() then checks.
        click(R.string.panel_close);
        editor();
        click("Menu");
        click(R.string.panel_config_list);
        // Using the standard config in the editor loads a copy with a fresh id. Saving it stores
        // it as the second global config, at index 1.
        click(R.string.panel_use_in_editor);
        String id = editor().getGamepadConfig().id;
        assertEquals("Standard", editor().getGamepadConfig().titles.get("default"));
        click("Save");
        assertEquals(id, store.getConfigs(null).get(1).id);

        service.onOpenConfigList();
        click("Standard");
        idleFor(200);
        // Picking Standard from the list opens the editor on "standard" itself, not on a copy.
        assertEquals("standard", editor().getGamepadConfig().id);
        click("Menu");
        click(R.string.panel_home);
        assertEquals(DEFAULTS, Host.panelNames());

        service.onOpenConfigList();
        click(R.string.panel_new);
        idleFor(200);
        // Back from a new config's editor returns to the defaults without saving.
        click("Back");
        assertEquals(DEFAULTS, Host.panelNames());

        service.onOpenConfigList();
        click(R.string.panel_import);
        assertEquals(DEFAULTS, Host.panelNames());
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ImportConfigActivity.class.getName(), started.getComponent().getClassName());
        // Import closes the list and starts ImportConfigActivity with the foreground package in
        // the "package_name" extra.
        assertEquals("com.game", started.getStringExtra("package_name"));
    }
}
