package com.syrovik.androidsdk;

import androidx.annotation.NonNull;

/**
 * What the SDK knows of one of the device's cameras while it is open: its zoom range and zoom.
 */
public class SyrovikCamera {
    private final Characteristics characteristics = new Characteristics();

    @NonNull
    public Characteristics getCharacteristics() {
        return characteristics;
    }

    public static class Characteristics {
        /**
         * 1 means no zoom; these hold until the camera's values are set.
         */
        private float maxZoom = 1;
        private float currentZoom = 1;

        /**
         * Whether the camera can zoom in at all.
         */
        public boolean isZoomEnabled() {
            // Only above 1: a max zoom of 1.0 gives false, 4.0 gives true.
            return maxZoom > 1;
        }

        public void setMaxZoom(float maxZoom) {
            this.maxZoom = maxZoom;
        }

        public float getCurrentZoom() {
            return currentZoom;
        }

        public void setCurrentZoom(float currentZoom) {
            // Stored as given; nothing here keeps it between 1 and maxZoom.
            this.currentZoom = currentZoom;
        }
    }
}
