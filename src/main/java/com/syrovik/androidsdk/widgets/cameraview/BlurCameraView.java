/*
 * Differs from the plain camera view only in its two hooks. It reports blur as on, and when asked
 * for a blur preview it installs Camera2 over a BackgroundBlurringPreview that draws into this
 * view.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera view that can blur the background behind the person in front of it.
 */
public class BlurCameraView extends BaseCameraView {
    public BlurCameraView(Context context) {
        super(context);
    }

    public BlurCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean isBlurEnable() {
        return true;
    }

    @Override
    protected void setBlurPreview(CallbackBridge callbacks) {
        // Replaces whatever camera implementation the base view held until now.
        impl = new Camera2(callbacks, new BackgroundBlurringPreview(getContext(), this), getContext());
    }
}
