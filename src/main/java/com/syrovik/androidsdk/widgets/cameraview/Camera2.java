/*
 * Drives an Android camera through the camera2 API for a camera view: it picks a device by facing,
 * opens it on a private background thread, and runs a preview session whose repeating request also
 * feeds optional JPEG and QR-scanning image readers. Control flows from start() through
 * chooseCameraIdByFacing and collectCameraInfo to startOpeningCamera. The onOpened callback then
 * sizes the preview and calls startPreviewSession, which builds requestBuilder and the session
 * through startCaptureSession. A picture is taken by lockFocus, the captureCallback state machine
 * and captureStillPicture, and unlockFocus then restores the repeating preview request. Video
 * recording swaps in a record session that adds the recorder's surface, and stopRecording swaps
 * the preview session back; flash, focus and zoom are written into the shared requestBuilder and
 * take effect only by reissuing the repeating request while a session exists.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.ZRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Device state, session state and capture result callbacks are all delivered on backgroundHandler.
 * The image reader listeners get a null handler, so they run on the looper of the thread that
 * creates the readers.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2 extends CameraViewImpl {

    /**
     * Maps this class's facing values to lens constants. It is searched in both directions when a
     * camera is chosen.
     */
    private static final SparseIntArray INTERNAL_FACINGS = new SparseIntArray();

    static {
        // Only two facings are mapped. The reverse lookup in chooseCameraIdByFacing walks these
        // same entries, so any other lens facing falls through to its external-camera branch.
        INTERNAL_FACINGS.put(BaseCameraView.FACING_BACK, CameraCharacteristics.LENS_FACING_BACK);
        INTERNAL_FACINGS.put(BaseCameraView.FACING_FRONT, CameraCharacteristics.LENS_FACING_FRONT);
    }

    private final CameraManager cameraManager;
    /**
     * Owns the thread that receives camera callbacks; it starts in the constructor and only stop()
     * quits it.
     */
    @NonNull
    private final HandlerThread backgroundThread;
    @NonNull
    private final Handler backgroundHandler;

    /**
     * Last value given to setDisplayOrientation; captureStillPicture uses it to compute the JPEG
     * orientation.
     */
    private int displayOrientation;

    /**
     * Set and cleared only by the preview callback; start() opens the camera only while this is
     * true.
     */
    private boolean surfaceCreated;
    /**
     * Remembers that start() was asked for; closeDevice clears it, so a later surface change does
     * not reopen a camera that was closed on purpose.
     */
    private boolean startWhenReady;

    /**
     * Released and cleared in releaseMediaRecorder together with the recorder.
     */
    @Nullable
    protected Surface recorderSurface;

    /**
     * Non-null from onOpened until closeCameraDevice; isCameraOpened reads nothing else.
     */
    private CameraDevice camera;
    /**
     * Current session; replaced through startCaptureSession and cleared by stopSession or by that
     * same session's onClosed.
     */
    private CameraCaptureSession captureSession;
    /**
     * Builder of the repeating request. It is recreated from a template in every
     * startCaptureSession, so focus and flash must be written into it again after each new
     * session.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Created in start() only when image mode is on, and closed in closeDevice;
     * captureStillPicture sends the JPEG here.
     */
    private ImageReader photoImageReader;
    /**
     * Created in start() only when QR scanning is enabled, and closed in closeDevice.
     */
    private ImageReader qrScannerImageReader;
    /**
     * Characteristics of cameraId, always set together with it in chooseCameraIdByFacing.
     */
    private CameraCharacteristics cameraCharacteristics;
    /**
     * Sensor active array read in onOpened; applyZoom computes its crop rectangle within this
     * width and height.
     */
    private Rect activeRect;

    Camera2(@NonNull Callback callback, @NonNull PreviewImpl preview, @NonNull Context context) {
        super(callback, preview);
        ZLog.d("constructor Camera2");
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        backgroundThread = new HandlerThread("CameraThread");
        // The thread must be started before getLooper can return a looper for the handler.
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        this.preview.setCallback(new PreviewImpl.Callback() {
            @Override
            public void onSurfaceChanged() {
                ZLog.d("onSurfaceChanged. startWhenReady:%s", startWhenReady);
                // The flag is set before start() runs, because start() only goes past camera
                // selection when surfaceCreated is true.
                surfaceCreated = true;
                // A camera already open keeps its device, session and readers.
                if (startWhenReady && !isCameraOpened()) {
                    start();
                }
            }

            @Override
            public void onSurfaceDestroyed() {
                ZLog.d("onSurfaceDestroyed");
                // Only the flag changes; any open camera and session are left for closeDevice to
                // release.
                surfaceCreated = false;
            }
        });
    }

    @Override
    FormatVideoEncoder getVideoEncoderFormat() {
        // The live-video encoder takes its frames from an input surface, which prepareLiveVideo
        // adds to the preview.
        return FormatVideoEncoder.SURFACE;
    }

    @Override
    boolean start() {
        ZLog.d("start");
        startWhenReady = true;
        // Before the preview surface exists, this only records the request and reports whether
        // this API can use a camera, so that a LEGACY one falls back to Camera1 at once.
        // onSurfaceChanged calls start() again, because startWhenReady stays true until
        // closeDevice.
        if (!surfaceCreated) {
            return chooseCameraIdByFacing();
        } else {
            if (chooseCameraIdByFacing()) {
                // Sizes are collected and selected before the readers are created, because the
                // readers take their dimensions from actualPictureSize and actualPreviewSize.
                collectCameraInfo();

                if (isImageModeOnly()) {
                    initPhotoImageReader();
                }
                if (isQrScannerEnabled()) {
                    initQrScannerImageReader();
                }
                // Opening is asynchronous: true means the open was requested, and the preview
                // starts later in onOpened on the camera thread.
                startOpeningCamera();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    void stop() {
        // stop ends this instance: besides closing the camera and preview, it quits the looper
        // that every camera callback of this class is delivered on.
        stopCameraPreview();
        stopThread();
    }

    void stopCameraPreview() {
        // Camera resources go first, then the preview. closeDevice clears startWhenReady, so a
        // later surface change does not reopen the camera.
        closeDevice();
        preview.stop();
    }

    void stopThread() {
        // quitSafely lets messages that are already due finish, then drops any later posts to
        // backgroundHandler.
        backgroundThread.quitSafely();
    }

    private void closeDevice() {
        ZLog.d("stop");
        // Teardown goes from consumers to producer: the recorder and readers, then the session
        // that targets their surfaces, and then the device.
        releaseMediaRecorder();
        closePhotoImageReader();
        closeQrScannerImageReader();
        stopSession();
        closeCameraDevice();
        startWhenReady = false;
    }

    @Override
    protected void releaseMediaRecorder() {
        super.releaseMediaRecorder();
        // The surface is released after super.releaseMediaRecorder and then nulled, so a second
        // call does not release it again.
        if (recorderSurface != null) {
            recorderSurface.release();
            recorderSurface = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void collectCameraInfo() {
        StreamConfigurationMap map = cameraCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Without the map no sizes can be collected, so start() fails here with an unchecked
        // exception.
        if (map == null) {
            throw new IllegalStateException("Failed to get configuration map");
        }
        collectAllSizes(map);
        selectAspectRatioAndResolution();
    }

    private void collectAllSizes(StreamConfigurationMap map) {
        previewSizes.clear();
        // Preview sizes come from the preview's output class and are capped at 1920x1080. For
        // example, 1920x1080 and 1440x1080 pass, while 2560x1440 and 1080x1920 do not.
        for (android.util.Size size : map.getOutputSizes(preview.getOutputClass())) {
            int width = size.getWidth();
            int height = size.getHeight();
            if (width <= 1920 && height <= 1080) {
                previewSizes.add(new Size(width, height));
            }
        }

        pictureSizes.clear();
        // Picture and video sizes are taken without any cap.
        for (android.util.Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            pictureSizes.add(new Size(size.getWidth(), size.getHeight()));
        }

        videoSizes.clear();
        for (android.util.Size size : map.getOutputSizes(MediaRecorder.class)) {
            videoSizes.add(new Size(size.getWidth(), size.getHeight()));
        }

        // A preview ratio survives only if JPEG and recorder outputs both offer it. If the preview
        // lists 4:3 and 16:9 but every video size is 16:9, the 4:3 preview sizes are dropped, so
        // preview, picture and video share the same framing.
        for (AspectRatio ratio : previewSizes.ratios()) {
            if (!pictureSizes.ratios().contains(ratio) || !videoSizes.ratios().contains(ratio)) {
                previewSizes.remove(ratio);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void startOpeningCamera() {
        try {
            ZLog.d("openCamera. cameraId:%s", cameraId);
            // The state callback runs on backgroundHandler, so onOpened and the session setup it
            // starts happen on the camera thread.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    ZLog.d("onOpened. CameraDeviceId:%s", camera.getId());
                    // Stored first, since isCameraOpened and startCaptureSession depend on this
                    // field being non-null.
                    Camera2.this.camera = camera;
                    // activeRect must be set before any applyZoom, which crops against it.
                    activeRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    // Zoom starts at 1.0, and the camera's maximum digital zoom is recorded in the
                    // syrovik entry for cameraId.
                    setMinimumZoom(1.0F);
                    syrovik.getCamera(cameraId).getCharacteristics().setMaxZoom(getMaxZoom());
                    // The zoom range is known before the view hears of the opened camera.
                    callback.onCameraOpened();
                    // The preview is started and sized before the session is created, so that its
                    // surface can be one of the session's targets.
                    initPreview();
                    startPreviewSession();
                }

                @Override
                public void onClosed(@NonNull CameraDevice camera) {
                    ZLog.d("onClosed. CameraDeviceId:%s", camera.getId());
                    // Reached after closeCameraDevice closes the device, so the view hears of the
                    // close asynchronously.
                    callback.onCameraClosed();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    ZLog.d("onDisconnected. CameraDeviceId:%s", camera.getId());
                    // A disconnected device is closed and dropped, making isCameraOpened false; no
                    // error is reported to the view.
                    closeCameraDevice();
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    String errorMsg = "onError. CameraId:" + camera.getId() + " Error:" + error;
                    ZLog.e(errorMsg);

                    // Device errors close the camera and are reported through onRecodingError,
                    // whether or not a recording is running.
                    closeCameraDevice();
                    callback.onRecodingError(new Exception(errorMsg));
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            // An access failure at open time becomes an unchecked exception thrown to the caller
            // of start().
            throw new RuntimeException("Failed to open camera: " + cameraId, e);
        }
    }

    @Override
    protected int getOrientation() {
        // Any facing other than back is treated as front.
        if (facing == BaseCameraView.FACING_BACK) {
            return SyrovikCameraUtils.getCameraOrientationCam2Back(getView().getContext());
        } else {
            return SyrovikCameraUtils.getCameraOrientationCam2Front(getView().getContext());
        }
    }

    @MainThread
    private void closeCameraDevice() {
        // Nulling the field right after close makes isCameraOpened false at once, before onClosed
        // arrives.
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    @Override
    void applyZoom(float value) {
        // Call this only after onOpened has set activeRect and a session exists, because
        // requestBuilder, captureSession and activeRect are all dereferenced here.
        super.applyZoom(value);
        try {
            // The crop rectangle comes from the zoom factor and the active array size. The
            // reissued repeating request keeps captureCallback attached, so the picture sequence
            // still sees preview results.
            requestBuilder.set(
                    CaptureRequest.SCALER_CROP_REGION,
                    SyrovikCameraUtils.getZoomRect(value, activeRect.width(), activeRect.height())
            );
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            // zoom is stored only after the request is accepted; an access failure leaves the
            // previous value.
            zoom = value;
        } catch (CameraAccessException e) {
            ZLog.e(e);
        }
    }

    @Override
    public float getMaxZoom() {
        // Returns 0 until a camera has been chosen; after that the key's Float value is unboxed.
        if (cameraCharacteristics != null) {
            return cameraCharacteristics
                    .get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        } else {
            return 0;
        }
    }

    /**
     * One shared callback serves the repeating preview requests and the focus-lock captures. The
     * state passed to setState (locking, precapture, preview) decides when precapture or the still
     * capture is started.
     */
    private final PictureCaptureCallback captureCallback = new PictureCaptureCallback() {

        @Override
        public void onPrecaptureRequired() {
            ZLog.d("onPrecaptureRequired");
            // The state becomes STATE_PRECAPTURE before the capture is submitted, so the results
            // of that capture are read in the new state.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            setState(STATE_PRECAPTURE);
            try {
                captureSession.capture(requestBuilder.build(), this, backgroundHandler);
                // The trigger is put back to IDLE right after submitting, so later requests built
                // from requestBuilder do not start precapture again.
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            } catch (CameraAccessException e) {
                String errorMsg = "Failed to run precapture sequence.";
                ZLog.e(e, errorMsg);
                Camera2.this.callback.onRecodingError(new Exception(errorMsg));
            }
        }

        @Override
        public void onReady() {
            ZLog.d("onReady");
            // Once the state machine reports ready, the still capture is started, and it stops the
            // repeating preview.
            captureStillPicture();
        }

    };

    @Override
    @Nullable
    MediaRecorder getRecorder() {
        return mediaRecorder;
    }

    @Override
    void startRecording(@NonNull String filePath, int maxDuration) {
        // super runs first even when recording cannot start here; in that case the return below
        // skips the session change.
        super.startRecording(filePath, maxDuration);
        if (!isCameraOpened() || !preview.isReady()) {
            return;
        }
        try {
            // A null recorder leaves the preview session running unchanged.
            mediaRecorder = prepareMediaRecorder(filePath, maxDuration);
            if (mediaRecorder != null) {
                // The record session replaces the preview session; onRecodingStarted comes later,
                // from its onConfigured.
                startRecordingSession();
            }
        } catch (IOException e) {
            Exception exception = new Exception("Failed to create media recorder. " + e.toString());
            // Only IOException from preparation is reported here. Errors after start reach
            // callback through the recorder's error listener.
            callback.onRecodingError(exception);
        }
    }

    @Override
    void stopRecording() {
        // The recorder is released before a new preview session replaces the record session, and
        // recordingPath is reported after that.
        releaseMediaRecorder();
        startPreviewSession();
        callback.onRecodingStopped(recordingPath);
        isRecording = false;
    }

    @Override
    void pauseRecording() {
        // The three flags are set as one exclusive state: paused means neither recording nor
        // resumed.
        super.pauseRecording();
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
    public boolean prepareLiveVideo() {
        // super prepares the encoder first, because its input surface is read only after that.
        boolean result = super.prepareLiveVideo();
        preview.addMediaCodecSurface(liveStreamer.getInputSurface());
        return result;
    }

    @Override
    public void stopStream() {
        super.stopStream();
        // Mirrors prepareLiveVideo by taking the encoder surface off the preview.
        preview.removeMediaCodecSurface();
    }

    @Override
    public void resumeStream() {
        super.resumeStream();
        // Resuming a stream sets isRecordingResumed but leaves isRecording false, unlike
        // resumeRecording.
        isRecording = false;
        isRecordingPaused = false;
        isRecordingResumed = true;
    }

    @Override
    public void pauseStream() {
        super.pauseStream();
        isRecording = false;
        isRecordingPaused = true;
        isRecordingResumed = false;
    }

    @Override
    void startLiveRecording(@NonNull String filePath, int maxDuration) {
        super.startLiveRecording(filePath, maxDuration);
        // Unlike startRecording, no capture session is rebuilt here; started is reported directly
        // after super.
        callback.onRecodingStarted();
        isRecording = true;
    }

    @Override
    void stopLiveRecording() {
        super.stopLiveRecording();
        preview.removeMediaCodecSurface();
        // The stop callback depends on whether a stream is active: a stream reports streaming
        // stopped, and otherwise the recorded file path is reported.
        if (isStreaming()) {
            callback.onStreamingStopped();
        } else {
            callback.onRecodingStopped(recordingPath);
        }
        isRecording = false;
    }

    @Override
    void pauseLiveRecording() {
        super.pauseLiveRecording();
        callback.onRecodingPaused();
        isRecording = false;
        isRecordingPaused = true;
        isRecordingResumed = false;
    }

    @Override
    void resumeLiveRecording() {
        super.resumeLiveRecording();
        callback.onRecodingResumed();
        isRecording = true;
        isRecordingPaused = false;
        isRecordingResumed = true;
    }

    @Override
    boolean isCameraOpened() {
        // Logs on every call, including the calls made internally by startCaptureSession and the
        // facing setters.
        ZLog.d("isCameraOpened:%s", camera != null);
        return camera != null;
    }

    @Override
    int getFacing() {
        return facing;
    }

    @Override
    void setFacing(int facing) {
        // When no camera is open, the new facing is only stored, and the next start() uses it.
        super.setFacing(facing);
        if (isCameraOpened()) {
            // The background thread stays, since the camera reopens on it.
            stopCameraPreview();
            start();
        }
    }

    @Override
    public void changeFacing(int facing, boolean shouldRecreatePreviewBuffer) {
        super.setFacing(facing);
        if (isCameraOpened()) {
            // true closes only the camera side and leaves the preview running, while false also
            // stops the preview. Either way start() then reopens with the new facing.
            if(shouldRecreatePreviewBuffer) {
                closeDevice();
            } else {
                stopCameraPreview();
            }
            start();
        }
    }

    @Override
    Set<AspectRatio> getSupportedAspectRatios() {
        // These are the ratios left after the filtering in collectAllSizes, that is, the ratios
        // common to preview, picture and video sizes.
        return previewSizes.ratios();
    }

    @Override
    boolean getAutoFocus() {
        return autoFocus;
    }

    @Override
    void setAutoFocus(boolean autoFocus) {
        // An unchanged value returns early, so no repeating request is reissued.
        if (this.autoFocus == autoFocus) {
            return;
        }
        this.autoFocus = autoFocus;
        // Before a session exists the value is only stored; the preview session's onConfigured
        // applies it later through updateAutoFocus.
        if (requestBuilder != null) {
            updateAutoFocus();
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    this.autoFocus = !this.autoFocus; // Revert
                }
            }
        }
    }

    @Override
    int getFlash() {
        return flash;
    }

    @Override
    void setFlash(int flash) {
        if (this.flash == flash) {
            return;
        }
        // saved keeps the old mode so it can be restored if the request cannot be sent.
        int saved = this.flash;
        this.flash = flash;
        // Without a builder the value is only stored, and the next preview session applies it
        // through updateFlash.
        if (requestBuilder != null) {
            updateFlash();
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    this.flash = saved; // Revert
                }
            }
        }
    }

    @Override
    void takePicture(@NonNull String filePath) {
        super.takePicture(filePath);
        // With auto focus on, the capture waits for the focus lock through captureCallback;
        // otherwise it fires at once.
        if (autoFocus) {
            lockFocus();
        } else {
            captureStillPicture();
        }
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
        ZLog.d("setDisplayOrientation:%s", displayOrientation);
        this.displayOrientation = displayOrientation;
        if (preview instanceof OpenGLPreview) {
            // With the OpenGL preview, the rotation follows the back camera's orientation instead
            // of displayOrientation: 0 maps to 270, and any other value is reduced by 90, so 90
            // gives 0 and 270 gives 180. displayOrientation is still stored for the JPEG.
            int cameraOrientation = SyrovikCameraUtils.getCameraOrientationCam2Back(getView().getContext());
            preview.setDisplayOrientation(cameraOrientation == 0 ? 270 : cameraOrientation - 90);
        } else {
            preview.setDisplayOrientation(this.displayOrientation);
        }
    }

    @Override
    protected void choosePreviewSize(@NonNull AspectRatio aspectRatio) {
        super.choosePreviewSize(aspectRatio);
        // actualPreviewSize becomes the last size the set holds for that ratio, which is also the
        // size the QR reader is created with.
        actualPreviewSize = previewSizes.sizes(aspectRatio).last();
    }

    @Override
    public int getNumberOfCameras() {
        try {
            // Counts every camera ID, including the LEGACY ones that chooseCameraIdByFacing skips;
            // an access error gives 0.
            return cameraManager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            ZLog.e(e);
            return 0;
        }
    }

    /**
     * <p>Chooses a camera ID by the specified camera facing ({@link #facing}).</p>
     * <p>This rewrites {@link #cameraId}, {@link #cameraCharacteristics}, and optionally
     * {@link #facing}.</p>
     */
    private boolean chooseCameraIdByFacing() {
        try {
            // SparseIntArray.get returns 0 for a missing key, and 0 equals LENS_FACING_FRONT, so
            // any facing other than back or front searches for a front lens.
            int internalFacing = INTERNAL_FACINGS.get(facing);
            final String[] ids = cameraManager.getCameraIdList();
            if (ids.length == 0) { // No camera
                throw new RuntimeException("No camera available.");
            }
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                // Skip cameras that do not support Camera2 API or are at hardware level LEGACY
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // LEGACY cameras and cameras with no reported level are skipped, so a match is
                // returned only for a full camera2 device.
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    continue;
                }
                Integer internal = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (internal == null) {
                    throw new NullPointerException("Unexpected state: LENS_FACING null");
                }
                // The Integer is unboxed for the compare. The first non-legacy camera with the
                // wanted lens wins, in ID list order.
                if (internal == internalFacing) {
                    cameraId = id;
                    cameraCharacteristics = characteristics;
                    return true;
                }
            }
            // Not found
            cameraId = ids[0];
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer level = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // false tells start() that camera2 cannot serve this device.
            if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            }
            Integer internal = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (internal == null) {
                throw new NullPointerException("Unexpected state: LENS_FACING null");
            }
            // Reverse lookup: the fallback camera's lens facing is turned back into a view facing,
            // so facing reflects the camera actually used; a front lens, for example, makes facing
            // FACING_FRONT.
            for (int i = 0, count = INTERNAL_FACINGS.size(); i < count; i++) {
                if (INTERNAL_FACINGS.valueAt(i) == internal) {
                    facing = INTERNAL_FACINGS.keyAt(i);
                    return true;
                }
            }
            // The operation can reach here when the only camera device is an external one.
            // We treat it as facing back.
            facing = BaseCameraView.FACING_BACK;
            return true;
        } catch (CameraAccessException e) {
            // A failure to list or read cameras becomes an unchecked exception for the caller of
            // start().
            throw new RuntimeException("Failed to get a list of camera devices", e);
        }
    }

    /**
     * Creates the JPEG image reader that delivers taken pictures.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void initPhotoImageReader() {
        // Any earlier reader is closed first, so repeated starts do not leave an old reader open.
        if (photoImageReader != null) {
            photoImageReader.close();
        }

        // Sized from actualPictureSize, with up to two images outstanding at a time.
        photoImageReader = ImageReader.newInstance(actualPictureSize.getWidth(), actualPictureSize.getHeight(),
                ImageFormat.JPEG, 2);
        // A null handler makes the listener run on the looper of the thread that calls this
        // method.
        photoImageReader.setOnImageAvailableListener(reader -> {
            // acquireLatestImage drops older queued images, and try-with-resources closes the
            // image even on the early return.
            try (Image image = reader.acquireLatestImage()) {
                if (image == null) {
                    return;
                }
                Image.Plane[] planes = image.getPlanes();
                if (planes.length > 0) {
                    ByteBuffer buffer = planes[0].getBuffer();
                    // Plane 0 of a JPEG image holds the whole compressed file. The bytes are
                    // copied out because the buffer is only valid while the image is open.
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);

                    // Closed before onPictureTaken, so the reader slot is free again while the
                    // picture is handled.
                    image.close();

                    onPictureTaken(data);
                }
            }
        }, null);

    }

    private void closePhotoImageReader() {
        if (photoImageReader != null) {
            photoImageReader.close();
            photoImageReader = null;
        }
    }

    /**
     * Creates the YUV image reader that feeds preview frames to the QR scanner.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void initQrScannerImageReader() {
        if (qrScannerImageReader != null) {
            qrScannerImageReader.close();
        }

        // Built at the preview size, so the frames sent to the session also arrive here for
        // scanning.
        qrScannerImageReader = ImageReader.newInstance(actualPreviewSize.getWidth(), actualPreviewSize.getHeight(),
                ImageFormat.YUV_420_888, 2);
        qrScannerImageReader.setOnImageAvailableListener(reader -> {
            try (Image image = reader.acquireLatestImage()) {
                if (image == null) {
                    return;
                }
                Image.Plane[] planes = image.getPlanes();
                if (planes.length > 0) {

                    // Each frame is converted to NV21 and decoded with the preview dimensions.
                    // Because of acquireLatestImage, older frames that queue up during a slow
                    // decode are dropped.
                    scanner.decode(SyrovikCameraUtils.YUV420toNV21(image), actualPreviewSize.getWidth(), actualPreviewSize.getHeight());
                }
            }
        }, null);

    }

    private void closeQrScannerImageReader() {
        if (qrScannerImageReader != null) {
            qrScannerImageReader.close();
            qrScannerImageReader = null;
        }
    }

    /**
     * <p>Sizes the preview for the current orientation and starts it.</p>
     */
    private void initPreview() {
        // The preview dimensions come from actualVideoSize, not from actualPreviewSize.
        final int width = actualVideoSize.getWidth();
        final int height = actualVideoSize.getHeight();
        // orientation is read only for the log line below.
        final int orientation = SyrovikCameraUtils.getCameraOrientationCam2Back(getView().getContext());

        ZLog.d("startPreview. w:%s h:%s r:%s", width, height, orientation);

        Configuration cfg = getView().getResources().getConfiguration();
        // In portrait the view size is swapped while the buffer keeps sensor order: a 1920x1080
        // video size gives setSize(1080, 1920) and setBufferSize(1920, 1080).
        boolean isPortrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            preview.setSize(height, width);
        } else {
            preview.setSize(width, height);

        }
        preview.start();
        preview.setBufferSize(width, height);
    }

    /**
     * <p>Starts a capture session and begins the preview.</p>
     */
    private void startPreviewSession() {
        // No extra surface is passed: the session targets the preview and whichever readers are
        // enabled.
        startCaptureSession(CameraDevice.TEMPLATE_PREVIEW, null,
                new CameraCaptureSession.StateCallback() {

                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        ZLog.d("onConfigured");
                        // The device may have closed while the session was being configured; in
                        // that case the session is ignored.
                        if (camera == null) {
                            return;
                        }

                        captureSession = session;
                        // Focus and flash are applied again because startCaptureSession created a
                        // fresh requestBuilder.
                        updateAutoFocus();
                        updateFlash();
                        try {
                            captureSession.setRepeatingRequest(requestBuilder.build(),
                                    captureCallback, backgroundHandler);
                        } catch (CameraAccessException e) {
                            String errorMsg = "Failed to start camera preview because it couldn't access camera";
                            ZLog.e(e, errorMsg);
                            callback.onRecodingError(new Exception(errorMsg));
                        } catch (IllegalStateException e) {
                            String errorMsg = "Failed to start camera preview.";
                            ZLog.e(e, errorMsg);

                            callback.onRecodingError(new Exception(errorMsg));
                        }
                    }

                    @Override
                    public void onConfigureFailed(
                            @NonNull CameraCaptureSession session) {
                        String errorMsg = "Failed to configure capture session.";
                        ZLog.e(errorMsg);
                        callback.onRecodingError(new Exception(errorMsg));
                    }

                    @Override
                    public void onClosed(@NonNull CameraCaptureSession session) {
                        ZLog.d("onClosed");
                        // Only the current session is cleared. An older session that closes after
                        // a newer one was stored must not null the newer one.
                        if (captureSession != null && captureSession.equals(session)) {
                            captureSession = null;
                        }
                    }

                }
        );
    }

    /**
     * <p>Starts a capture session and begins the recording.</p>
     */
    private void startRecordingSession() {
        // The recorder's surface is added first to the target list, ahead of the preview and the
        // readers.
        startCaptureSession(CameraDevice.TEMPLATE_RECORD, mediaRecorder.getSurface(),
                new CameraCaptureSession.StateCallback() {

                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        captureSession = session;
                        // The recorder is started as soon as the session exists, before the
                        // repeating request begins sending frames to its surface.
                        mediaRecorder.start();
                        try {
                            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                            // No capture callback is passed, so captureCallback's state machine
                            // does not run while recording, and focus and flash are not applied
                            // again to this new builder.
                            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                            // Session callbacks run on the camera thread, so the started callback
                            // is posted to the main looper.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(
                                    () ->
                                            callback.onRecodingStarted()
                            );
                            // isRecording is set only after the repeating request has been
                            // accepted.
                            isRecording = true;

                        } catch (CameraAccessException e) {
                            ZLog.e(e.toString());

                            Exception exception = new Exception(
                                    "Failed to create capture session. " + e.toString()
                            );
                            callback.onRecodingError(exception);
                        }
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        Exception exception = new Exception(
                                "Failed to configure record session."
                        );
                        callback.onRecodingError(exception);

                    }
                }
        );
    }

    /**
     * Stops the capture session.
     */
    private void stopSession() {
        if (captureSession != null) {
            ZLog.d("stopSession");
            // Closing is asynchronous; the session's own onClosed may arrive after the field is
            // already null.
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Starts a capture session for a specific template.
     *
     * @param template An integer code of template type. e.g. {@link CameraDevice#TEMPLATE_PREVIEW}
     * @param callback A callback for the session.
     */
    private void startCaptureSession(int template, @Nullable Surface additionalSurface,
                                     @NonNull CameraCaptureSession.StateCallback callback) {
        // Any previous session is closed first, so switching between preview and record sessions
        // never leaves two sessions open from this class.
        stopSession();
        if (!isCameraOpened()) {
            return;
        }
        try {
            // The builder is replaced for every session, which drops the zoom, focus and flash
            // settings made on the old one.
            requestBuilder = camera.createCaptureRequest(template);
            List<Surface> surfaces = new ArrayList<>();
            if (additionalSurface != null) {
                surfaces.add(additionalSurface);
                requestBuilder.addTarget(additionalSurface);
            }

            // Preview and reader surfaces are added only when the preview is ready; otherwise a
            // record session targets only the recorder surface.
            if (preview.isReady()) {
                preview.setBufferSize(actualVideoSize.getWidth(), actualVideoSize.getHeight());
                Surface surface = preview.getSurface();
                surfaces.add(surface);
                requestBuilder.addTarget(surface);
                // Reader surfaces are targeted only while their mode is on, matching the
                // conditions under which start() created them.
                if (isQrScannerEnabled()) {
                    surface = qrScannerImageReader.getSurface();
                    surfaces.add(surface);
                    requestBuilder.addTarget(surface);
                }
                if (isImageModeOnly()) {
                    surface = photoImageReader.getSurface();
                    surfaces.add(surface);
                    requestBuilder.addTarget(photoImageReader.getSurface());
                }
            }
            // With no surface at all, no session is created and captureSession stays null.
            if (!surfaces.isEmpty()) {
                camera.createCaptureSession(surfaces, callback, backgroundHandler);
            } else {
                ZLog.e("startCaptureSession - no surfaces to target");
            }
        } catch (CameraAccessException e) {
            // An access failure while building the session becomes an unchecked exception on the
            // calling thread.
            throw new RuntimeException("Failed to start camera session:" + e.toString());
        }
    }

    /**
     * Updates the internal state of auto-focus to {@link #autoFocus}.
     */
    private void updateAutoFocus() {
        if (autoFocus) {
            int[] modes = cameraCharacteristics.get(
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // Auto focus is not supported

            if (modes == null || modes.length == 0 ||
                    (modes.length == 1 && modes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF)) {
                // autoFocus is cleared so that takePicture skips lockFocus on a camera without
                // auto focus; a mode list of just [OFF] counts as unsupported.
                autoFocus = false;
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF);

            } else {
                // Continuous picture mode keeps focusing during the preview, and lockFocus adds a
                // one-time lock on top of it.
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }

        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF);
        }
    }

    /**
     * Updates the internal state of {@link #flash} to {@link #requestBuilder}.
     */
    private void updateFlash() {
        // Any other flash value leaves the builder as it is.
        switch (flash) {
            case BaseCameraView.FLASH_OFF:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                break;
            // For the auto-exposure flash modes, FLASH_MODE stays OFF and the exposure routine
            // decides when the flash fires.
            case BaseCameraView.FLASH_ON:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                break;
            // Torch keeps AE in plain ON mode, because FLASH_MODE_TORCH is honoured only when AE
            // is not in a flash mode.
            case BaseCameraView.FLASH_TORCH:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
                break;
            case BaseCameraView.FLASH_AUTO:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                break;
            case BaseCameraView.FLASH_RED_EYE:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    /**
     * Locks the focus as the first step for a still image capture.
     */
    private void lockFocus() {
        // The trigger stays START in requestBuilder until unlockFocus sets CANCEL and then IDLE.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraCharacteristics.CONTROL_AF_TRIGGER_START);
        try {
            // The state is set before the capture is submitted, so its results are read as
            // focus-locking results.
            captureCallback.setState(PictureCaptureCallback.STATE_LOCKING);
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            ZLog.e(e, "Failed to lock focus.");
        }
    }

    /**
     * Captures a still picture.
     */
    private void captureStillPicture() {
        try {
            // A separate builder from the still-capture template targets only the JPEG reader, so
            // the picture goes to photoImageReader and not to the preview.
            CaptureRequest.Builder captureRequestBuilder = camera.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(photoImageReader.getSurface());
            // The AF mode is copied from the preview builder, so the capture keeps the focus mode
            // in use.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            // Still-capture flash mapping. Here red-eye uses plain auto flash rather than the
            // red-eye mode used by updateFlash, and flash on, auto and red-eye leave FLASH_MODE at
            // the template default.
            switch (flash) {
                case BaseCameraView.FLASH_OFF:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF);
                    break;
                case BaseCameraView.FLASH_ON:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    break;
                case BaseCameraView.FLASH_TORCH:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_TORCH);
                    break;
                case BaseCameraView.FLASH_AUTO:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
                case BaseCameraView.FLASH_RED_EYE:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
            }
            // Calculate JPEG orientation.
            @SuppressWarnings("ConstantConditions")
            int sensorOrientation = cameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION);
            // JPEG rotation is the sensor orientation plus the display orientation for front, or
            // minus it for back, with 360 added to keep the sum non-negative before % 360. Back
            // with sensor 90 and display 270 gives (90 - 270 + 360) % 360 = 180; front with sensor
            // 270 and display 90 gives (270 + 90 + 360) % 360 = 0.
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION,
                    (sensorOrientation +
                            displayOrientation * (facing == BaseCameraView.FACING_FRONT ? 1 : -1) + 360) % 360);

            // The repeating preview is stopped so the still capture is not interleaved with
            // preview frames; unlockFocus restarts it.
            captureSession.stopRepeating();
            captureSession.capture(captureRequestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                       @NonNull CaptureRequest request,
                                                       @NonNull TotalCaptureResult result) {
                            // Completion of the still capture restarts the preview; the JPEG
                            // itself arrives separately, through photoImageReader's listener.
                            unlockFocus();
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            ZLog.e(e, "Cannot capture a still picture.");
        }
    }

    /**
     * Unlocks the auto-focus and restart camera preview. This is supposed to be called after
     * capturing a still picture.
     */
    private void unlockFocus() {
        // CANCEL releases the focus lock that lockFocus made.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraCharacteristics.CONTROL_AF_TRIGGER_CANCEL);
        try {
            // The cancel is sent as a single capture before the builder is reset to IDLE and
            // reused for the repeating request.
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            updateAutoFocus();
            updateFlash();
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback,
                    backgroundHandler);
            // The state returns to preview, so repeating results no longer drive the picture
            // sequence.
            captureCallback.setState(PictureCaptureCallback.STATE_PREVIEW);
        } catch (CameraAccessException e) {
            ZLog.e(e, "Failed to restart camera preview.");
        }
    }

    @Override
    ZRecorder prepareMediaRecorder(@NonNull String filePath, int maxDuration) throws IOException {
        int orientationHint;
        // Back takes the back camera's orientation; any other facing takes the front camera's.
        if (facing == BaseCameraView.FACING_BACK) {
            orientationHint = SyrovikCameraUtils.getCameraOrientationCam2Back(getView().getContext());
        } else {
            orientationHint = SyrovikCameraUtils.getCameraOrientationCam2Front(getView().getContext());
        }


        // The recorder gets actualVideoSize, this view's bitrates and sample rate, and the
        // orientation hint chosen above.
        return new ZRecorder.Builder()
                .setVideoSize(actualVideoSize)
                .setVideoBitrate(getVideoBitrate())
                .setAudioBitrate(audioBitrate)
                .setAudioSampleRate(audioSampleRate)
                .setMaxDurationMillis(maxDuration)
                .setOutputPath(filePath)
                .setOrientationHint(orientationHint)
                .setOnInfoListener((mr, what, extra) -> {
                    // The outside listener is called first. Reaching the maximum duration then
                    // runs stopRecording, which also restores the preview session.
                    if (mrOnInfoListener != null) mrOnInfoListener.onInfo(mr, what, extra);
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                })
                .setOnErrorListener((mr, what, extra) -> {
                    // Recorder errors go to any outside listener and are also reported as a
                    // recording error.
                    if (mrOnErrorListener != null) mrOnErrorListener.onError(mr, what, extra);
                    Exception exception = new Exception(
                            "Media recorder error. What:" + what + " Extra:" + extra);
                    callback.onRecodingError(exception);
                })
                .build();
    }
}
