/*
 * Checks that a user switch detaches every panel of FloatingViewService, and that only returning
 * to the primary user 0 brings back the default panel set. switchTo follows the platform order:
 * switching is reported first, then the user manager's current user changes, then completion is
 * reported. The main looper is idled after each callback so posted work runs.
 */
package system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UserSwitchObserver;
import android.os.UserManager;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.service.FloatingViewService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UserSwitchTest {

    private static void switchTo(int userId) throws Exception {
        UserSwitchObserver observer = AccessibilityHub.getInstance().observer;
        observer.onUserSwitching(userId, null);
        Host.idle();
        // Every panel must already be gone as soon as switching starts, before completion.
        assertEquals(Collections.emptyList(), Host.panelNames());
        shadowOf(Host.app().getSystemService(UserManager.class)).switchUser(userId);
        observer.onUserSwitchComplete(userId);
        Host.idle();
    }

    @Test
    public void aUserSwitchDetachesEveryPanelAndOnlyThePrimaryUserGetsTheDefaultsBack() throws Exception {
        // Services of earlier tests must not hear this switch.
        ReflectionHelpers.setStaticField(AccessibilityHub.class, "instance", null);
        ShadowUserManager users = shadowOf(Host.app().getSystemService(UserManager.class));
        // User 10 must exist for the shadow user manager to switch to it.
        users.addUser(10, "guest", 0);
        Host.start(FloatingViewService.class);
        switchTo(10);
        // User 10 is not the primary user, so nothing is reattached.
        assertEquals(Collections.emptyList(), Host.panelNames());
        switchTo(0);
        assertEquals(Arrays.asList("BaseFloatingIconView", "ControlBarView", "OverlayFactory"), Host.panelNames());
    }
}
