/*
 * Base class for camera backends. It holds the event callback, the preview, the recording flag,
 * the quality setting and the MediaRecorder with its listeners. Subclasses implement opening,
 * configuration, picture taking and recording. Shared helpers tear down the recorder and pick a
 * video size from a quality level. Two static tables map display rotations to degrees.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;

import java.io.IOException;
import java.util.Set;
import java.util.SortedSet;

@SuppressWarnings("SuspiciousNameCombination") abstract class CameraViewImpl {
    /**
     * Each table maps Surface rotation constants to degrees, dropping by 90 for each quarter turn
     * of the display. The inverse table is the default table shifted by 180 degrees.
     */
    static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;
    private static final String TAG = CameraViewImpl.class.getSimpleName();

    static {
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    /**
     * The {@link Callback} for this implementation. You'd need to call {@link #mCallback} at
     * the corresponding
     * callback methods.
     */
    protected final Callback mCallback;
    protected final PreviewImpl mPreview;
    /**
     * releaseMediaRecorder clears this flag after stopping the recorder, and isRecording reads it.
     */
    protected boolean mIsRecording;
    /**
     * This value is stored and returned unchanged; chooseVideoSize treats quality values 1 and 2
     * specially.
     */
    protected int mQuality;
    protected MediaRecorder mMediaRecorder;
    /**
     * The getters return whatever was last set, which may be null.
     */
    protected MediaRecorder.OnErrorListener mMROnErrorListener;
    protected MediaRecorder.OnInfoListener mMROnInfoListener;

    CameraViewImpl(Callback callback, PreviewImpl preview) {
        mCallback = callback;
        mPreview = preview;
    }

    public void setMROnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
        mMROnErrorListener = onErrorListener;
    }

    public void setMROnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
        mMROnInfoListener = onInfoListener;
    }

    public MediaRecorder.OnErrorListener getMROnErrorListener() {
        return mMROnErrorListener;
    }

    public MediaRecorder.OnInfoListener getMROnInfoListener() {
        return mMROnInfoListener;
    }

    abstract boolean start();

    abstract void stop();

    abstract boolean isCameraOpened();

    abstract void setFacing(int facing);

    abstract int getFacing();

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public int getQuality() {
        return mQuality;
    }

    abstract Set<AspectRatio> getSupportedAspectRatios();

    /**
     * @return {@code true} if the aspect ratio was changed.
     */
    abstract boolean setAspectRatio(AspectRatio ratio);

    abstract AspectRatio getAspectRatio();

    abstract void setAutoFocus(boolean autoFocus);

    abstract boolean getAutoFocus();

    abstract void setFlash(@CameraView.Flash int flash);

    @CameraView.Flash abstract int getFlash();

    abstract void takePicture();

    abstract void setDisplayOrientation(int displayOrientation);

    // Video recording

    /**
     * Starts recording video.
     *
     * @param path        Where to save the video.
     * @param maxDuration Maximum duration of the recording.
     */
    abstract void startRecording(@NonNull String path, int maxDuration);

    /**
     * Stops recording video.
     */
    abstract void stopRecording();

    @Nullable abstract MediaRecorder getRecorder();

    abstract MediaRecorder prepareMediaRecorder(@NonNull String path, int maxDuration)
            throws IOException;

    /**
     * stop is called only while recording, because MediaRecorder.stop throws IllegalStateException
     * in any other state. reset and release follow, and the field is then nulled so a repeated
     * call does nothing.
     */
    void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            if (isRecording()) {
                mMediaRecorder.stop();
                mIsRecording = false;
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * @return The {@link View} displaying the camera preview.
     */
    View getView() {
        // The preview owns the view; this class only passes it on.
        return mPreview.getView();
    }

    /**
     * This takes the sizes for the given aspect ratio in the SizeMap's order, which is expected to
     * be ascending, and finds the largest size no wider than 1080. If no size fits, the index
     * stays at the last (largest) size. Quality 1 returns the entry halfway up to that index,
     * quality 2 the smallest, and any other value the index itself. For widths 320, 640, 1280 and
     * 1920 the index is 1, so quality 1 gives sizes[0]. An empty set makes every branch throw
     * ArrayIndexOutOfBoundsException.
     */
    static Size chooseVideoSize(SizeMap choices, AspectRatio maxAspectRatio, int quality) {
        SortedSet<Size> sizeSortedSet = choices.sizes(maxAspectRatio);
        Size[] sizes = new Size[sizeSortedSet.size()];
        sizeSortedSet.toArray(sizes);
        // largest size whose width does not exceed 1080
        int index = sizes.length - 1;
        for (int i = index; i >= 0; i--) {
            Size s = sizes[i];
            if (s.getWidth() <= 1080) {
                index = i;
                break;
            }
        }

        switch (quality) {
            case 1:
                return sizes[index / 2];
            case 2:
                return sizes[0]; // must be sorted
            default:
                return sizes[index];
        }
    }

    boolean isRecording() {
        return mIsRecording;
    }

    /**
     * These events are reported back to the owner of this implementation.
     */
    interface Callback {

        void onCameraOpened();

        void onCameraClosed();

        void onPictureTaken(byte[] data);

        void onRecodingStarted();

        void onRecodingStopped();

        void onRecodingError(Throwable e);
    }

}
