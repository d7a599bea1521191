/*
 * Immutable width and height pair with an aspect ratio. It orders sizes by area, and its equality
 * ignores the ratio. The two-argument constructor derives the ratio, or uses the default ratio
 * when one side is 0; the three-argument constructor rejects a ratio that contradicts nonzero
 * sides.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import androidx.annotation.NonNull;

/**
 * Immutable class for describing width and height dimensions inside aspect ration.
 */
public class Size implements Comparable<Size> {

    private final int width;
    private final int height;
    private final AspectRatio aspectRatio;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;

        // Only the case where both sides are zero is rejected; one zero side falls back to the
        // default ratio.
        if (width == 0 && height == 0) {
            throw new IllegalArgumentException("The width and height can't be zero without aspect ratio.");
        }

        if (width == 0 || height == 0) {
            aspectRatio = SyrovikCameraUtils.DEFAULT_ASPECT_RATIO;
        } else {
            aspectRatio = AspectRatio.of(width, height);
        }
    }

    public Size(int width, int height, AspectRatio aspectRatio) {
        this.width = width;
        this.height = height;
        this.aspectRatio = aspectRatio;

        // Check is skipped if either side is 0 or the ratio is null; 1920x1080 with 4:3 throws.
        if (!(width == 0 || height == 0 || aspectRatio == null
                || aspectRatio.equals(AspectRatio.of(width, height)))) {
            throw new IllegalArgumentException("The aspect ratio doesn't fit width and height.");
        }
    }

    /**
     * Gets nullable aspect ratio, can be null if not bound at creation
     *
     * @return AspectRatio
     */
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Gets width
     *
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets height
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (obj instanceof Size) {
            Size size = (Size) obj;
            // Only width and height are compared, so sizes with different stored ratios can still
            // be equal.
            return width == size.width && height == size.height;
        }

        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int hashCode() {
        // Rotates width by 16 bits and XORs in height; 1920x1080 gives 1920<<16 = 125829120, then
        // XOR 1080 = 125830200.
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public int compareTo(@NonNull Size another) {
        // Orders by area: 1920x1080 (2073600) minus 1280x720 (921600) is positive; in sorted sets,
        // equal areas count as the same element.
        return width * height - another.width * another.height;
    }

}
