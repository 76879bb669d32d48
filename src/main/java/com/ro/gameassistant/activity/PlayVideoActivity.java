/*
 * Plays one video, named by the "filename" extra, full screen and looping, with a seek bar and
 * labels for elapsed and total time. onCreate picks a wide or normal layout, creates the
 * MediaPlayer and hooks up the surface, stop button and seek bar. It then prepares asynchronously
 * from the vendor directory or, when no file is there, from the app assets. Once prepared,
 * playback starts, the duration label and seek bar maximum are set in milliseconds, and
 * progressUpdater refreshes the elapsed label and bar every second. The player is paused on stop,
 * started again on restart and released on finish or destroy.
 */
package com.ro.gameassistant.activity;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ro.gameassistant.R;

import util.ScreenUtils;

import java.io.File;
import java.io.IOException;

public class PlayVideoActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {
    /**
     * Created in onCreate and null after releasePlayer.
     */
    private MediaPlayer player;
    private TextView currentTimeView;
    private TextView durationView;
    private SeekBar seekBar;
    private SurfaceView surfaceView;
    private ImageButton stopButton;
    private final String tag = "PlayVideoActivity";
    /**
     * Handles no messages of its own; it only schedules progressUpdater on the thread that created
     * the activity.
     */
    private final Handler handler = new Handler() {
        @SuppressLint({"HandlerLeak"})
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Reposts itself first, so it keeps ticking once a second until finish or onDestroy removes
     * it. Integer division already truncates: a position of 75400 ms gives 75 seconds and the
     * label 01:15. The seek bar gets the raw milliseconds to match its maximum.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            PlayVideoActivity.this.handler.postDelayed(this, 1000);
            int totalSeconds = Math.round(PlayVideoActivity.this.player.getCurrentPosition() / 1000);
            Log.d(PlayVideoActivity.this.tag, "currentTime : " + totalSeconds);
            String time = String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
            PlayVideoActivity.this.currentTimeView.setText(time);
            Log.d(PlayVideoActivity.this.tag, "getCurrentPosition : " + PlayVideoActivity.this.player.getCurrentPosition());
            PlayVideoActivity.this.seekBar.setProgress(PlayVideoActivity.this.player.getCurrentPosition());
        }
    };

    /**
     * Throws IOException when neither the vendor file nor the asset can be opened, which onCreate
     * handles by finishing.
     */
    private void prepareVideo() throws IOException {
        String filename = this.getIntent().getStringExtra("filename");
        File file = new File("/vendor/etc/res/GameAssistant", filename);
        if (file.exists()) {
            this.player.setDataSource(file.getPath());
        } else {
            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(filename);
            this.player.setDataSource(assetFileDescriptor);
            assetFileDescriptor.close();
        }
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
                // The duration uses the same minutes:seconds format, so 125000 ms gives 02:05. The
                // first progress tick is scheduled one second after start.
                int totalSeconds = Math.round(PlayVideoActivity.this.player.getDuration() / 1000);
                String time = String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
                durationView.setText(time);
                PlayVideoActivity.this.seekBar.setMax(PlayVideoActivity.this.player.getDuration());
                PlayVideoActivity.this.handler.postDelayed(PlayVideoActivity.this.progressUpdater, 1000);
            }
        });
        // Looping is set before preparation, so the clip restarts at its end.
        this.player.setLooping(true);
        this.player.prepareAsync();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Releases the player and stops the ticker right after super.finish. Clearing progressUpdater
     * makes onDestroy skip removing it again.
     */
    @Override
    public void finish() {
        super.finish();
        this.releasePlayer();
        this.handler.removeCallbacks(progressUpdater);
        progressUpdater = null;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Only the button with id play is wired to this listener. It stops the player and closes
        // the activity, where finish also releases the player.
        if (v.getId() == R.id.play) {
            this.player.stop();
            this.finish();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int layout;
        if (ScreenUtils.isWideScreen() || ScreenUtils.isLargeScreen()) {
            layout = R.layout.activity_play_video_wide;
        } else {
            layout = R.layout.activity_play_video;
        }
        this.setContentView(layout);
        // The player must exist before the surface callback is added, since surfaceCreated binds
        // the display to it.
        this.player = new MediaPlayer();
        this.durationView = findViewById(R.id.duration);
        this.currentTimeView = findViewById(R.id.current_time);
        this.seekBar = findViewById(R.id.seekbar);
        this.surfaceView = findViewById(R.id.maps_surfaceview);
        this.stopButton = findViewById(R.id.play);
        this.surfaceView.getHolder().addCallback(this);
        this.stopButton.setOnClickListener(this);
        this.seekBar.setOnSeekBarChangeListener(this);
        try {
            this.prepareVideo();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing can play, so the activity closes instead of showing a blank player.
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("PlayVideoActivity", "onDestroy");
        this.releasePlayer();
        if (progressUpdater != null) {
            this.handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Only user drags seek, so the ticker's own setProgress calls do not loop back into seekTo.
     * Progress is in milliseconds, matching the maximum set once prepared, and start resumes
     * playback if it was paused.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.player != null && fromUser) {
            Log.d("PlayVideoActivity", "getProgress : " + seekBar.getProgress());
            this.player.seekTo(seekBar.getProgress());
            this.player.start();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.player != null) {
            // Resumes the playback paused in onStop.
            this.player.start();
        }
    }

    @Override
    protected void onResume() {
        // Reapplied on every resume so full screen with hidden navigation also holds after
        // returning from another screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (this.player != null) {
            this.player.pause();
        }
        super.onStop();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * The display is attached only once the surface exists. Preparation may already be running,
     * and frames go to this surface from then on.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.player.setDisplay(this.surfaceView.getHolder());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
