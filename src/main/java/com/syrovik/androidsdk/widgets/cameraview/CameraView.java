/*
 * Camera view whose hooks turn blur off. isBlurEnable answers false and setBlurPreview does
 * nothing, so the camera implementation the base class chose stays in place.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera view without background blur.
 */
public class CameraView extends BaseCameraView {
    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean isBlurEnable() {
        return false;
    }

    @Override
    protected void setBlurPreview(CallbackBridge callbacks) {
    }
}
