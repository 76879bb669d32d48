/*
 * Runs a wrap-around guide pager of ten GuideView pages, where index 0 repeats the last real page
 * and index 9 repeats the first, so the pager jumps silently from a duplicate to its real twin.
 * Selecting a page resets the page left behind. If the new page names a video, it builds a
 * MediaPlayer that reads the file from the vendor directory when present and from the app assets
 * otherwise. When asynchronous preparation ends, the player is bound to the page's surface at once
 * or, if that surface is not ready, through a play listener the page calls later. Gamepad L1 and
 * R1 page with the same wrapping, and the player is released on stop and destroy and rebuilt on
 * restart.
 */
package com.ro.gameassistant.activity;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ro.gameassistant.R;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import ui.GuideView;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener, MediaPlayer.OnPreparedListener {
    /**
     * Index of the selected page. It starts at 1 because index 0 is the duplicate of the last real
     * page; onPageSelected updates it, and the wrap logic and onRestart read it.
     */
    private int currentPage = 1;
    /**
     * Page whose video the current player was prepared for, read by onPrepared to find the
     * surface; it is set only when a page actually has a video.
     */
    private int playingIndex;
    /**
     * Page shown before the latest selection, reset to its image when the next page is selected.
     */
    private int previousPage = 0;
    /**
     * At most one player exists at a time; playFile replaces it and releasePlayer sets it back to
     * null.
     */
    private MediaPlayer player = null;
    private Handler handler = new Handler();
    private ViewPager viewPager;
    /**
     * Registered on a page only when onPrepared finds its surface not yet ready. The page calls
     * onReady later with its surface holder and background image, and the image is set to GONE 160
     * ms after playback starts.
     */
    private final GuideView.PlayListener playListener = new GuideView.PlayListener() {

        private static void hideImageView(ImageView imageView) {
            imageView.setVisibility(View.GONE);
        }

        @Override
        public void onReady(SurfaceHolder holder, ImageView backgroundImageView) {
            GuideActivity.this.player.setDisplay(holder);
            GuideActivity.this.startPlayer();
            GuideActivity.this.handler.postDelayed(() -> hideImageView(backgroundImageView), 160);
        }
    };

    /**
     * Serves the fixed page array, reusing the same GuideView instances rather than creating views
     * per position. The duplicate ends, indexes 0 and 9, carry no video file, so it is the jump
     * away from them that starts the real page's video.
     */
    public class GuidePagerAdapter extends PagerAdapter {
        // The first and last pages repeat the opposite ends so paging can wrap around.
        private final GuideView[] pages = {
                new GuideView(GuideActivity.this.getApplicationContext(), null, R.string.guide_title_cloud_configs, R.string.guide_text_cloud_configs, R.drawable.guide_image_cloud_configs, 8),
                new GuideView(GuideActivity.this.getApplicationContext(), null, R.string.guide_title_welcome, R.string.guide_text_welcome, R.drawable.guide_image_welcome, 1),
                new GuideView(GuideActivity.this.getApplicationContext(), "guide/open_or_close_fv.mp4", R.string.guide_title_floating_window, R.string.guide_text_floating_window, R.drawable.guide_image_floating_window, 2),
                new GuideView(GuideActivity.this.getApplicationContext(), "guide/custom.mp4", R.string.guide_title_custom_mapping, R.string.guide_text_custom_mapping, R.drawable.guide_image_custom_mapping, 3),
                new GuideView(GuideActivity.this.getApplicationContext(), "guide/transparency.mp4", R.string.guide_title_transparency, R.string.guide_text_transparency, R.drawable.guide_image_transparency, 4),
                new GuideView(GuideActivity.this.getApplicationContext(), "guide/ie_scheme.mp4", R.string.guide_title_import_export, R.string.guide_text_import_export, R.drawable.guide_image_import_export, 5),
                new GuideView(GuideActivity.this.getApplicationContext(), "guide/show_fps.mp4", R.string.guide_title_show_fps, R.string.guide_text_show_fps, R.drawable.guide_image_show_fps, 6),
                new GuideView(GuideActivity.this.getApplicationContext(), "guide/delete_btn.mp4", R.string.guide_title_delete_button, R.string.guide_text_delete_button, R.drawable.guide_image_delete_button, 7),
                new GuideView(GuideActivity.this.getApplicationContext(), "guide/cloud_scheme.mp4", R.string.guide_title_cloud_configs, R.string.guide_text_cloud_configs, R.drawable.guide_image_cloud_configs, 8),
                new GuideView(GuideActivity.this.getApplicationContext(), null, R.string.guide_title_welcome, R.string.guide_text_welcome, R.drawable.guide_image_welcome, 1),
        };

        /**
         * Only detaches the view; the instance stays in the array so instantiateItem can add the
         * very same object back later.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adding works only while the page has no parent, which the removal in destroyItem
            // provides; addView throws for a view that still has a parent.
            GuideView guideView = pages[position];
            container.addView(guideView);
            return guideView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity match works because each page view is itself the item object.
            return view == object;
        }

        /**
         * Returns null for an index past the end. Callers wrap the result in requireNonNull, so
         * such an index ends in a NullPointerException, while a negative index throws from the
         * array access.
         */
        private GuideView getPage(int i) {
            if (i >= pages.length) {
                return null;
            }
            return pages[i];
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Wrap-around happens on each scroll state change. With 10 pages, sitting on 0 jumps to 8 and
     * sitting on 9 jumps to 1, without animation; the jump's onPageSelected starts the real page's
     * video.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        int value = currentPage;
        if (value == 0) {
            value = Objects.requireNonNull(viewPager.getAdapter()).getCount() - 2;
        } else {
            // count - 2 + 1 is the last index, 9 with ten pages.
            if (value == (Objects.requireNonNull(viewPager.getAdapter()).getCount() - 2) + 1) {
                value = 1;
            }
        }
        // Only the two duplicate pages cause a jump; on a real page nothing is set.
        if (value != this.currentPage) {
            viewPager.setCurrentItem(value, false);
        }
    }

    /**
     * Resets the page being left before playVideo builds the new page's player, so the old page
     * shows its image again and drops its play listener.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        Log.d("GuideActivity", "position : " + position);
        releasePage(previousPage);
        previousPage = position;
        playVideo(position);
    }

    /**
     * Gamepad shoulder buttons page on key release. Both branches first map a duplicate page to
     * its real index (0 to 8, 9 to 1). L1 then goes one back, jumping without animation to 8 when
     * it would land on 0, so from page 1 it goes to 8. R1 goes one forward, jumping to 1 when it
     * would land on 9, so from page 8 it goes to 1. Other moves animate, e.g. page 5 to 4, and the
     * event still reaches super afterwards.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int item;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1) {
                int currentItem = viewPager.getCurrentItem();
                if (currentItem == 0) {
                    item = Objects.requireNonNull(viewPager.getAdapter()).getCount() - 2;
                } else {
                    item = currentItem == (Objects.requireNonNull(viewPager.getAdapter()).getCount() - 2) + 1 ? 1 : currentItem;
                }
                int previousItem = item - 1;
                if (previousItem == 0) {
                    viewPager.setCurrentItem(Objects.requireNonNull(viewPager.getAdapter()).getCount() - 2, false);
                } else {
                    viewPager.setCurrentItem(previousItem);
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1) {
                int value = viewPager.getCurrentItem();
                if (value == 0) {
                    value = Objects.requireNonNull(viewPager.getAdapter()).getCount() - 2;
                } else {
                    if (value == (Objects.requireNonNull(viewPager.getAdapter()).getCount() - 2) + 1) {
                        value = 1;
                    }
                }
                int nextItem = value + 1;
                if (nextItem == (Objects.requireNonNull(viewPager.getAdapter()).getCount() - 2) + 1) {
                    viewPager.setCurrentItem(1, false);
                } else {
                    viewPager.setCurrentItem(nextItem);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Always starts from a fresh player. A file under the vendor directory wins over the bundled
     * asset with the same relative path. Preparation ends in onPrepared; an IOException is only
     * logged, leaving the unprepared player in the field until the next release.
     */
    private void playFile(String fileName) {
        this.releasePlayer();
        this.player = new MediaPlayer();
        try {
            File file = new File("/vendor/etc/res/GameAssistant", fileName);
            if (file.exists()) {
                this.player.setDataSource(file.getPath());
            } else {
                AssetFileDescriptor assetFd = this.getAssets().openFd(fileName);
                this.player.setDataSource(assetFd);
                assetFd.close();
            }
            this.player.setOnPreparedListener(this);
            this.player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops any current player and resets the target page itself, so a page reselected after a
     * wrap starts from its image. Pages without a file name (0, 1 and 9) stop here showing only
     * their image, and playingIndex keeps its old value.
     */
    private void playVideo(int position) {
        this.releasePlayer();
        this.releasePage(position);
        GuidePagerAdapter pagerAdapter = (GuidePagerAdapter) viewPager.getAdapter();
        Objects.requireNonNull(pagerAdapter);
        GuideView page = pagerAdapter.getPage(position);
        Objects.requireNonNull(page);
        if (page.getFileName() == null) {
            return;
        }
        playingIndex = position;
        this.playFile(page.getFileName());
        Log.d("GuideActivity", "playVideo");
    }

    /**
     * Nulling the field after release is what makes startPlayer skip and lets the next playFile
     * start over; with no player this does nothing.
     */
    private void releasePlayer() {
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Puts the page back to its still image and detaches the shared playListener, so that page no
     * longer forwards surface readiness.
     */
    private void releasePage(int position) {
        GuidePagerAdapter pagerAdapter = (GuidePagerAdapter) viewPager.getAdapter();
        Objects.requireNonNull(pagerAdapter);
        GuideView page = pagerAdapter.getPage(position);
        Objects.requireNonNull(page);
        page.showImage();
        page.clearPlayListener();
    }

    /**
     * Reached only after preparation, from onPrepared or the play listener. Looping is set on each
     * start so the clip repeats, and a missing or already playing player only logs.
     */
    public void startPlayer() {
        if (this.player != null && !this.player.isPlaying()) {
            this.player.setLooping(true);
            this.player.start();
        } else {
            Log.d("GuideView", "mPlayer == null");
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_guide);
        this.viewPager = findViewById(R.id.view_pager);
        // The listener is added before selecting page 1, so that first selection runs through
        // onPageSelected, which resets page 0 and plays page 1.
        this.viewPager.setAdapter(new GuidePagerAdapter());
        this.viewPager.addOnPageChangeListener(this);
        this.viewPager.setCurrentItem(currentPage);
    }

    @Override
    protected void onDestroy() {
        this.releasePlayer();
        super.onDestroy();
    }

    /**
     * Looks up the page by playingIndex rather than the current page, since the player was
     * prepared for that index. If the surface exists, the player is bound and started at once and
     * hideImage is posted 160 ms later; otherwise playListener does the same once the page reports
     * its surface ready.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        GuidePagerAdapter pagerAdapter = (GuidePagerAdapter) viewPager.getAdapter();
        Objects.requireNonNull(pagerAdapter);
        GuideView guideView = pagerAdapter.getPage(playingIndex);
        Objects.requireNonNull(guideView);
        if (guideView.isSurfaceReady()) {
            this.player.setDisplay(guideView.getSurfaceView().getHolder());
            this.startPlayer();
            this.handler.postDelayed(() -> guideView.hideImage(), 160);
        } else {
            guideView.setPlayListener(this.playListener);
        }
    }

    @Override
    protected void onRestart() {
        // onStop released the player, so the page shown loads its video again when the activity
        // returns.
        this.playVideo(currentPage);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Reapplied on every resume so full screen with hidden navigation also holds after
        // returning from another screen.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Releasing here rather than pausing is why onRestart rebuilds the player for the current
        // page.
        this.releasePlayer();
        super.onStop();
    }
}
