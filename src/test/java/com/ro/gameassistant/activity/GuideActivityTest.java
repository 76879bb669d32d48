/*
 * Drives GuideActivity's wrapping ViewPager of guide pages with the gamepad shoulder keys and
 * checks each video page's MediaPlayer lifecycle. A page's player is prepared when the page is
 * shown and starts once the page's surface exists. While it plays, the page's cover image is
 * hidden, and the player is released on leaving the page or when the activity stops. Items 0 and 9
 * are copies that move on to pages 8 and 1, which gives the wrap-around.
 */
package com.ro.gameassistant.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<GuideActivity> controller;
    private ViewPager pager;

    @Before
    public void open() throws Exception {
        for (String video : new String[] {"open_or_close_fv", "custom", "cloud_scheme"}) {
            // Registers the three guide videos, 5 s each, so the shadow players can prepare them.
            Host.video("guide/" + video + ".mp4", 5000);
        }
        // Collects every MediaPlayer in creation order; state() reads the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(GuideActivity.class).setup();
        pager = controller.get().findViewById(R.id.view_pager);
    }

    private void key(int keyCode) {
        // Only the key release is sent; the 200 ms idle covers the page change and the player's 10
        // ms preparation.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** Makes the surface of the page showing that number ready; returns the page's cover image. */
    private View surfaceReady(String number) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages are matched by their "n/8" label rather than by child index.
            if (((TextView) page.findViewById(R.id.page)).getText().toString().equals(number)) {
                FakeSurfaceHolder holder = shadowOf((SurfaceView) page.findViewById(R.id.guide_surface)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    // Plays the system telling the page its surface was created.
                    callback.surfaceCreated(holder);
                }
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                return page.findViewById(R.id.guide_image);
            }
        }
        // No page the pager has built shows that label.
        throw new AssertionError(number);
    }

    private State state() {
        return shadowOf(players.get(players.size() - 1)).getState();
    }

    @Test
    public void shoulderKeysPageWithWrapAroundAndVideoPagesLoopTheirVideo() throws Exception {
        // Item 1 is the first real page, and item 0 is a copy of page 8.
        assertEquals(1, pager.getCurrentItem());
        key(KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals(2, pager.getCurrentItem());
        // The player is prepared but not started, because page 2's surface does not exist yet.
        assertEquals(State.PREPARED, state());
        View cover = surfaceReady("2/8");
        assertEquals(State.STARTED, state());
        assertTrue(players.get(0).isLooping());
        // The cover image hides once the video plays.
        assertEquals(View.GONE, cover.getVisibility());

        key(KeyEvent.KEYCODE_BUTTON_R1);
        // Moving on to page 3 releases page 2's player and brings its cover back.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(View.VISIBLE, cover.getVisibility());

        key(KeyEvent.KEYCODE_BUTTON_L1);
        key(KeyEvent.KEYCODE_BUTTON_L1);
        key(KeyEvent.KEYCODE_BUTTON_L1);
        // From page 3, three presses go to 2, then 1, then wrap to 8.
        assertEquals(8, pager.getCurrentItem());
        key(KeyEvent.KEYCODE_BUTTON_R1);
        // From the last page, R1 wraps to the first.
        assertEquals(1, pager.getCurrentItem());
        // Robolectric draws no frames: the two that end each smooth scroll are run by hand.
        for (int copy : new int[] {0, 9}) {
            int created = players.size();
            pager.setCurrentItem(copy);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            pager.computeScroll();
            pager.computeScroll();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Landing on copy 0 moves to page 8, which creates a player for its video; copy 9
            // moves to page 1, which creates none.
            assertEquals(copy == 0 ? 8 : 1, pager.getCurrentItem());
            assertEquals(copy == 0 ? created + 1 : created, players.size());
        }

        // Back on page 1, which has no video, a return plays nothing; on page 2 it loads its video.
        controller.stop();
        // Stopping the activity releases the current player.
        assertEquals(State.END, state());
        int created = players.size();
        controller.restart();
        // Page 1 has no video, so the restart creates no player.
        assertEquals(created, players.size());
        key(KeyEvent.KEYCODE_BUTTON_R1);
        controller.stop();
        controller.restart();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Restarted on page 2, a new player is started with page 2's video.
        assertEquals(State.STARTED, state());
        assertEquals(Host.video("guide/open_or_close_fv.mp4", 5000), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    @Test
    public void aPageWhoseSurfaceIsReadyFirstPlaysOnceItsVideoIsPrepared() {
        // Page 2 is already built next to page 1, so its surface can be ready before the pager
        // moves there.
        View cover = surfaceReady("2/8");
        key(KeyEvent.KEYCODE_BUTTON_R1);
        // The surface was already waiting, so the video starts as soon as it is prepared.
        assertEquals(State.STARTED, state());
        assertEquals(View.GONE, cover.getVisibility());
    }
}
