/*
 * Turns orientation sensor events into display rotation in degrees. Each event rereads the
 * display's rotation and calls the subclass hook only when the value changes. enable must come
 * first, with the display to follow; disable stops the sensor and drops the display.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Follows the display's rotation, in degrees, while enabled.
 */
abstract class DisplayOrientationDetector {
    private final OrientationEventListener orientationEventListener;
    private Display display;
    private int lastKnownDisplayOrientation;

    DisplayOrientationDetector(Context context) {
        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN arrives when the device lies flat, and a null display means
                // the detector is disabled.
                if (orientation != ORIENTATION_UNKNOWN && display != null) {
                    dispatchRotation(display.getRotation());
                }
            }
        };
    }

    void enable(Display display) {
        this.display = display;
        orientationEventListener.enable();
        if (display != null) {
            // Reports the current rotation at once instead of waiting for movement. This happens
            // only when it differs from the last value, which starts at 0.
            dispatchRotation(display.getRotation());
        }
    }

    void disable() {
        orientationEventListener.disable();
        display = null;
    }

    int getLastKnownDisplayOrientation() {
        return lastKnownDisplayOrientation;
    }

    private void dispatchRotation(int rotation) {
        // ROTATION_0 and any other value map to 0.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (degrees != lastKnownDisplayOrientation) {
            lastKnownDisplayOrientation = degrees;
            onDisplayOrientationChanged(degrees);
        }
    }

    abstract void onDisplayOrientationChanged(int displayOrientation);
}
