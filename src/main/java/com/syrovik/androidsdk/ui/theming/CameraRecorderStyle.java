package com.syrovik.androidsdk.ui.theming;

/**
 * How the camera recorder screen looks.
 */
public class CameraRecorderStyle {
    public static class Builder {
        public CameraRecorderStyle build() {
            return new CameraRecorderStyle();
        }
    }
}
