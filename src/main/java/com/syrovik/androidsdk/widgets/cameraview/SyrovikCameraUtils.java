package com.syrovik.androidsdk.widgets.cameraview;

/**
 * What the camera views share: the preview ratios they prefer.
 */
public final class SyrovikCameraUtils {
    public static final AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.RATIO_16_9;
    public static final AspectRatio FALLBACK_ASPECT_RATIO = AspectRatio.RATIO_4_3;

    private SyrovikCameraUtils() {
    }
}
