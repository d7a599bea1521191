package com.google.mediapipe.framework;

import android.content.Context;

/**
 * Stand-in for MediaPipe's asset access (not served here).
 */
public final class AndroidAssetUtil {
    private AndroidAssetUtil() {
    }

    public static boolean initializeNativeAssetManager(Context context) {
        return true;
    }
}
