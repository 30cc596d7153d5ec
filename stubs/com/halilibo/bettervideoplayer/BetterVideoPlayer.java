package com.halilibo.bettervideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

/**
 * Stand-in for the video player view com.halilibo.bettervideoplayer.BetterVideoPlayer (served only by JitPack):
 * plays its source through Android's MediaPlayer on a TextureView, with a toolbar on top. Only the members the
 * app calls are here, under the names it calls them by (the library's own for getToolbar, setSource and
 * enableSwipeGestures): a() shows the toolbar, b() turns on tap controls (play/pause and toolbar), a(Activity)
 * names the host, l() tells whether the host is in landscape, and enableSwipeGestures(Window) turns on the
 * swipe that sets the window's brightness.
 */
public class BetterVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener {
    private final Toolbar toolbar;
    private MediaPlayer player;
    private Surface surface;
    private Activity activity;
    private Window window;
    private boolean controls;
    private float downY;

    /**
     * Only the two-argument constructor exists, and the library's own XML attributes are never
     * read from attrs.
     */
    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolbar = new Toolbar(context);
        toolbar.setBackgroundColor(0x80000000);
        toolbar.setTitleTextColor(0xFFFFFFFF);
        toolbar.setVisibility(View.GONE);
        addView(toolbar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void a() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void b() {
        controls = true;
    }

    public void a(Activity activity) {
        this.activity = activity;
    }

    public boolean l() {
        return activity != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void enableSwipeGestures(Window window) {
        this.window = window;
    }

    public void setSource(Uri source) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        try {
            player.setDataSource(getContext(), source);
            if (surface != null) {
                player.setSurface(surface);
            }
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the source is prepared; the library's player starts by itself
        // only when autoplay is turned on.
        mp.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return controls || window != null;
            case MotionEvent.ACTION_MOVE:
                // Only brightness follows a vertical drag, over the whole view; the library's
                // swipe gestures also seek and change volume.
                if (window != null && getHeight() > 0) {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    float brightness = attributes.screenBrightness < 0 ? 0.5f : attributes.screenBrightness;
                    attributes.screenBrightness = Math.max(0.01f, Math.min(1f, brightness + (downY - event.getY()) / getHeight()));
                    window.setAttributes(attributes);
                    downY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (controls && player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        toolbar.setVisibility(View.VISIBLE);
                    } else {
                        player.start();
                        toolbar.setVisibility(View.GONE);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
