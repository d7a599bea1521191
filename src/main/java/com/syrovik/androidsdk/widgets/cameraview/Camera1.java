/*
 * Drives one camera through android.hardware.Camera under the shared CameraViewImpl contract.
 * start finds a camera with the wanted facing, opens it and gathers its preview, picture and video
 * sizes. It then lets the base class pick ratio and sizes, applies them with focus and flash, and
 * starts the preview once the PreviewImpl surface is ready. After that, the preview callbacks
 * restart or stop the preview as the surface changes. Recording unlocks the camera for a ZRecorder
 * and locks it back on stop or failure. Focus, flash and facing are kept in fields, so they can be
 * set while closed and are applied at the next start.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.hardware.Camera;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.ZRecorder;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The camera through the old android.hardware.Camera API, for devices whose Camera2 support
 * fails: preview on a texture, MediaRecorder recording, JPEG pictures, and NV21 preview frames for
 * the live stream and the QR scanner.
 */
@SuppressWarnings("deprecation")
class Camera1 extends CameraViewImpl {
    /**
     * Fixed values, not read from the camera's info. They set both the display orientation and the
     * recording hint.
     */
    private static final int BACK_ORIENTATION = 90;
    private static final int FRONT_ORIENTATION = 270;

    private Camera camera;
    /**
     * Stays -1 until start finds a camera with the wanted facing.
     */
    private int cameraIndex = -1;
    /**
     * Lets stopPreview act only after a preview has actually started.
     */
    private boolean showingPreview;

    Camera1(@NonNull Callback callback, @NonNull PreviewImpl preview) {
        super(callback, preview);
        preview.setCallback(new PreviewImpl.Callback() {
            @Override
            public void onSurfaceChanged() {
                // A surface change before the camera opens is skipped, because start checks
                // readiness itself.
                if (camera != null) {
                    startPreview();
                }
            }

            @Override
            public void onSurfaceDestroyed() {
                stopPreview();
            }
        });
    }

    @Override
    FormatVideoEncoder getVideoEncoderFormat() {
        return FormatVideoEncoder.SURFACE;
    }

    @Override
    protected int getOrientation() {
        return facing == BaseCameraView.FACING_BACK ? BACK_ORIENTATION : FRONT_ORIENTATION;
    }

    @Override
    float getMaxZoom() {
        // Zoom ratios are in hundredths and ascending, so the last one is the maximum: 400 means
        // 4.0.
        if (camera == null || !camera.getParameters().isZoomSupported()) {
            return 1;
        }
        List<Integer> ratios = camera.getParameters().getZoomRatios();
        return ratios.get(ratios.size() - 1) / 100f;
    }

    @Override
    void applyZoom(float zoom) {
        super.applyZoom(zoom);
        if (camera != null && camera.getParameters().isZoomSupported()) {
            Camera.Parameters parameters = camera.getParameters();
            List<Integer> ratios = parameters.getZoomRatios();
            int index = 0;
            // Picks the first ratio at or above the wanted zoom, capped at the last. With ratios
            // 100, 150, 200 and zoom 1.7, the loop stops at 200, which is index 2.
            while (index < ratios.size() - 1 && ratios.get(index) < zoom * 100) {
                index++;
            }
            parameters.setZoom(index);
            camera.setParameters(parameters);
        }
    }

    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    boolean start() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == (facing == BaseCameraView.FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                cameraIndex = i;
                break;
            }
        }
        // A value of -1 here means no camera with that facing was found.
        if (cameraIndex < 0) {
            return false;
        }
        try {
            // open throws when the camera is busy or disabled, and this is reported as a failed
            // start.
            camera = Camera.open(cameraIndex);
        } catch (RuntimeException e) {
            ZLog.e(e, "Camera1.start");
            return false;
        }
        cameraId = String.valueOf(cameraIndex);
        // Sizes come first, since choosing ratio and sizes picks from these lists. The parameters
        // are then written before focus and flash, which read and write their own copies.
        collectSizes();
        selectAspectRatioAndResolution();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(actualPreviewSize.getWidth(), actualPreviewSize.getHeight());
        parameters.setPictureSize(actualPictureSize.getWidth(), actualPictureSize.getHeight());
        camera.setParameters(parameters);
        setAutoFocus(autoFocus);
        setFlash(flash);
        syrovik.getCamera(cameraId).getCharacteristics().setMaxZoom(getMaxZoom());
        setMinimumZoom(1);
        // If the surface is not ready yet, onSurfaceChanged starts the preview later.
        if (preview.isReady()) {
            startPreview();
        }
        callback.onCameraOpened();
        return true;
    }

    private void collectSizes() {
        Camera.Parameters parameters = camera.getParameters();
        previewSizes.clear();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            previewSizes.add(new Size(size.width, size.height));
        }
        pictureSizes.clear();
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            pictureSizes.add(new Size(size.width, size.height));
        }
        videoSizes.clear();
        List<Camera.Size> video = parameters.getSupportedVideoSizes();
        // A null list means the camera has no separate video sizes, so the preview sizes stand in.
        for (Camera.Size size : video != null ? video : parameters.getSupportedPreviewSizes()) {
            videoSizes.add(new Size(size.width, size.height));
        }
    }

    @Override
    protected void choosePreviewSize(@NonNull AspectRatio ratio) {
        actualPreviewSize = previewSizes.sizes(ratio).last();
    }

    private void startPreview() {
        try {
            camera.setPreviewTexture(preview.getSurfaceTexture());
            camera.setDisplayOrientation(getOrientation());
            // Each frame is decoded at the chosen preview size for the QR scanner and passed on to
            // the live stream.
            camera.setPreviewCallback((data, cam) -> {
                if (isQrScannerEnabled() && scanner != null) {
                    scanner.decode(data, actualPreviewSize.getWidth(), actualPreviewSize.getHeight());
                }
                if (isStreaming()) {
                    liveStreamer.postCamera1Frame(data);
                }
            });
            camera.startPreview();
            showingPreview = true;
        } catch (IOException | RuntimeException e) {
            ZLog.e(e, "Camera1.startPreview");
            // Preview failures reach the owner through the recording error callback.
            callback.onRecodingError(e);
        }
    }

    private void stopPreview() {
        if (camera != null && showingPreview) {
            // The callback is cleared first so no frame arrives during or after stopping.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            showingPreview = false;
        }
    }

    @Override
    void stop() {
        // Any recording ends before the preview and camera go, because the recorder is using the
        // unlocked camera.
        if (isRecording()) {
            stopRecording();
        }
        stopPreview();
        if (camera != null) {
            // Releasing frees the camera, and nulling it makes isCameraOpened false.
            // onCameraClosed fires only when a camera was actually open.
            camera.release();
            camera = null;
            callback.onCameraClosed();
        }
    }

    @Override
    void startRecording(@NonNull String recordingPath, int maxDuration) {
        super.startRecording(recordingPath, maxDuration);
        if (camera == null) {
            return;
        }
        try {
            // MediaRecorder can use the camera only once it is unlocked from this process.
            camera.unlock();
            mediaRecorder = prepareMediaRecorder(recordingPath, maxDuration);
            mediaRecorder.start();
            // The flags change only after the recorder has started successfully.
            isRecording = true;
            isRecordingPaused = false;
            isRecordingResumed = false;
            callback.onRecodingStarted();
        } catch (IOException | RuntimeException e) {
            // Relocks so the camera is usable again after a failed start.
            camera.lock();
            callback.onRecodingError(new Exception("Failed to start the media recorder. " + e));
        }
    }

    @Override
    void stopRecording() {
        // The recorder lets go of the camera before the camera is locked back.
        releaseMediaRecorder();
        if (camera != null) {
            camera.lock();
        }
        isRecording = false;
        isRecordingPaused = false;
        isRecordingResumed = false;
        callback.onRecodingStopped(recordingPath);
    }

    @Override
    void pauseRecording() {
        super.pauseRecording();
        // While paused, isRecording is false and isRecordingPaused is true. resumeRecording sets
        // them back and marks isRecordingResumed.
        isRecording = false;
        isRecordingPaused = true;
        isRecordingResumed = false;
        callback.onRecodingPaused();
    }

    @Override
    void resumeRecording() {
        super.resumeRecording();
        isRecording = true;
        isRecordingPaused = false;
        isRecordingResumed = true;
        callback.onRecodingResumed();
    }

    @Override
    ZRecorder prepareMediaRecorder(@NonNull String outputFilePath, int maxDuration) throws IOException {
        // Hands the recorder the unlocked camera, the chosen video size, the bitrates, the
        // orientation hint and the duration limit.
        return new ZRecorder.Builder()
                .setCamera(camera)
                .setVideoSize(actualVideoSize)
                .setVideoBitrate(getVideoBitrate())
                .setAudioBitrate(audioBitrate)
                .setAudioSampleRate(audioSampleRate)
                .setMaxDurationMillis(maxDuration)
                .setOutputPath(outputFilePath)
                .setOrientationHint(getOrientation())
                .setOnInfoListener((mr, what, extra) -> {
                    if (mrOnInfoListener != null) {
                        mrOnInfoListener.onInfo(mr, what, extra);
                    }
                    // Reaching the limit ends the recording the way a stop call would: the camera
                    // is relocked and the owner is notified.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                })
                .setOnErrorListener((mr, what, extra) -> {
                    if (mrOnErrorListener != null) {
                        mrOnErrorListener.onError(mr, what, extra);
                    }
                    // Recorder errors go to the optional listener first, then to the owner.
                    callback.onRecodingError(new Exception("Media recorder error. What:" + what + " Extra:" + extra));
                })
                .build();
    }

    @Override
    void takePicture(@NonNull String file) {
        super.takePicture(file);
        if (camera != null) {
            // Only the JPEG callback is given, with no shutter or raw callback.
            camera.takePicture(null, null, (data, cam) -> {
                onPictureTaken(data);
                // The preview stops after a picture, so it is restarted here.
                cam.startPreview();
            });
        }
    }

    @Override
    boolean isCameraOpened() {
        return camera != null;
    }

    @Override
    int getFacing() {
        return facing;
    }

    @Override
    public void changeFacing(int facing, boolean isBlurModeOn) {
        super.changeFacing(facing, isBlurModeOn);
        // Nothing happens if the facing is unchanged. Otherwise the new facing is stored before
        // stop and start, so start looks for a camera facing that way.
        if (this.facing != facing) {
            setFacing(facing);
            if (isCameraOpened()) {
                stop();
                start();
            }
        }
    }

    @Override
    boolean getAutoFocus() {
        return autoFocus;
    }

    @Override
    void setAutoFocus(boolean autoFocus) {
        // Stored even while the camera is closed, and start applies it again.
        this.autoFocus = autoFocus;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            String mode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_FIXED;
            // An unsupported mode is skipped, leaving the camera's focus mode as it was.
            if (modes != null && modes.contains(mode)) {
                parameters.setFocusMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    int getFlash() {
        return flash;
    }

    @Override
    void setFlash(int flash) {
        this.flash = flash;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            String mode = flashMode(flash);
            List<String> modes = parameters.getSupportedFlashModes();
            // A camera without flash reports null here and keeps its setting, as does one that
            // lacks the requested mode.
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    private static String flashMode(int flash) {
        switch (flash) {
            case BaseCameraView.FLASH_ON:
                return Camera.Parameters.FLASH_MODE_ON;
            case BaseCameraView.FLASH_TORCH:
                return Camera.Parameters.FLASH_MODE_TORCH;
            case BaseCameraView.FLASH_RED_EYE:
                return Camera.Parameters.FLASH_MODE_RED_EYE;
            case BaseCameraView.FLASH_OFF:
                return Camera.Parameters.FLASH_MODE_OFF;
            default:
                // FLASH_AUTO and any unknown value map to auto.
                return Camera.Parameters.FLASH_MODE_AUTO;
        }
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        // Only the preview view turns; the camera's own display orientation comes from
        // getOrientation in startPreview.
        preview.setDisplayOrientation(displayOrientation);
    }

    @Override
    Set<AspectRatio> getSupportedAspectRatios() {
        // Ratios come from the preview sizes only.
        return previewSizes.ratios();
    }

    @Nullable
    @Override
    MediaRecorder getRecorder() {
        return mediaRecorder;
    }
}
