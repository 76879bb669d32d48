package data;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsStoreTest {

    @Test
    public void applicationConfigRowIsInsertedOnceThenUpdatedColumnByColumn() {
        AppSettingsStore store = AppSettingsStore.getInstance();
        String pkg = "com.game.row";
        assertEquals(-1, store.getFanMode(pkg));
        store.setFanSpeed(pkg, 60);
        assertEquals(-2, store.getFanMode(pkg));
        store.setControllerStyle(pkg, 2);
        store.setTriggerMode(pkg, 1);
        store.setPackageMode(pkg, 0);
        store.setFanMode(pkg, 5);
        store.setFanMode(pkg, -2);
        assertEquals(1, DatabaseUtils.queryNumEntries(AppDatabase.getHelper().getReadableDatabase(),
                "application_config", "package_name=?", new String[]{pkg}));
        assertEquals(60, store.getFanSpeed(pkg));
        assertEquals(2, store.getControllerStyle(pkg));
        assertEquals(1, store.getTriggerMode(pkg));
        assertEquals(0, store.getPerformanceMode(pkg));
        assertEquals(-2, store.getFanMode(pkg));
        assertEquals(-1, store.getControllerStyle("com.game.other"));
    }
}
