package com.syrovik.androidsdk.ui.theming;

/**
 * How the camera recorder screen looks.
 */
public class CameraRecorderStyle {
    /**
     * This is false by default, so the controls show unless the builder sets it.
     */
    private boolean hideControls;

    public boolean isHideControls() {
        return hideControls;
    }

    public static class Builder {
        private final CameraRecorderStyle style = new CameraRecorderStyle();

        /**
         * Hides the recorder's buttons, for a host app that drives the recorder itself.
         */
        public Builder hideControls(boolean hideControls) {
            style.hideControls = hideControls;
            return this;
        }

        /**
         * The same instance is returned each time, so later builder calls change styles that were
         * already built.
         */
        public CameraRecorderStyle build() {
            return style;
        }
    }
}
