/*
 * Exercises AppSettingsStore and the ConfigDatabaseHelper behind it in three areas. Per-package
 * values share one application_config row, gamepad configs are kept as rows with a remembered last
 * config per package, and older database versions are upgraded. Results are read back through the
 * store or straight from SQLite to show that writes land in a single row and keep earlier columns.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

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
    public void applicationConfigRowIsInsertedOnceThenUpdatedColumnByColumn() {
        AppSettingsStore store = AppSettingsStore.getInstance();
        String pkg = "com.game.row";
        // An unknown package reads -1 for fan mode.
        assertEquals(-1, store.getFanMode(pkg));
        store.setFanSpeed(pkg, 60);
        // Saving a custom speed on its own switches the package's fan mode to -2.
        assertEquals(-2, store.getFanMode(pkg));
        store.setControllerStyle(pkg, 2);
        store.setTriggerMode(pkg, 1);
        store.setPackageMode(pkg, 0);
        store.setFanMode(pkg, 5);
        store.setFanMode(pkg, -2);
        // All six setters on one package share one row: the first write inserts it and each later
        // write updates only its own column, so no earlier value is lost.
        assertEquals(1, DatabaseUtils.queryNumEntries(AppDatabase.getHelper().getReadableDatabase(),
                "application_config", "package_name=?", new String[]{pkg}));
        assertEquals(60, store.getFanSpeed(pkg));
        assertEquals(2, store.getControllerStyle(pkg));
        assertEquals(1, store.getTriggerMode(pkg));
        assertEquals(0, store.getPerformanceMode(pkg));
        assertEquals(-2, store.getFanMode(pkg));
        // A package never written also reads -1 for controller style.
        assertEquals(-1, store.getControllerStyle("com.game.other"));
    }

    @Test
    public void keepsConfigsAsRowsAndTheLastConfigOfEachPackage() {
        ConfigDatabaseHelper db = AppDatabase.getHelper();
        AppSettingsStore store = AppSettingsStore.getInstance();
        // A fresh database holds exactly one config, the default whose id is standard.
        assertEquals(1, db.countConfigs(null));
        assertEquals("standard", store.getDefault().id);

        GamepadConfig first = new GamepadConfig();
        first.id = "1";
        first.packageName = "com.game";
        GamepadConfig second = new GamepadConfig();
        second.id = "2";
        second.packageName = "com.game";
        second.keyConfigs.add(new KeyConfig(5, "A", 10, 20));
        // Inserted as second then first; getConfigs later returns them in that order.
        store.insert(second);
        store.insert(first);
        store.setForPackage("com.game", second);
        first.addTitleAndDescription("default", "Renamed", "");
        // Update rewrites first's row in place, so the new title reads back without adding a
        // config.
        store.update(first);

        assertEquals("2", store.getConfigs("com.game").get(0).id);
        assertEquals("Renamed", store.getConfigs("com.game").get(1).titles.get("default"));
        GamepadConfig last = store.findForPackage("com.game");
        assertEquals("2", last.id);
        // The key config's y of 20 survives the round trip through the database.
        assertEquals(20f, last.keyConfigs.get(0).y, 0);
        assertNull(store.findForPackage("com.other"));
        assertNull(store.findForPackage(null));

        // Running init again must not insert the default a second time.
        AppSettingsStore.init(Host.app());
        assertEquals(1, db.countConfigs(null));
    }

    @Test
    public void upgradingFromVersion5Or9LeavesEveryApplicationConfigColumn() {
        // Each pass starts from a deleted database and a raw SQLite file stamped with an old
        // version, so opening it through ConfigDatabaseHelper runs the upgrade path. Version 5 has
        // no application_config table at all; version 9 has one without a fan speed column.
        for (int version : new int[] {5, 9}) {
            Host.app().deleteDatabase(ConfigDatabaseHelper.DATABASE_NAME);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Host.app().getDatabasePath(ConfigDatabaseHelper.DATABASE_NAME), null);
            if (version == 9) {
                old.execSQL("CREATE TABLE application_config (package_name VARCHAR(100) PRIMARY KEY,"
                        + " controller_style INTEGER, triiger_input_mode INTEGER, performance_mode INTEGER, fan_mode INTEGER)");
            }
            old.setVersion(version);
            old.close();
            ConfigDatabaseHelper db = new ConfigDatabaseHelper(Host.app());
            // These writes and reads can only succeed if the upgrade left both the fan speed and
            // performance mode columns in place.
            db.saveCustomFanSpeed("com.game", 60);
            db.savePerformanceMode("com.game", 2);
            assertEquals(60, db.queryCustomFanSpeed("com.game"));
            assertEquals(2, db.queryPerformanceMode("com.game"));
            // Closed so the next pass can delete the file.
            db.close();
        }
    }
}
