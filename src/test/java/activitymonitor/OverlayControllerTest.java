/*
 * Checks that OverlayController, once started, passes each task move reported through Host's
 * shadowed task manager to its listener as a display id and package. Repeats are skipped and
 * nothing is reported after stop.
 */
package activitymonitor;

import static org.junit.Assert.assertEquals;

import com.ro.gameassistant.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Shell.class, Host.Activities.class, Host.Tasks.class})
public class OverlayControllerTest {

    @Test
    public void reportsEachDisplaysNewTopActivityWhileStarted() throws Exception {
        List<String> reports = new ArrayList<>();
        OverlayController.TopActivityListener listener = (displayId, top) -> reports.add(displayId + " " + top.getPackageName());
        OverlayController controller = OverlayController.getInstance().attach(listener);
        controller.start();
        Host.moveToFront(0, "com.example.a");
        // The same package again on display 0 is not reported a second time.
        Host.moveToFront(0, "com.example.a");
        // Display 1 keeps its own top, so the same package there is a new report.
        Host.moveToFront(1, "com.example.a");
        controller.stop();
        // This move comes after stop, so it must not show up in reports.
        Host.moveToFront(0, "com.example.b");
        controller.detach(listener);
        assertEquals(Arrays.asList("0 com.example.a", "1 com.example.a"), reports);
    }
}
