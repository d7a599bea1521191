package com.google.mediapipe.components;

import android.content.Context;

/**
 * Stand-in for MediaPipe's graph runner (not served here; the segmentation graph is not
 * rebuilt): it names its graph and keeps the surface its output would be drawn on.
 */
public class FrameProcessor {
    private final SurfaceOutput videoSurfaceOutput = new SurfaceOutput();

    public FrameProcessor(Context context, long parentNativeContext, String graphName, String inputStream, String outputStream) {
    }

    public SurfaceOutput getVideoSurfaceOutput() {
        return videoSurfaceOutput;
    }

    /** Where the graph's output frames go. */
    public static class SurfaceOutput {
        private Object surface;

        public void setSurface(Object surface) {
            this.surface = surface;
        }

        public void setFlipY(boolean flip) {
        }
    }
}
