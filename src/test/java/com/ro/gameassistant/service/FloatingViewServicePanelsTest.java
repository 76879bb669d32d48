/*
 * Drives FloatingViewService's edge strip with raw touch events and checks which panels Host
 * reports as attached. A drag starting on the strip swaps the default panels for the strip plus an
 * AppDrawerView whose content follows the finger. On lift or cancel the drawer either stays open
 * alone, or slides back out and the defaults return. Speed is measured on the looper's clock, so
 * each test chooses it by how much looper time passes before lifting.
 */
package com.ro.gameassistant.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;

import broadcast.LocalBroadcaster;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;
import com.ro.gameassistant.activity.GuideActivity;
import com.ro.gameassistant.view.AppDrawerView;
import com.ro.gameassistant.view.FloatingBaseView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The strip's clock (System.currentTimeMillis) runs on the looper's time, so swipe speeds are exact. */
@Config(instrumentedPackages = "com.ro.gameassistant.view")
@RunWith(RobolectricTestRunner.class)
public class FloatingViewServicePanelsTest {
    /**
     * Panels attached while the drawer is closed, in the order panelNames() reports them.
     */
    private static final List<String> DEFAULTS = Arrays.asList("BaseFloatingIconView", "ControlBarView", "OverlayFactory");

    private static void touch(View view, int action, int x) {
        // Both event times are 0, so the view can only take a speed from elapsed looper time,
        // never from the events.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }

    /** Down, two moves and up on the strip, dx px in all, pausing pauseMs of looper time before lifting. */
    private static void swipe(View strip, int dx, long pauseMs) {
        touch(strip, MotionEvent.ACTION_DOWN, 500);
        // The first 2 px move starts the drag and attaches the drawer; dx is counted from x 500.
        touch(strip, MotionEvent.ACTION_MOVE, 498);
        touch(strip, MotionEvent.ACTION_MOVE, 500 - dx);
        if (pauseMs > 0) {
            Host.idle(pauseMs);
        }
        touch(strip, MotionEvent.ACTION_UP, 500 - dx);
        // One second of looper time lets the open or close animation finish before the caller
        // checks panels.
        Host.idle(1000);
    }

    private static View drawerContent() {
        // Looks the drawer up by name on every call, so it fails once the drawer is detached and
        // indexOf returns -1.
        return ((AppDrawerView) Host.panels().get(Host.panelNames().indexOf("AppDrawerView"))).getLlAppDrawer();
    }

    @Test
    public void startAttachesTheDefaultPanelsAndBroadcastsTheirNames() {
        List<List<String>> sent = new ArrayList<>();
        LocalBroadcaster.get(Host.app()).register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringArrayListExtra("attached_views"));
            }
        }, new IntentFilter("com.retrostation.ACTION_ATTACHED_VIEWS_CHANGED"));
        Host.start(FloatingViewService.class);
        assertEquals(DEFAULTS, Host.panelNames());
        // Start sends exactly one broadcast, carrying the same names.
        assertEquals(Arrays.asList(DEFAULTS), sent);
    }

    @Test
    public void aSwipeOnTheStripSlidesTheDrawerInAndAShortSlowOrCancelledOneSlidesItBackOut() {
        Host.start(FloatingViewService.class);
        View strip = Host.panels().get(0);
        int inset = FloatingBaseView.drawerWidth;
        touch(strip, MotionEvent.ACTION_DOWN, 500);
        touch(strip, MotionEvent.ACTION_MOVE, 498);
        // The drag has replaced ControlBarView and OverlayFactory with the drawer, while the strip
        // stays.
        assertEquals(Arrays.asList("BaseFloatingIconView", "AppDrawerView"), Host.panelNames());
        touch(strip, MotionEvent.ACTION_MOVE, 500 - inset / 4);
        // The content sits offscreen by the width minus the distance dragged: for a width of 400,
        // a 100 px drag leaves it at 300.
        assertEquals(inset - inset / 4, drawerContent().getTranslationX(), 0);
        assertEquals(View.VISIBLE, drawerContent().getVisibility());
        // inset/4 px over inset ms is 0.25 px/ms.
        Host.idle(inset); // well under 2 px/ms
        // A gesture the system cancels ends as a lift there would.
        touch(strip, MotionEvent.ACTION_CANCEL, 500 - inset / 4);
        // Kept before the drawer detaches, because drawerContent() can no longer find it
        // afterwards.
        View content = drawerContent();
        Host.idle(1000);
        assertEquals(DEFAULTS, Host.panelNames());
        // Slid back out by the whole drawer width.
        assertEquals(inset, content.getTranslationX(), 0);

        // Three quarters of the width at 0.75 px/ms is slow but long enough to open.
        swipe(strip, inset * 3 / 4, inset);
        assertEquals(Arrays.asList("AppDrawerView"), Host.panelNames());
        assertEquals(0, content.getTranslationX(), 0);
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void aTapOnTheStripChangesNothingAndAShortFastSwipeOpensTheDrawer() {
        Host.start(FloatingViewService.class);
        View strip = Host.panels().get(0);
        touch(strip, MotionEvent.ACTION_DOWN, 500);
        touch(strip, MotionEvent.ACTION_UP, 500);
        assertEquals(DEFAULTS, Host.panelNames());
        // No looper time passes between down and up, so this drag, one pixel short of half the
        // width, counts as fast and opens.
        swipe(strip, FloatingBaseView.drawerWidth / 2 - 1, 0);
        assertEquals(Arrays.asList("AppDrawerView"), Host.panelNames());
    }

    @Test
    public void closingTheDrawerByATapOutsideOrAnActionBringsBackTheDefaultPanels() {
        Host.start(FloatingViewService.class);
        View strip = Host.panels().get(0);
        swipe(strip, FloatingBaseView.drawerWidth, 0);
        // The drawer is now the only panel; the test clicks the same instance again after the
        // second swipe, so it relies on that instance coming back.
        View drawer = Host.panels().get(0);
        // A down at (1, 1) on the drawer's root, outside its content, closes it.
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.idle(1000);
        assertEquals(DEFAULTS, Host.panelNames());

        swipe(strip, FloatingBaseView.drawerWidth, 0);
        // The guide action closes the drawer before GuideActivity is started.
        drawer.findViewById(R.id.view_functions_popup_show_guide).performClick();
        Host.idle(1000);
        assertEquals(DEFAULTS, Host.panelNames());
        assertEquals(GuideActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
