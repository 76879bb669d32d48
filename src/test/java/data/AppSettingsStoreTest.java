package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ro.gameassistant.Host;
import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.base.config.KeyConfig;

import app.db.ConfigDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsStoreTest {

    @Test
    public void keepsConfigsAsRowsAndTheLastConfigOfEachPackage() {
        ConfigDatabaseHelper db = AppDatabase.getHelper();
        AppSettingsStore store = AppSettingsStore.getInstance();
        assertEquals(1, db.countConfigs(null));
        assertEquals("standard", store.getDefault().id);

        GamepadConfig first = new GamepadConfig();
        first.id = "1";
        first.packageName = "com.game";
        GamepadConfig second = new GamepadConfig();
        second.id = "2";
        second.packageName = "com.game";
        second.keyConfigs.add(new KeyConfig(5, "A", 10, 20));
        store.insert(second);
        store.insert(first);
        store.setForPackage("com.game", second);
        first.addTitleAndDescription("default", "Renamed", "");
        store.update(first);

        assertEquals("2", store.getConfigs("com.game").get(0).id);
        assertEquals("Renamed", store.getConfigs("com.game").get(1).titles.get("default"));
        GamepadConfig last = store.findForPackage("com.game");
        assertEquals("2", last.id);
        assertEquals(20f, last.keyConfigs.get(0).y, 0);
        assertNull(store.findForPackage("com.other"));
        assertNull(store.findForPackage(null));

        AppSettingsStore.init(Host.app());
        assertEquals(1, db.countConfigs(null));
    }
}
