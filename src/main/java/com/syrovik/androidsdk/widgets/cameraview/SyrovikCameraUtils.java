/*
 * Stateless helpers shared by the camera implementations. They cover ratio constants, bitrate from
 * frame size, picking a size by pixel count or by quality, and sensor orientation lookup through
 * CameraManager. They also give the sensor crop for a zoom factor and convert Camera2 YUV frames
 * into the NV21 layout the old camera API delivers.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * What the camera views share: preferred ratios, size and bitrate choice, sensor orientation, zoom
 * crop and frame conversion.
 */
public final class SyrovikCameraUtils {
    public static final AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.RATIO_16_9;
    public static final AspectRatio FALLBACK_ASPECT_RATIO = AspectRatio.RATIO_4_3;
    private static final int FPS = 30;
    private static final float BITS_PER_PIXEL = 0.1f;
    private static final int DEFAULT_BACK_ORIENTATION = 90;
    private static final int DEFAULT_FRONT_ORIENTATION = 270;

    private SyrovikCameraUtils() {
    }

    /**
     * A bitrate that suits the size at 30 frames a second.
     */
    public static int getBitrate(@NonNull Size size) {
        // Example: 1920x1080 is 2,073,600 pixels, times 30 times 0.1, giving 6,220,800 bits per
        // second.
        return (int) (size.getWidth() * size.getHeight() * FPS * BITS_PER_PIXEL);
    }

    /**
     * The size whose pixel count is nearest the wanted one.
     */
    @NonNull
    public static Size findNearestResolution(@NonNull SortedSet<Size> sizes, @NonNull Size wanted) {
        // sizes must not be empty, or first() throws. On a tie, the size met first in the set's
        // order is kept.
        Size nearest = sizes.first();
        long target = (long) wanted.getWidth() * wanted.getHeight();
        for (Size size : sizes) {
            long pixels = (long) size.getWidth() * size.getHeight();
            // Example: wanting 1600x900 (1,440,000 pixels), 1280x720 is 518,400 away and 1920x1080
            // is 633,600 away, so 1280x720 wins. Pixel counts are longs, so large sizes cannot
            // overflow.
            if (Math.abs(pixels - target) < Math.abs((long) nearest.getWidth() * nearest.getHeight() - target)) {
                nearest = size;
            }
        }
        return nearest;
    }

    /**
     * The largest size for high quality, the middle one for medium, the smallest for low.
     */
    @NonNull
    public static Size chooseVideoSize(@NonNull SortedSet<Size> sizes, @BaseCameraView.Quality int quality) {
        // The list keeps the set's iteration order, so the pick depends on how the set sorts Size.
        // An empty set throws.
        List<Size> ascending = new ArrayList<>(sizes);
        if (quality == BaseCameraView.QUALITY_LOW) {
            return ascending.get(0);
        } else if (quality == BaseCameraView.QUALITY_MEDIUM) {
            // Takes the upper middle for even counts: with four sizes, index 2.
            return ascending.get(ascending.size() / 2);
        }
        // QUALITY_HIGH and any unknown value take the last size.
        return ascending.get(ascending.size() - 1);
    }

    public static int getCameraOrientationCam2Back(@NonNull Context context) {
        return sensorOrientation(context, CameraCharacteristics.LENS_FACING_BACK, DEFAULT_BACK_ORIENTATION);
    }

    public static int getCameraOrientationCam2Front(@NonNull Context context) {
        return sensorOrientation(context, CameraCharacteristics.LENS_FACING_FRONT, DEFAULT_FRONT_ORIENTATION);
    }

    private static int sensorOrientation(Context context, int facing, int fallback) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // The first camera of the wanted facing that reports a sensor orientation wins.
                if (lensFacing != null && lensFacing == facing && orientation != null) {
                    return orientation;
                }
            }
        } catch (CameraAccessException e) {
            // An access error, like finding no match, falls back to 90 for back and 270 for front.
            return fallback;
        }
        return fallback;
    }

    /**
     * The centred part of the sensor that a zoom factor shows.
     */
    @NonNull
    public static Rect getZoomRect(float zoom, int width, int height) {
        // Example: zoom 2 on 4000x3000 gives a 2000x1500 crop at left 1000, top 750. Zoom 1 gives
        // the whole sensor.
        int cropWidth = (int) (width / zoom);
        int cropHeight = (int) (height / zoom);
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /**
     * A YUV_420_888 image as NV21 bytes: the luma plane, then interleaved V and U.
     */
    @NonNull
    public static byte[] YUV420toNV21(@NonNull Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // NV21 holds a full-size luma plane plus one V and U byte pair for each 2x2 block, hence
        // width*height*3/2 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, nv21, 0, 1);
        // NV21 puts V before U. So plane 2 (V) fills the even slots after the luma and plane 1 (U)
        // the odd ones, each written with a step of 2.
        copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
        copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
        return nv21;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Row and pixel strides skip each plane's padding and interleaving. Positions past
                // the buffer's end are skipped, and those bytes stay 0.
                int index = row * rowStride + col * pixelStride;
                if (index < buffer.limit()) {
                    out[offset + (row * width + col) * step] = buffer.get(index);
                }
            }
        }
    }
}
