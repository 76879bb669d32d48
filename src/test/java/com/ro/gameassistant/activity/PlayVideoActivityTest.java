/*
 * Plays a video registered through Host.video as 125,900 ms long and steps the activity with the
 * main looper clock. It checks looping playback, the time labels, D-pad seeking, closing, and
 * which root layout each screen size gets. A MediaPlayer create listener collects every player so
 * its shadow state can be inspected.
 */
package com.ro.gameassistant.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {
    /**
     * Filled by the create listener set in open(), in creation order; index 0 is the first
     * activity's player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private PlayVideoActivity open() throws Exception {
        // 125,900 ms is shown as "02:05", so seconds are truncated, not rounded.
        Host.video("guide/custom.mp4", 125_900);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(Host.app(), PlayVideoActivity.class).putExtra("filename", "guide/custom.mp4");
        return Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
    }

    private static View root(PlayVideoActivity activity) {
        // The inflated layout's root is the first child of the content frame.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void playsTheNamedVideoLoopingWithItsTimesSeeksAndPicksTheLayoutByScreen() throws Exception {
        PlayVideoActivity activity = open();
        MediaPlayer player = players.get(0);
        TextView elapsed = activity.findViewById(R.id.current_time);
        // Twenty milliseconds of looper time are enough for the player to reach STARTED.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals("02:05", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        assertTrue(root(activity) instanceof LinearLayout);

        // After 65 more seconds the elapsed label reads 01:05.
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        assertEquals("01:05", elapsed.getText().toString());

        // The console's D-pad drags the seek bar forward by a twentieth of the video.
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // A twentieth of 125,900 ms is about 6.3 s. From about 65 s plus one more second of
        // playback that gives about 72.3 s, shown as 01:12.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("01:12", elapsed.getText().toString());

        activity.findViewById(R.id.play).performClick();
        // The play button closes the activity and releases the player, whose shadow ends in END.
        assertTrue(activity.isFinishing());
        assertEquals(State.END, shadowOf(player).getState());

        // Both a wide 900x400 screen and an 800x720 one get the FrameLayout root, while the
        // default qualifiers gave LinearLayout. Each open() builds a fresh activity.
        RuntimeEnvironment.setQualifiers("w900dp-h400dp");
        assertTrue(root(open()) instanceof FrameLayout);
        RuntimeEnvironment.setQualifiers("w800dp-h720dp");
        assertTrue(root(open()) instanceof FrameLayout);
    }
}
