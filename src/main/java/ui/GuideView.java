/*
 * Shows one guide page: a title and description from string resources, an image, a "page/8"
 * indicator and a SurfaceView that is hidden when the file name is null. The view registers itself
 * as the surface's callback and records whether the surface currently exists. Each time the
 * surface is created, it hands the holder together with the image view to the PlayListener. A
 * listener set after the surface already exists is not called for that surface, so callers can
 * check isSurfaceReady first.
 */
package ui;

import com.ro.gameassistant.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class GuideView extends FrameLayout implements SurfaceHolder.Callback {

    private TextView titleView;
    private TextView descriptionView;
    private SurfaceView surfaceView;
    private ImageView imageView;
    private TextView pageIndicator;
    private String fileName;
    private int page;
    private Context context;

    private PlayListener playListener = null;

    private boolean surfaceReady = false;

    public interface PlayListener {
        void onReady(SurfaceHolder holder, ImageView currImageView);
    }

    public GuideView(Context context, String fileName, int title, int description, int imageRes, int page) {
        super(context);

        this.context = context;
        // init must run first: it inflates the layout and looks up the views that setImageRes and
        // setPage write to.
        init(fileName, title, description);
        setImageRes(imageRes);
        this.page = page;
        setPage(page);
    }

    private void init(String fileName, int title, int description) {
        LayoutInflater.from(context).inflate(R.layout.guide_view, this, true);
        this.fileName = fileName;

        titleView = findViewById(R.id.guide_title);
        descriptionView = findViewById(R.id.guide_text);
        surfaceView = findViewById(R.id.guide_surface);
        pageIndicator = findViewById(R.id.page);
        imageView = findViewById(R.id.guide_image);

        surfaceView.getHolder().addCallback(this);

        titleView.setText(title);
        descriptionView.setText(description);
        // A null file name hides the surface view with GONE, leaving the text and the image.
        if (this.fileName == null) {
            surfaceView.setVisibility(View.GONE);
        }
    }

    private void setImageRes(int imageRes) {
        imageView.setImageResource(imageRes);
    }

    @SuppressLint("DefaultLocale")
    private void setPage(int page) {
        // The total is fixed at 8, so page 3 is shown as "3/8".
        String pageString = String.format("%d/%d", page, 8);
        pageIndicator.setText(pageString);
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public void clearPlayListener() {
        if (playListener != null) {
            playListener = null;
        }
    }

    public void showImage() {
        imageView.setVisibility(View.VISIBLE);
    }

    public void hideImage() {
        imageView.setVisibility(View.GONE);
    }

    public String getFileName() {
        return fileName;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("GuideView", "onDetachedFromWindow");
        // The image becomes visible again on detach, so a view shown later starts with its image
        // until hideImage is called.
        showImage();
    }

    public void setPlayListener(PlayListener listener) {
        this.playListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("GuideView", "surfaceCreated " + page);
        // Set before the listener is notified, so isSurfaceReady already returns true inside
        // onReady.
        surfaceReady = true;
        if (playListener != null) {
            playListener.onReady(holder, imageView);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("GuideView", "surfaceDestroyed " + page);
        // Cleared so a listener set later can tell from isSurfaceReady that it must wait for the
        // next surfaceCreated.
        surfaceReady = false;

    }
}
