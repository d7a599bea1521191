package com.pedro.rtplibrary.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Stand-in for the encoder library's GL preview view (not served here; its renderer is not
 * rebuilt): a SurfaceView whose camera texture exists while it runs, with the encoder surface
 * kept beside it.
 */
public class LightOpenGlView extends SurfaceView {
    private SurfaceTexture surfaceTexture;
    private Surface mediaCodecSurface;

    public LightOpenGlView(Context context) {
        super(context);
    }

    public LightOpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(SurfaceHolder.Callback callback) {
        getHolder().addCallback(callback);
    }

    public void start() {
        surfaceTexture = new SurfaceTexture(0);
    }

    public void stop() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setEncoderSize(int width, int height) {
    }

    public void addMediaCodecSurface(Surface surface) {
        mediaCodecSurface = surface;
    }

    public void removeMediaCodecSurface() {
        mediaCodecSurface = null;
    }
}
