package com.syrovik.androidsdk.widgets.cameraview;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

/**
 * The view a camera draws its preview on, and the size of what it shows.
 */
abstract class PreviewImpl {
    /**
     * Told when the preview's surface appears or changes size, and when it goes away.
     */
    interface Callback {
        void onSurfaceChanged();

        void onSurfaceDestroyed();
    }

    /**
     * May be null; the dispatch methods then drop the event.
     */
    private Callback callback;

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    protected void dispatchSurfaceChanged() {
        if (callback != null) {
            callback.onSurfaceChanged();
        }
    }

    protected void dispatchSurfaceDestroyed() {
        if (callback != null) {
            callback.onSurfaceDestroyed();
        }
    }

    /**
     * Start and stop are hooks that do nothing unless a preview overrides them.
     */
    protected void start() {
    }

    protected void stop() {
    }

    abstract void setBufferSize(int width, int height);

    abstract Surface getSurface();

    abstract SurfaceTexture getSurfaceTexture();

    abstract View getView();

    abstract Class getOutputClass();

    abstract void setDisplayOrientation(int displayOrientation);

    abstract boolean isReady();

    /**
     * The size of the frames the camera draws; previews that pass frames on override this.
     */
    void setSize(int width, int height) {
    }

    /**
     * Also draws the preview into an encoder's input surface; previews without an encoder path
     * ignore it.
     */
    public void addMediaCodecSurface(Surface surface) {
    }

    public void removeMediaCodecSurface() {
    }
}
