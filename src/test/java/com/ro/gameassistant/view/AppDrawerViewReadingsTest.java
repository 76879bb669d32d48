/*
 * Checks what AppDrawerView shows: the foreground app's label, the battery, board and CPU
 * temperatures, used memory, and the record button's state from ScreenRecorder broadcasts. The
 * first test opens the drawer through FloatingViewService. It checks that readings refresh while
 * the drawer is attached and stop being scheduled once it is detached. The second calls the
 * reading callbacks directly on a standalone drawer to check formatting and the warning threshold.
 */
package com.ro.gameassistant.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;
import com.ro.gameassistant.service.FloatingViewService;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import recorder.ScreenRecorder;

@RunWith(RobolectricTestRunner.class)
public class AppDrawerViewReadingsTest {

    private static void battery(int tenthsOfADegree) {
        // Sticky, so a receiver registered later still gets the latest value; the extra is in
        // tenths of a degree, so 365 shows as 36.5.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfADegree));
    }

    private static void recording(boolean on) {
        Host.app().sendBroadcast(new Intent(ScreenRecorder.ACTION_RECORD_STATUS).putExtra(ScreenRecorder.EXTRA_RECORDING, on));
        Host.idle();
    }

    @Test
    public void theDrawerShowsTheAppItsReadingsWhileAttachedAndTheRecordState() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Example Game";
        shadowOf(Host.app().getPackageManager()).installPackage(info);
        // The package is in front before the service starts, so the drawer's title is its label
        // from the package manager.
        Host.foreground("com.example.game");
        battery(365);
        FloatingViewService service = Host.start(FloatingViewService.class);
        service.onSwipeStart();
        Host.idle(1000);
        // Index 1 because, with the swipe still in progress, the strip stays at index 0 beside the
        // drawer.
        AppDrawerView drawer = (AppDrawerView) Host.panels().get(1);
        TextView temperature = drawer.findViewById(R.id.tv_temperature);
        assertEquals("Example Game", ((TextView) drawer.findViewById(R.id.view_functions_popup_tvTitle)).getText().toString());
        // Formatted with the default locale, so the decimal separator matches the drawer's.
        assertEquals(String.format(Locale.getDefault(), "%.1f°C", 36.5f), temperature.getText().toString());
        // Used memory from the host's /proc/meminfo.
        assertTrue((float) ReflectionHelpers.getField(drawer.findViewById(R.id.arc_memory), "value") > 0);
        View record = ReflectionHelpers.getField(drawer, "recordButton");
        recording(true);
        // The button's selected state follows EXTRA_RECORDING of each broadcast.
        assertTrue(record.isSelected());
        recording(false);
        assertFalse(record.isSelected());

        battery(400);
        // Within a second of looper time the drawer picks up the new sticky value without being
        // reopened.
        Host.idle(1000);
        assertEquals(String.format(Locale.getDefault(), "%.1f°C", 40f), temperature.getText().toString());
        // Going home detaches the drawer.
        service.onHome();
        Host.idle();
        // Detached: no monitor has a reading scheduled any more.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void readingsShowAsUsedMemoryPercentAndTemperaturesWithAWarningFrom70Degrees() {
        AppDrawerView drawer = new AppDrawerView(Host.app());
        // Shown as a used percentage, (8000 - 2000) / 8000 = 75, so the first argument is the free
        // part and the second the total.
        drawer.onMemoryChanged(2000, 8000);
        assertEquals(75f, (float) ReflectionHelpers.getField(drawer.findViewById(R.id.arc_memory), "value"), 0);
        ImageView battery = drawer.findViewById(R.id.iv_temperature);
        drawer.onBatteryTemperatureChanged(70f);
        // 70 itself already warns; 69.9 does not.
        assertEquals(R.drawable.ic_warn_temp, icon(battery));
        drawer.onBatteryTemperatureChanged(69.9f);
        assertEquals(R.drawable.ic_temperature, icon(battery));
        drawer.onBoardTemperatureChanged(71.5f);
        // After the board reading falls from 71.5 to 65, its icon still shows the warning drawable
        // and its text holds the latest value.
        drawer.onBoardTemperatureChanged(65f);
        assertEquals(R.drawable.ic_warn_temp, icon(ReflectionHelpers.getField(drawer, "tempWarnIcon")));
        assertEquals(String.format(Locale.getDefault(), "Board %.1f°C", 65f),
                ((TextView) ReflectionHelpers.getField(drawer, "tempWarnView")).getText().toString());
        drawer.onCpuTemperatureChanged(48.25f);
        // The CPU reading shows one decimal and no unit.
        assertEquals(String.format(Locale.getDefault(), "%.1f", 48.25f),
                ((TextView) drawer.findViewById(R.id.tv_cpu_temperature)).getText().toString());
    }
}
