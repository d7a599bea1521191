package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in for MediaPipe's camera texture converter (not served here; no GL renderer is
 * rebuilt): it owns the texture the camera draws into and keeps the processors that would get
 * its frames.
 */
public class ExternalTextureConverter {
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    private final List<FrameProcessor> consumers = new ArrayList<>();

    public ExternalTextureConverter(EGLContext parentContext, int numBuffers) {
    }

    public void setFlipY(boolean flip) {
    }

    public void addConsumer(FrameProcessor consumer) {
        consumers.add(consumer);
    }

    public void removeConsumer(FrameProcessor consumer) {
        consumers.remove(consumer);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setDestinationSize(int width, int height) {
    }

    public void close() {
        consumers.clear();
        surfaceTexture.release();
    }
}
