package com.google.mediapipe.glutil;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in for MediaPipe's EGL context holder (not served here; no GL renderer is rebuilt).
 */
public class EglManager {
    public EglManager(Object parentContext) {
    }

    public EGLContext getContext() {
        return null;
    }

    public long getNativeContext() {
        return 0;
    }
}
