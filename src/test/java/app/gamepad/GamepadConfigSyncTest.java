/*
 * Checks that AppSettingsStore and GamepadConfigStoreProvider stay in step. Updating the stored
 * config that is current makes the edited object current, while updating a different config leaves
 * the current one alone.
 */
package app.gamepad;

import static org.junit.Assert.assertSame;

import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.base.config.KeyConfig;

import data.AppSettingsStore;
import gamepad.GamepadConfigStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamepadConfigSyncTest {

    @Test
    public void savingTheCurrentConfigAppliesItAgain() {
        AppSettingsStore store = AppSettingsStore.getInstance();
        GamepadConfig config = new GamepadConfig();
        config.id = "game";
        store.insert(config);
        GamepadConfigStoreProvider.getInstance().setCurrent(config);

        GamepadConfig edited = store.findConfig("game");
        edited.keyConfigs.add(new KeyConfig(1, "A", 10, 10));
        store.update(edited);
        // assertSame: the very object passed to update, not an equal copy, is now current.
        assertSame(edited, GamepadConfigStoreProvider.getConfigStore().getCurrentConfig());

        store.update(store.getDefault());
        // Saving the default config, which is not the current one, must not replace the current
        // config.
        assertSame(edited, GamepadConfigStoreProvider.getConfigStore().getCurrentConfig());
    }
}
