/*
 * Boots the app under Robolectric much as a device would. It reads the start requests the
 * application queued, drops those aimed at other packages, and creates and starts each remaining
 * service in place. It then builds MainActivity through its full setup and prints its visible
 * views that have an id or text, followed by the names of the floating panels on the window
 * manager.
 */
package com.ro.gameassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ro.gameassistant.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: boots the application, creates the services it starts, opens
 * MainActivity and prints what the screen shows and which floating panels are attached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = Host.app();
        // Bound first, so services that bind the keyguard while being created find it.
        Host.standInKeyguard();
        Intent intent;
        // getNextStartedService removes each intent as it is read, so services started during the
        // loop are queued and picked up before it ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the app's own services are built; an intent for another package is dropped.
            if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The intent is passed in, so the service sees the extras it was started with.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            System.out.println("service started: " + cls.getSimpleName());
        }
        // Lets the work posted by the services run before the activity opens.
        Host.idle();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        for (String panel : Host.panelNames()) {
            System.out.println("floating panel attached: " + panel);
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither an id nor text is not printed, but its children still are.
        if (view.getId() != View.NO_ID || !text.isEmpty()) {
            String name = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
