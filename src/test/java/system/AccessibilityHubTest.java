/*
 * Checks that ForegroundAppMonitorV4Service ignores foreground changes between the start and the
 * completion of a user switch, and tracks them again once a switch back to user 0 completes. Host
 * shadows for the shell, activities and tasks stand in for the system, and the test drives the
 * user switch observer the service itself registered.
 */
package system;

import static org.junit.Assert.assertEquals;

import android.app.IUserSwitchObserver;
import android.os.Process;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Shell.class, Host.Activities.class, Host.Tasks.class})
public class AccessibilityHubTest {

    @Test
    public void theForegroundMonitorPausesWhileUsersSwitch() throws Exception {
        Host.standInKeyguard();
        ForegroundAppMonitorV4Service service = Host.start(ForegroundAppMonitorV4Service.class);
        IUserSwitchObserver observer = (IUserSwitchObserver) Host.registered.stream()
                .filter(IUserSwitchObserver.class::isInstance).findFirst().get();
        // Saved so the process uid can be put back after pretending to run as the other user.
        int primaryUid = Process.myUid();

        observer.onUserSwitching(10, null);
        Host.moveToFront(0, "com.example.a");
        // A uid in user 10's range under Android's userId * 100000 + appId layout, set only while
        // the switch to 10 completes.
        ShadowProcess.setUid(10 * 100000 + 10001);
        observer.onUserSwitchComplete(10);
        ShadowProcess.setUid(primaryUid);
        Host.moveToFront(0, "com.example.b");
        // Neither move reached the monitor while away from user 0; it reports
        // com.android.systemui, not a or b.
        assertEquals("com.android.systemui", ForegroundAppMonitorV4Service.getCurrentPackage());

        observer.onUserSwitching(0, null);
        observer.onUserSwitchComplete(0);
        Host.moveToFront(0, "com.example.c");
        // After the switch back to 0 completes, foreground moves are tracked again.
        assertEquals("com.example.c", ForegroundAppMonitorV4Service.getCurrentPackage());
        service.onDestroy();
    }
}
