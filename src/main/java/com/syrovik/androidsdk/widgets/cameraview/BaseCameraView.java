/*
 * Hosts a camera preview inside a FrameLayout and forwards nearly every control call to a
 * replaceable backend held in impl. The constructor reads XML attributes and, through setBlurMode,
 * creates that backend before any setter can delegate to it. If the current backend fails to open,
 * start() swaps in a Camera1 backend and retries. Backend events flow into one shared
 * CallbackBridge, which relays them to registered listeners, triggers deferred layout and sizes
 * the zoom slider when a camera opens. Zoom is driven by pinch gestures, by the slider with its
 * buttons, and by timed ramps, all writing to impl; pinches and new ramps cancel a running ramp.
 * Most recording and streaming controls also log analytics events and take or release a full wake
 * lock that keeps the screen on.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.ViewCompat;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.qr.IQrScanner;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public abstract class BaseCameraView extends FrameLayout {

    /**
     * keepScreenOn builds the wake-lock tag from the app package name, a colon, then this text.
     */
    private static final String SCREEN_LOCK_TAG = "CameraView lock";

    /**
     * Facing, quality and flash values are plain ints handed straight to impl; the IntDef
     * annotations constrain callers at lint time, and nothing here checks the values at runtime.
     */
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    @IntDef({FACING_BACK, FACING_FRONT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Facing {
    }

    public static final int QUALITY_HIGH = 0;
    public static final int QUALITY_MEDIUM = 1;
    public static final int QUALITY_LOW = 2;

    @IntDef({QUALITY_HIGH, QUALITY_MEDIUM, QUALITY_LOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Quality {
    }

    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_AUTO = 3;
    public static final int FLASH_RED_EYE = 4;

    @IntDef({FLASH_OFF, FLASH_ON, FLASH_TORCH, FLASH_AUTO, FLASH_RED_EYE})
    public @interface Flash {
    }

    /**
     * Active camera backend that nearly every public method delegates to. It is set during
     * construction by setBlurMode, either directly or through setBlurPreview, and replaced by a
     * Camera1 instance when start() falls back; it stays null in edit mode.
     */
    CameraViewImpl impl;

    /**
     * One bridge is handed to every backend this view creates, so callbacks registered before a
     * fallback in start() keep receiving events after impl is swapped. Null in edit mode.
     */
    private final CallbackBridge callbacks;

    /**
     * Comes from android:adjustViewBounds; when true, onMeasure sizes one unconstrained dimension
     * from the camera's aspect ratio.
     */
    private boolean adjustViewBounds;

    /**
     * Pushes display rotation to impl while the view is attached; enabled in onAttachedToWindow
     * and disabled on detach.
     */
    private final DisplayOrientationDetector displayOrientationDetector;

    /**
     * Zoom slider whose progress is the zoom above the minimum, so progress 0 means minimum zoom;
     * its max is set from impl.getMaxZoom() each time a camera opens.
     */
    private SeekBar sbZoom;

    /**
     * Span of the previous scale event within the current pinch; 0 means no baseline yet, and
     * onScaleEnd resets it to 0.
     */
    private float prevSpan = 0;

    private ScaleGestureDetector gestureDetector;

    /**
     * Drives a timed zoom ramp; its pending messages are removed when a new ramp starts or a pinch
     * begins scaling.
     */
    private Handler rampToZoomHandler;

    /**
     * Non-null only while the screen lock taken by keepScreenOn is held.
     */
    private PowerManager.WakeLock wakeLock;

    public BaseCameraView(Context context) {
        this(context, null);
    }

    public BaseCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor the constructor stops here, leaving callbacks, the orientation
        // detector and impl null; onMeasure, onAttachedToWindow and onDetachedFromWindow check
        // isInEditMode before touching them.
        if (isInEditMode()) {
            callbacks = null;
            displayOrientationDetector = null;
            return;
        }

        // Internal setup
        callbacks = new CallbackBridge();

        // Attributes resolve from the XML first, then the defStyleAttr theme attribute, then the
        // Widget_CameraView style.
        @SuppressLint("NewApi")
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraView,
                defStyleAttr, R.style.Widget_CameraView);
        adjustViewBounds = a.getBoolean(R.styleable.CameraView_android_adjustViewBounds, false);
        // setBlurMode must run first: it creates impl, and the facing, auto-focus and flash
        // setters below all delegate to it.
        setBlurMode(a.getBoolean(R.styleable.CameraView_blur, false));

        setFacing(a.getInt(R.styleable.CameraView_facing, FACING_BACK));

        setAutoFocus(a.getBoolean(R.styleable.CameraView_autoFocus, true));

        setFlash(a.getInt(R.styleable.CameraView_flash, FLASH_AUTO));
        a.recycle();
        // Display orientation detector
        displayOrientationDetector = new DisplayOrientationDetector(context) {
            @Override
            public void onDisplayOrientationChanged(int displayOrientation) {
                impl.setDisplayOrientation(displayOrientation);
            }
        };

        // The zoom bar must exist before any camera opens, because CallbackBridge.onCameraOpened
        // sets its maximum.
        initZoomControl();

        // This internal callback runs on every camera open and rebuilds the pinch detector for the
        // camera that just opened.
        addCallback(new Callback() {
            @Override
            public void onCameraOpened(@NonNull BaseCameraView cameraView) {
                super.onCameraOpened(cameraView);

                initGestureDetector();
            }
        } );
    }

    /**
     * Every touch is consumed so the scale detector sees complete gesture sequences; until a
     * camera with zoom support has opened, gestureDetector is null and touches are swallowed
     * without effect.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * The Camera1 path gets a TextureView-based preview and every other backend gets the OpenGL
     * preview; start() asks for the first when falling back, setBlurMode for the second.
     */
    @SuppressLint("NewApi")
    @NonNull
    protected PreviewImpl createPreviewImpl(Context context, boolean camera1Api) {
        if (camera1Api) {
            return new TextureViewPreview(context, this);
        }
       return new OpenGLPreview(context, this);
    }

    /**
     * Begin preview.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // The detector needs the display this view is attached to, so it can only be enabled
            // once attached.
            displayOrientationDetector.enable(ViewCompat.getDisplay(this));
        }
    }

    /**
     * Stop preview.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            displayOrientationDetector.disable();
        }
        // Releasing here keeps a screen lock taken during a recording from outliving the view once
        // it is detached.
        removeKeepScreenOn();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Handle android:adjustViewBounds
        if (adjustViewBounds) {
            // Without an open camera there is no aspect ratio yet, so the parent's specs are used
            // as they are and the bridge is asked to request a new layout once the camera opens.
            if (!isCameraOpened()) {
                callbacks.reserveRequestLayoutOnOpen();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // Only one dimension is derived: with width fixed and height free, height is width
            // times ratio.toFloat(), capped by an AT_MOST limit; for example, width 720 with
            // toFloat() 1.5 gives 1080, cut to 1000 under AT_MOST 1000. When both or neither are
            // EXACTLY, the specs pass through unchanged.
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.toFloat());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.toFloat());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        // Whatever size this view took, the preview child is measured at the camera ratio,
        // matching one side of the view and overflowing the other.
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        AspectRatio ratio = getAspectRatio();
        // At display rotation 0 or 180 the ratio is inverted, swapping its X and Y, before the
        // child is sized.
        if (displayOrientationDetector.getLastKnownDisplayOrientation() % 180 == 0) {
            ratio = ratio.inverse();
        }
        assert ratio != null;

        // For example, a 1080×1920 view with X=3, Y=4 needs 1080×4/3 = 1440 of height to match the
        // width; 1920 is not below 1440, so the child is measured at height 1920 and width
        // 1920×3/4 = 1440, overflowing horizontally. A 1:1 ratio always matches the width. Integer
        // division truncates each size.
        boolean useBiggerSize = AspectRatio.RATIO_1_1.equals(ratio) || height < width * ratio.getY() / ratio.getX();
        if (useBiggerSize) {
            impl.getView().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(width * ratio.getY() / ratio.getX(),
                            MeasureSpec.EXACTLY));

        } else {
            impl.getView().measure(MeasureSpec.makeMeasureSpec(height * ratio.getX() / ratio.getY(),
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The getters read the current impl, so this snapshot is also what start() uses to carry
        // settings onto a fallback backend.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.facing = getFacing();
        state.ratio = getAspectRatio();
        state.autoFocus = getAutoFocus();
        state.flash = getFlash();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        // Facing, auto-focus and flash are reapplied to whichever impl is current at restore time.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setFacing(ss.facing);
        setAutoFocus(ss.autoFocus);
        setFlash(ss.flash);
    }

    /**
     * Start live streaming
     */
    public void startStream(@NonNull final String appToken, @NonNull final String videoToken, @NonNull final String streamToken) {
        // The call is ignored while a stream is running or when the backend cannot prepare its
        // live-video pipeline, and neither case is reported to the caller.
        if (impl.isStreaming()) return;
        if (!impl.prepareLiveVideo()) return;
        impl.startStream(appToken, videoToken, streamToken);
    }

    /**
     * Stop live streaming
     */
    public void stopStream() {
        // The paused and resumed flags are read as fields of impl; any of the three states counts
        // as an active stream to stop.
        if (impl.isStreaming() || impl.isRecordingPaused || impl.isRecordingResumed) {
            impl.stopStream();
        }
    }

    /**
     * Open a camera device and start showing camera preview. This is typically called from
     * {@link android.app.Activity#onResume()}.
     */
    public boolean start() {
        // If the current backend fails to start, it is replaced by a Camera1 backend with a
        // TextureView preview, which is started once; that second result is returned. This happens
        // even when impl is already a Camera1.
        boolean result = impl.start();
        if (!result) {
            // Fall back to the Camera1 API
            Parcelable state = onSaveInstanceState();
            CameraViewImpl newImpl = new Camera1(callbacks, createPreviewImpl(getContext(), true));
            // Settings that SavedState does not carry (blur, quality, image-only mode, QR scanning
            // and the MediaRecorder listeners) are copied directly from the old backend.
            newImpl.setFacing(getFacing());
            newImpl.setBlurMode(impl.getBlurMode());
            newImpl.setQuality(getQuality());
            newImpl.setImageModeOnly(impl.isImageModeOnly());
            newImpl.setQrScannerEnabled(impl.isQrScannerEnabled());
            newImpl.setMROnErrorListener(impl.getMROnErrorListener());
            newImpl.setMROnInfoListener(impl.getMROnInfoListener());
            impl = newImpl;
            // Restoring after the swap applies the saved facing, auto-focus and flash to the new
            // backend.
            onRestoreInstanceState(state);
            result = impl.start();
        }
        return result;
    }


    /**
     * Stop camera preview and close the device. This is typically called from
     * {@link android.app.Activity#onPause()}.
     */
    public void stop() {
        impl.stop();
        // Stopping the camera ends a recording, so the screen need not stay on.
        removeKeepScreenOn();
    }

    public void releaseRecorder() {
        impl.releaseMediaRecorder();
    }


    /**
     * @return {@code true} if the camera is opened.
     */
    public boolean isCameraOpened() {
        return impl.isCameraOpened();
    }


    /**
     * Add a new callback.
     *
     * @param callback The {@link Callback} to add.
     * @see #removeCallback(Callback)
     * @deprecated Use {@link #setCameraCallback(CameraCallback)} or
     * {@link #setRecorderCallback(RecorderCallback)}
     */
    @Deprecated
    public void addCallback(@NonNull Callback callback) {
        // Callbacks are kept in a list, so the same one added twice receives each event twice.
        callbacks.add(callback);
    }

    public void setQrScannerEnabled(boolean enableQrScanner) {
        impl.setQrScannerEnabled(enableQrScanner);
    }

    public void setImageModeOnly(boolean enable) {
        impl.setImageModeOnly(enable);
    }

    /**
     * Remove a callback.
     *
     * @param callback The {@link Callback} to remove.
     * @see #addCallback(Callback)
     * @deprecated Use {@link #setCameraCallback(CameraCallback)} or
     * {@link #setRecorderCallback(RecorderCallback)}
     */
    @Deprecated
    public void removeCallback(@NonNull Callback callback) {
        callbacks.remove(callback);
    }

    public void setCameraCallback(@Nullable CameraCallback cameraCallback) {
        callbacks.setCameraCallback(cameraCallback);
    }

    public void setRecorderCallback(@Nullable RecorderCallback recorderCallback) {
        callbacks.setRecorderCallback(recorderCallback);
    }

    public void setQrScannerCallback(@Nullable IQrScanner.Callback callback) {
        callbacks.setQrScannerCallback(callback);
    }

    /**
     * @return {@code true} if the aspect ratio is maintained.
     */
    public boolean getAdjustViewBounds() {
        return adjustViewBounds;
    }

    /**
     * Sets whether the view bounds are adjusted to maintain the aspect ratio.
     *
     * @param adjustViewBounds {@code true} to adjust view bounds.
     */
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Layout is requested only on an actual change, since onMeasure is where the flag takes
        // effect.
        if (this.adjustViewBounds != adjustViewBounds) {
            this.adjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    /**
     * Gets the direction that the current camera faces.
     *
     * @return The camera facing.
     */
    public int getFacing() {
        return impl.getFacing();
    }

    public boolean isQrScannerEnabled() {
        return impl.isQrScannerEnabled();
    }

    /**
     * Chooses camera by the direction it faces.
     *
     * @param facing The camera facing. Must be either {@link #FACING_BACK} or
     *               {@link #FACING_FRONT}.
     */
    public void setFacing(@Facing int facing) {
        impl.setFacing(facing);
    }

    public void changeFacing(@Facing int facing, boolean isBlurModeOn) {
        impl.changeFacing(facing, isBlurModeOn);
    }

    /**
     * Called only from the constructor. While impl is still null it always creates a backend: the
     * subclass's blur preview when blur is requested and isBlurEnable() allows it, otherwise a
     * Camera2 with the OpenGL preview. Once impl exists, a false argument changes nothing.
     */
    private void setBlurMode(boolean enable) {
        if (impl == null || enable) {
            // When impl is null the image-only and QR checks are skipped; they only apply once a
            // backend exists.
            if (enable && isBlurEnable() && (impl == null || (!impl.isImageModeOnly() && !impl.isQrScannerEnabled()))) {
                // The next statement dereferences impl, so setBlurPreview has to leave impl
                // assigned.
                setBlurPreview(callbacks);
            } else {
                impl = new Camera2(callbacks, createPreviewImpl(getContext(), false), getContext());
            }
            impl.setBlurMode(enable);
        }
    }

    /**
     * Lets the subclass say whether a blur preview is available; setBlurMode checks it before
     * calling setBlurPreview.
     */
    protected abstract boolean isBlurEnable();

    /**
     * Subclass hook that must install a blur-capable backend into impl, built on the given bridge.
     */
    protected abstract void setBlurPreview(CallbackBridge callbacks);

    @Quality
    public int getQuality() {
        return impl.getQuality();
    }

    public void setQuality(@Quality int quality) {
        impl.setQuality(quality);
    }

    /**
     * Gets all the aspect ratios supported by the current camera.
     */
    public Set<AspectRatio> getSupportedAspectRatios() {
        return impl.getSupportedAspectRatios();
    }

    /**
     * Gets the current aspect ratio used by the preview.
     *
     * @return The current {@link AspectRatio}. Can be {@code null} if no camera is opened yet.
     */
    @Nullable
    public AspectRatio getAspectRatio() {
        return impl.getAspectRatio();
    }

    /**
     * Gets whether the auto-focus will be adjusted continuously.
     *
     * @return {@code true} if the auto-focus will be adjusted continuously.
     */
    public boolean getAutoFocus() {
        return impl.getAutoFocus();
    }

    /**
     * Enables or disables the continuous auto-focus.
     *
     * @param autoFocus {@code true} to enable continuous auto-focus.{@code false} to
     *                  disable it.
     */
    public void setAutoFocus(boolean autoFocus) {

        impl.setAutoFocus(autoFocus);
    }

    /**
     * @return The current flash mode.
     */
    @Flash
    public int getFlash() {
        return impl.getFlash();
    }

    /**
     * Sets the flash mode.
     *
     * @param flash The desired flash mode.
     */
    public void setFlash(@Flash int flash) {
        impl.setFlash(flash);
    }

    /**
     * @return True when video is being recorded.
     */
    public boolean isRecording() {
        return impl.isRecording();
    }

    /**
     * @return True when video is being recorded but is paused.
     */
    public boolean isRecordingPaused() {
        return impl.isRecordingPaused();
    }

    /**
     * @return True when video recording has been resumed.
     */
    public boolean isRecordingResumed() {
        return impl.isRecordingResumed();
    }

    /**
     * @return True when stream is being executed.
     */
    public boolean isStreaming() {
        return impl.isStreaming();
    }

    /**
     * Take a picture. The result will be returned to the registered callbacks.
     */
    public void takePicture() {
        impl.takePicture();
    }

    /**
     * Start recording video (and audio) from camera.
     */
    public void startRecording(@NonNull final String path, final int maxDuration) {
        // The analytics event and the screen lock follow the backend call directly, without
        // waiting for the started callback. Across these methods each start or resume takes the
        // lock and each pause or stop releases it.
        impl.startRecording(path, maxDuration);
        Syrovik.getInstance(getContext()).analyticsManager().addRecordStartEvent();
        keepScreenOn();
    }

    /**
     * Stop recording video.
     */
    public void stopRecording() {
        impl.stopRecording();
        Syrovik.getInstance(getContext()).analyticsManager().addRecordEndEvent();
        removeKeepScreenOn();
    }

    public void pauseRecording() {
        impl.pauseRecording();
        Syrovik.getInstance(getContext()).analyticsManager().addRecordPauseEvent();
        removeKeepScreenOn();
    }

    public void resumeRecording() {
        impl.resumeRecording();
        Syrovik.getInstance(getContext()).analyticsManager().addRecordResumeEvent();
        keepScreenOn();
    }

    public void startLiveRecording(@NonNull final String path, final int maxDuration) {
        // If the live pipeline cannot be prepared, the call returns before logging an analytics
        // event or keeping the screen on.
        if (!impl.prepareLiveVideo()) return;
        impl.startLiveRecording(path, maxDuration);
        Syrovik.getInstance(getContext()).analyticsManager().addRecordStartEvent();
        keepScreenOn();
    }

    public void stopLiveRecording() {
        impl.stopLiveRecording();
        Syrovik.getInstance(getContext()).analyticsManager().addRecordEndEvent();
        removeKeepScreenOn();
    }

    public void pauseLiveRecording() {
        impl.pauseLiveRecording();
        Syrovik.getInstance(getContext()).analyticsManager().addRecordPauseEvent();
        removeKeepScreenOn();
    }

    /**
     * Pausing and resuming a stream release and retake the screen lock just as the recording
     * methods do.
     */
    public void pauseStream() {
        impl.pauseStream();
        Syrovik.getInstance(getContext()).analyticsManager().addRecordPauseEvent();
        removeKeepScreenOn();
    }

    public void resumeStream() {
        impl.resumeStream();
        Syrovik.getInstance(getContext()).analyticsManager().addRecordResumeEvent();
        keepScreenOn();
    }

    public void resumeLiveRecording() {
        impl.resumeLiveRecording();
        Syrovik.getInstance(getContext()).analyticsManager().addRecordResumeEvent();
        keepScreenOn();
    }

    public int getNumberOfCameras() {
        return impl.getNumberOfCameras();
    }

    @Nullable
    public MediaRecorder getRecorder() {
        return impl.getRecorder();
    }

    /**
     * Zooms camera on the target factor specified in arguments
     * in case if time interval specified, smoothly change zoom till target zoom approved
     *
     * @param targetZoom      zoom value from minimumZoom to maxZoom
     * @param timeIntervalSec zoom animation time in seconds, 0 applies the zoom immediately
     */
    public void rampToZoomFactor(float targetZoom, final int timeIntervalSec) {
        // Any ramp already in progress is cancelled first, even when the new request is then
        // rejected for a negative interval.
        if (rampToZoomHandler != null) rampToZoomHandler.removeCallbacksAndMessages(null);

        if (timeIntervalSec < 0) {
            ZLog.e("Zoom time interval can't be lower then zero");
            return;
        }

        // The target is clamped into the backend's range, so an out-of-range request ends at the
        // nearest limit instead of failing.
        if (targetZoom > impl.getMaxZoom()) {
            targetZoom = impl.getMaxZoom();
        } else if (targetZoom < impl.getMinimumZoom()) {
            targetZoom = impl.getMinimumZoom();
        }

        if (timeIntervalSec == 0) {
            impl.setZoom(targetZoom);
        } else {
            // Steps are about 10 ms apart. For a 1 s ramp, stepsCount is 1000/10 + 1 = 101 and
            // each step is a 101st of the distance; the queue gets the start value plus 100
            // intermediate values, then the exact target, 102 zoom updates in all.
            int updateInterval = 10;
            int stepsCount = (timeIntervalSec * 1000) / updateInterval + 1;
            float zoomStep = (targetZoom - impl.getZoom()) / stepsCount;

            final Queue<Float> zoomStepsQueue = new LinkedList<>();

            for (int i = 0; i < stepsCount; i++) {
                // Each entry is computed from the zoom as it stands when the ramp starts, since no
                // queued value is applied until the handler runs.
                zoomStepsQueue.add(impl.getZoom() + zoomStep * i);
            }

            zoomStepsQueue.add(targetZoom);

            // A Handler built without a Looper binds to the calling thread's looper, so ramps have
            // to start on a looper thread such as the main thread. Each message applies one queued
            // zoom and posts the next; once the queue is empty nothing more is posted and the ramp
            // ends.
            rampToZoomHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (zoomStepsQueue.isEmpty()) return;
                    impl.setZoom(zoomStepsQueue.poll());
                    rampToZoomHandler.sendEmptyMessageDelayed(0, updateInterval);
                }
            };

            rampToZoomHandler.sendEmptyMessageDelayed(0, updateInterval);
        }
    }

    /**
     * init zoom control seekbar (visible only while zoomed above the minimum)
     */
    private void initZoomControl() {
        // Inflating with this view as root but not attaching gives the control
        // FrameLayout.LayoutParams, which the cast below depends on; the control is then pinned to
        // the end edge and centered vertically.
        View vZoom = LayoutInflater.from(getContext()).inflate(R.layout.camera_view_zoom, this, false);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vZoom.getLayoutParams();
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        vZoom.setLayoutParams(lp);

        vZoom.findViewById(R.id.tv_zoom_more).setOnClickListener(v -> {
            // Each tap moves the bar by a tenth of max zoom, truncated; for example, max 40 gives
            // 4. setProgress clamps to the bar's range and reports fromUser as false, so the zoom
            // is applied explicitly, as the offset above the minimum zoom.
            int zoomStep = (int) (impl.getMaxZoom() / 10f);
            sbZoom.setProgress(sbZoom.getProgress() + zoomStep);

            impl.setZoom(sbZoom.getProgress() + impl.getMinimumZoom());
        });

        // Mirrors the zoom-in button; setProgress stops at 0, so repeated taps end at the minimum
        // zoom.
        vZoom.findViewById(R.id.tv_zoom_less).setOnClickListener(v -> {
            int zoomStep = (int) (impl.getMaxZoom() / 10f);
            sbZoom.setProgress(sbZoom.getProgress() - zoomStep);

            impl.setZoom(sbZoom.getProgress() + impl.getMinimumZoom());
        });

        // The button listeners read sbZoom only when tapped, so it only has to be assigned before
        // the first tap.
        sbZoom = vZoom.findViewById(R.id.sb_zoom);

        // Both 500 ms fades animate the alpha of the whole inflated control, buttons included, not
        // just the bar.
        final ValueAnimator alphaAnimShow = ValueAnimator.ofFloat(0f, 1f);
        alphaAnimShow.setDuration(500);
        alphaAnimShow.addUpdateListener(animation -> vZoom.setAlpha((float) animation.getAnimatedValue()));

        final ValueAnimator alphaAnimHide = ValueAnimator.ofFloat(1f, 0f);
        alphaAnimHide.setDuration(500);
        alphaAnimHide.addUpdateListener(animation -> vZoom.setAlpha((float) animation.getAnimatedValue()));

        sbZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts from the minimum zoom, so the backend value is the progress plus
                // that minimum.
                float realProgress = progress + impl.getMinimumZoom();

                // Only drags apply zoom here; the buttons and pinching set the zoom themselves and
                // change progress with fromUser false.
                if (fromUser) {
                    impl.setZoom(realProgress);
                }

                // The control fades in once zoom rises above the minimum and fades out when it
                // returns to it; the alpha checks skip a fade when the control is already fully
                // shown or fully hidden.
                if (realProgress > impl.getMinimumZoom()) {
                    if (vZoom.getAlpha() != 1) {
                        alphaAnimShow.start();
                    }
                } else if (vZoom.getAlpha() != 0) {
                    alphaAnimHide.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The control starts fully transparent and appears only once zoom moves above the minimum.
        vZoom.setAlpha(0);
        addView(vZoom);
    }

    public void setMrOnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
        impl.setMROnErrorListener(onErrorListener);
    }

    public void setMrOnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
        impl.setMROnInfoListener(onInfoListener);
    }

    private void initGestureDetector() {
        // The detector is created only when the current camera id's characteristics report zoom
        // support; otherwise gestureDetector keeps whatever value it had.
        if (Syrovik.getInstance(getContext()).getCamera(impl.cameraId).getCharacteristics().isZoomEnabled()) {
            gestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // A pinch takes over from a running ramp: its pending messages are dropped and
                    // the handler reference cleared.
                    if (rampToZoomHandler != null) {
                        rampToZoomHandler.removeCallbacksAndMessages(null);
                        rampToZoomHandler = null;
                    }

                    // The first scale event of a pinch only records a baseline span. Each later
                    // event passes the span change in pixels since the previous event, so
                    // spreading the fingers gives a positive change and pinching a negative one.
                    if (prevSpan == 0)
                        prevSpan = detector.getCurrentSpan();
                    else {
                        float spanChange = detector.getCurrentSpan() - prevSpan;

                        prevSpan = detector.getCurrentSpan();
                        impl.applySpanToZoom(spanChange);
                        // The slider follows the new zoom, truncated to an int; this setProgress
                        // reports fromUser false, so it does not set the zoom a second time.
                        sbZoom.setProgress((int) (impl.getZoom() - impl.getMinimumZoom()));
                    }

                    return false;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    // Clearing the baseline makes the next pinch start from its own first span
                    // rather than this pinch's last.
                    prevSpan = 0;
                }
            });
        }
    }

    public void setResolution(Size resolution) {
        impl.setResolution(resolution);
    }

    public void setVideoBitrate(int videoBitrate) {
        impl.setVideoBitrate(videoBitrate);
    }

    public void setAudioBitrate(int audioBitrate) {
        impl.setAudioBitrate(audioBitrate);
    }

    public void setAudioSampleRate(int audioSampleRate) {
        impl.setAudioSampleRate(audioSampleRate);
    }

    @SuppressLint("WakelockTimeout")
    private void keepScreenOn() {
        // The lock has no timeout, so it stays held until removeKeepScreenOn releases it; without
        // a PowerManager no lock is taken.
        String lockTag = getContext().getPackageName() + ":" + SCREEN_LOCK_TAG;
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return;

        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, lockTag);
        wakeLock.acquire();
    }

    private void removeKeepScreenOn() {
        // Nulling the field after release makes repeated calls a no-op, as they are when stop,
        // detach and every pause or stop method reach this.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Callback for monitoring events about {@link BaseCameraView}.
     * @deprecated Use {@link CameraCallback} or {@link IQrScanner.Callback}
     * or {@link RecorderCallback} according to your needs
     */
    @Deprecated
    public abstract static class Callback {

        /**
         * Called when camera is opened.
         *
         * @param baseCameraView The associated {@link BaseCameraView}.
         */
        public void onCameraOpened(@NonNull BaseCameraView baseCameraView) {
        }

        /**
         * Called when camera is closed.
         *
         * @param baseCameraView The associated {@link BaseCameraView}.
         */
        public void onCameraClosed(@NonNull BaseCameraView baseCameraView) {
        }

        /**
         * Called when a picture is taken.
         *
         * @param baseCameraView The associated {@link BaseCameraView}.
         * @param data           JPEG data.
         */
        public void onPictureTaken(@NonNull BaseCameraView baseCameraView, byte[] data) {
        }

        /**
         * Called when a recording is started.
         */
        public void onRecodingStarted() {

        }

        /**
         * Called when a recording is paused.
         */
        public void onRecodingPaused() {

        }

        /**
         * Called when a recording is resumed.
         */
        public void onRecodingResumed() {

        }

        /**
         * Called when a recording is stopped.
         */
        public void onRecodingStopped() {

        }

        /**
         * Called when a recoding failed
         */
        public void onRecodingError(@NonNull Throwable t) {

        }
    }

    /**
     * Allows to track camera state events
     */
    public abstract static class CameraCallback {

        /**
         * Called when camera is opened.
         */
        public void cameraOpened() {
        }

        /**
         * Called when camera is closed.
         */
        public void cameraClosed() {
        }
    }


    /**
     * A {@link Parcelable} to save and restore the state of a {@link BaseCameraView}.
     */
    protected static class SavedState extends BaseSavedState {

        AspectRatio ratio;

        boolean autoFocus;

        @Flash
        int flash;
        int facing;

        /**
         * Fields are read in the order writeToParcel writes them (facing, ratio, auto-focus as one
         * byte, flash); changing either side alone would misread restored state.
         */
        @SuppressWarnings("WrongConstant")
        public SavedState(Parcel source, ClassLoader loader) {
            super(source);
            facing = source.readInt();
            // The class loader that CREATOR passes in is used to unparcel the ratio.
            ratio = source.readParcelable(loader);
            autoFocus = source.readByte() != 0;
            flash = source.readInt();
        }

        /**
         * Used when saving; onSaveInstanceState fills in the fields afterwards.
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(facing);
            out.writeParcelable(ratio, 0);
            out.writeByte((byte) (autoFocus ? 1 : 0));
            out.writeInt(flash);
        }

        /**
         * The compat creator hands a class loader to createFromParcel, which the two-argument
         * constructor needs for the ratio.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        });

    }

    /**
     * Receives every backend event and relays it to the legacy Callback list and to at most one
     * CameraCallback, RecorderCallback and QR callback. Not every event reaches every kind:
     * byte-array pictures go only to legacy callbacks, while picture paths, recording-stop paths,
     * streaming events and decoded QR data go only to the typed callbacks.
     */
    protected class CallbackBridge implements CameraViewImpl.Callback {

        /**
         * Listeners are called in the order they were added.
         */
        private final ArrayList<Callback> callbacks = new ArrayList<>();

        private CameraCallback cameraCallback;

        private RecorderCallback recorderCallback;

        private IQrScanner.Callback qrScannerCallback;

        /**
         * One-shot flag, set by onMeasure when adjustViewBounds needs an aspect ratio that only an
         * open camera provides.
         */
        private boolean requestLayoutOnOpen;

        CallbackBridge() {
        }

        public void add(Callback callback) {
            callbacks.add(callback);
        }

        /**
         * Removes only the first matching entry, so a callback added twice stays registered once.
         */
        public void remove(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Each typed setter replaces the previous listener; passing null stops those events.
         */
        public void setCameraCallback(CameraCallback cameraCallback) {
            this.cameraCallback = cameraCallback;
        }

        public void setRecorderCallback(RecorderCallback recorderCallback) {
            this.recorderCallback = recorderCallback;
        }

        public void setQrScannerCallback(IQrScanner.Callback qrScannerCallback) {
            this.qrScannerCallback = qrScannerCallback;
        }

        @Override
        public void onCameraOpened() {
            // The flag is cleared before requestLayout, so one open produces one deferred layout.
            if (requestLayoutOnOpen) {
                requestLayoutOnOpen = false;
                requestLayout();
            }

            for (Callback callback : callbacks) {
                callback.onCameraOpened(BaseCameraView.this);
            }

            if (cameraCallback != null) {
                cameraCallback.cameraOpened();
            }

            // Runs after all listeners; the slider's max is the backend's max zoom truncated to an
            // int.
            sbZoom.setMax((int) impl.getMaxZoom());
        }

        @Override
        public void onCameraClosed() {
            for (Callback callback : callbacks) {
                callback.onCameraClosed(BaseCameraView.this);
            }

            if (cameraCallback != null) {
                cameraCallback.cameraClosed();
            }
        }

        @Override
        public void onPictureTaken(@NonNull String path) {
            if (recorderCallback != null) {
                recorderCallback.onPictureTaken(path);
            }
        }

        @Override
        public void onPictureTaken(byte[] data) {
            for (Callback callback : callbacks) {
                callback.onPictureTaken(BaseCameraView.this, data);
            }
        }

        @Override
        public void onRecodingStarted() {
            for (Callback callback : callbacks) {
                callback.onRecodingStarted();
            }

            if (recorderCallback != null) {
                recorderCallback.recordingStarted();
            }
        }

        @Override
        public void onRecodingPaused() {
            for (Callback callback : callbacks) {
                callback.onRecodingPaused();
            }

            if (recorderCallback != null) {
                recorderCallback.recordingPaused();
            }
        }

        @Override
        public void onRecodingResumed() {
            for (Callback callback : callbacks) {
                callback.onRecodingResumed();
            }

            // A resumed recording reaches the typed callback as recordingReStarted.
            if (recorderCallback != null) {
                recorderCallback.recordingReStarted();
            }
        }

        /**
         * The stop event carries the output path and goes only to the RecorderCallback; legacy
         * callbacks get no stop event from here.
         */
        @Override
        public void onRecodingStopped(@NonNull String path) {
            if (recorderCallback != null) {
                recorderCallback.recordingStopped(path);
            }
        }

        @Override
        public void onRecodingError(Throwable t) {
            for (Callback callback : callbacks) {
                callback.onRecodingError(t);
            }

            if (recorderCallback != null) {
                recorderCallback.error(t);
            }
        }

        /**
         * Streaming events have no legacy counterpart and are dropped when no RecorderCallback is
         * set.
         */
        @Override
        public void onStreamingStarted() {
            if(recorderCallback!=null)
                recorderCallback.streamingStarted();
        }

        @Override
        public void onStreamingStopped() {
            if(recorderCallback!=null)
                recorderCallback.streamingStopped();
        }
        @Override
        public void onStreamingPaused() {
            if(recorderCallback!=null)
                recorderCallback.streamingPaused();
        }
        @Override
        public void onStreamingResumed() {
            if(recorderCallback!=null)
                recorderCallback.streamingResumed();
        }

        @Override
        public void onDecoded(@NonNull String data) {
            if (qrScannerCallback != null) {
                qrScannerCallback.onDecoded(data);
            }
        }

        /**
         * Called from onMeasure; onCameraOpened consumes and clears the flag.
         */
        public void reserveRequestLayoutOnOpen() {
            requestLayoutOnOpen = true;
        }
    }

}
