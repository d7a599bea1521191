/*
 * Runs the camera screen by wiring the layout's buttons to a BaseCameraView and turning its
 * recorder callbacks into this fragment's started, stopped, reset and picture handlers. Button
 * icons and visibility follow the recording, paused, resumed and streaming state, which is read
 * from cvCamera on every check rather than kept here. In image-only mode the start button takes a
 * picture and send uploads it as an image. Otherwise a click records to a new file, or, when live
 * streaming is configured, fetches video and stream tokens, streams with them, and binds them when
 * the stream stops. Sending can go through a stop confirmation dialog and a cover-shot picker
 * before upload.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.StopRecordingConfirmationDialogConfig;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.fileselector.items.BaseItem;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.CountDownHandler;
import com.syrovik.androidsdk.ui.theming.CameraRecorderStyle;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.FlashLightButton;
import com.syrovik.androidsdk.widgets.cameraview.BaseCameraView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * CameraRecorderFragment describes base logic of recorder.
 */

public class CameraRecorderFragment extends BaseCameraRecorderFragment
        implements View.OnClickListener {
    /**
     * stopCameraPreview and startCameraPreview swap this group's background, so an overlay shows
     * while the camera view is hidden.
     */
    private View vgRecorder;
    private View vgRecorderControls;
    /**
     * Set true in onPause and false in onResume. While it is true, recordingStopped skips every
     * automatic upload.
     */
    private boolean isPaused;
    private ImageView ivPreview;
    private ImageView ivFullPreview;
    protected ImageView vCaptureReset;
    private View preparingStreamProgress;
    // Stops a live stream at the maximum duration; cancelled when the stream stops earlier.
    private CountDownHandler stopStreamCountDown;

    /**
     * Set only by getLayoutId from the arguments. initViews, the permission hooks and the click
     * handler all branch on it.
     */
    protected boolean imageOnlyMode = false;

    /**
     * Same argument key as CameraPermissionsFragment, so both fragments can be built from one
     * flag.
     */
    @NonNull
    public static CameraRecorderFragment getInstance(@NonNull final Boolean imageMode) {
        final CameraRecorderFragment fragment = new CameraRecorderFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("ARG_IMAGE_MODE_ONLY", imageMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initViews() {
        super.initViews();

        preparingStreamProgress = root.findViewById(R.id.ll_preparing_stream_progress);
        ivPreview = root.findViewById(R.id.iv_preview);
        ivFullPreview = root.findViewById(R.id.iv_full_preview);
        tvTimeStatus = root.findViewById(R.id.tv_time_status);
        vStartStop = root.findViewById(R.id.v_start_stop);
        // With auto start the user never presses start, so the button is hidden.
        if (shouldAutoStart) {
            vStartStop.setVisibility(View.INVISIBLE);
        }

        // The listener is attached before cvCamera is assigned below. This works only because
        // clicks cannot be delivered until initViews returns.
        setBtnStartListener();

        if (imageOnlyMode) {
            // The lambda reads the cvCamera field when the flash state changes, so it uses the
            // view chosen further down and not the value at this point.
            root.<FlashLightButton>findViewById(R.id.btn_flash_mode).setOnStateChangeListener((button, state) -> cvCamera.setFlash(state));
        }

        vPlay = root.findViewById(R.id.v_play);
        if (vPlay != null) {
            vPlay.setOnClickListener(this);
        }

        vSendAndClose = root.findViewById(R.id.v_send_and_close);
        if (vSendAndClose != null) {
            vSendAndClose.setOnClickListener(this);
        }
        vCaptureReset = root.findViewById(R.id.v_image_reset);
        if (vCaptureReset != null) {
            vCaptureReset.setOnClickListener(this);
        }

        vSwitchCamera = root.findViewById(R.id.v_switch_camera);
        if (vSwitchCamera != null) {
            // Switching is offered only when neither disableCameraSwitching nor shouldAutoStart is
            // set; otherwise the toggle is hidden and gets no listener.
            if (!disableCameraSwitching && !shouldAutoStart) {
                vSwitchCamera.setOnCheckedChangeListener((view, isChecked) -> switchCamera());
            } else {
                vSwitchCamera.setVisibility(View.INVISIBLE);
            }
        }

        vgRecorder = root.findViewById(R.id.vg_recorder);
        vgRecorderControls = root.findViewById(R.id.vg_recorder_controls);
        // The blur camera view is used only for video with blur mode. Image mode always uses the
        // plain cv_camera view.
        if (config.getBlurMode() && !imageOnlyMode) {
            cvCamera = root.findViewById(R.id.cv_blur_camera);
        } else {
            cvCamera = root.findViewById(R.id.cv_camera);
        }

        // Facing, image mode, resolution, bitrates, sample rate and quality are all applied before
        // any start call on the view.
        cvCamera.setVisibility(View.VISIBLE);
        cvCamera.setFacing(selectedCameraFacing);
        if (imageOnlyMode) {
            cvCamera.setImageModeOnly(true);
        }

        cvCamera.setResolution(config.getResolution());
        cvCamera.setVideoBitrate(config.getVideoBitrate());
        cvCamera.setAudioBitrate(config.getAudioBitrate());
        cvCamera.setAudioSampleRate(config.getAudioSampleRate());
        cvCamera.setQuality(quality);
        // Recording can be prepared only after the view reports the camera open, which leads to
        // readyToRecord.
        cvCamera.setCameraCallback(new BaseCameraView.CameraCallback() {
            @Override
            public void cameraOpened() {
                super.cameraOpened();
                CameraRecorderFragment.this.readyToRecord();
            }
        });
        // Maps view events onto this fragment. A stream starting is handled like a recording
        // starting, a stream stopping resets the screen, and the stopped path is ignored because
        // recordedFile was set when recording began.
        cvCamera.setRecorderCallback(new RecorderCallback() {

            @Override
            public void recordingStarted() {
                super.recordingStarted();
                CameraRecorderFragment.this.recordingStarted();
            }

            @Override
            public void error(@NonNull Throwable throwable) {
                super.error(throwable);
                CameraRecorderFragment.this.recordingError(throwable);
            }

            @Override
            public void recordingStopped(@NonNull String path) {
                super.recordingStopped(path);
                CameraRecorderFragment.this.recordingStopped();
            }

            @Override
            public void streamingStarted() {
                super.streamingStarted();
                CameraRecorderFragment.this.started();
            }

            @Override
            public void streamingStopped() {
                super.streamingStopped();
                CameraRecorderFragment.this.reset();
            }

            @Override
            public void onPictureTaken(@NonNull String path) {
                // Unlike the other overrides, this one does not call super before delegating.
                CameraRecorderFragment.this.onPictureTaken(path);
            }
        });

        if (config.getShouldShowFaceOutline()) {
            ImageView ivFaceOutline = root.findViewById(R.id.iv_face_outline);
            ivFaceOutline.setImageResource(config.getFaceOutlineDrawable());
            ivFaceOutline.setVisibility(View.VISIBLE);
            ivFaceOutline.bringToFront();
        }

        // Must run after vgRecorderControls is looked up above, because applyTheme may hide it.
        applyTheme();

        // Called once per initViews, after all views and callbacks are in place.
        analyticsManager.addEmbeddingRecorderLoadedEvent();
    }

    @Override
    protected int getLayoutId() {
        Bundle args = getArguments();
        if (args != null && args.getBoolean("ARG_IMAGE_MODE_ONLY")) {
            // The flag is stored here as a side effect so that the later hooks can read it.
            imageOnlyMode = args.getBoolean("ARG_IMAGE_MODE_ONLY");
            return R.layout.fragment_camera_image_capture;
        }
        return R.layout.fragment_camera_recorder;
    }

    @Override
    @Nullable
    protected MediaRecorder getRecorder() {
        // Delegates to the camera view, so this needs initViews to have assigned cvCamera.
        return cvCamera.getRecorder();
    }

    @Override
    protected void started() {
        super.started();

        // Passing true shows the stop icon in plain mode. Paused mode and image mode pick their
        // own icons inside switchRecordStartIcon.
        switchRecordStartIcon(true);
        if (vPlay != null) {
            vPlay.setVisibility(View.INVISIBLE);
        }
        if (vSwitchCamera != null) {
            vSwitchCamera.setVisibility(View.INVISIBLE);
        }
        if (vSendAndClose != null) {
            vSendAndClose.setVisibility(View.VISIBLE);
        }

        // In paused mode the start button stays visible to act as pause. Without paused mode,
        // sendImmediately hides it, so only the send button is left to end the take.
        if (config.isPausedMode()) {
            vStartStop.setVisibility(View.VISIBLE);
        } else if (sendImmediately) {
            vStartStop.setVisibility(View.INVISIBLE);
        }

        if (vCaptureReset != null) {
            vCaptureReset.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(final View v) {
        // Example decision: in paused mode a click while recording pauses. A click when idle
        // starts recording after startDelay. A click while recording without paused mode stops,
        // after confirmation if one is configured.
        int id = v.getId();
        if (id == R.id.v_start_stop) {
            if (imageOnlyMode) {
                cvCamera.takePicture();
            } else {
                // In paused mode a running recording or stream is never stopped from this button,
                // only paused. Ending it goes through the send button.
                if (config.isPausedMode()
                        && (isRecording() || isRecordingResumed() || isStreaming())) {
                    onPauseClicked();
                    switchRecordStartIcon(false);
                    return;
                }

                if (!isRecording() && !isStreaming()) {
                    // Not recording and not streaming but paused means the take resumes rather
                    // than a new file being started.
                    if (isRecordingPaused()) {
                        onResumeClicked();
                    } else {
                        startRecording(startDelay);
                    }
                } else {
                    confirmStopIfNeeded(() -> {
                        // State is checked again because the dialog may be confirmed after the
                        // recording has already ended.
                        if (isRecording() || isStreaming()) {
                            onStopClicked();
                        }
                    }, false);
                }
            }
        } else if (id == R.id.v_play) {
            play();
        } else if (id == R.id.v_send_and_close) {
            if (imageOnlyMode) {
                // Image uploads skip confirmation and the cover-shot picker and close the activity
                // at once.
                startUploading(recordedFile, null, BaseItem.TYPE_IMAGE);
                getActivity().finish();
            } else {
                // A paused-mode take is finalized before confirmation. Blur mode ends a live
                // recording, while plain mode releases the MediaRecorder.
                if (config.isPausedMode()
                        && (isRecordingPaused() || isRecordingResumed())) {
                    if (config.getBlurMode()) {
                        cvCamera.stopLiveRecording();
                    } else {
                        cvCamera.releaseRecorder();
                    }
                }
                confirmStopIfNeeded(this::onSendAndCloseClicked, false);
            }
        } else if (id == R.id.v_image_reset) {
            // Clears the captured-image controls and brings the camera view back for another shot.
            reset();
            startCameraPreview();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag so that stops after returning to the screen may upload automatically
        // again.
        isPaused = false;
    }

    @NonNull
    @Override
    protected String[] getNeededPermissionsList() {
        // Same list as CameraPermissionsFragment: CAMERA, storage up to Android 10, and the
        // microphone unless image-only.
        List<String> items = new ArrayList<String>() {{
            add(Manifest.permission.CAMERA);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!imageOnlyMode) {
                add(Manifest.permission.RECORD_AUDIO);
            }
        }};
        return items.toArray(new String[0]);
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // Microphone presence is reported only in video modes, where RECORD_AUDIO was requested.
        if (!imageOnlyMode) {
            if (hasMicrophone()) {
                if (getCallback() != null) {
                    getCallback().hasMicrophone();
                }
            } else {
                if (getCallback() != null) {
                    getCallback().noMicrophone();
                }
            }
        }
        // The camera view is started only when a camera exists. Every callback call is
        // null-checked because the callback is optional.
        if (hasCamera()) {
            if (getCallback() != null) {
                getCallback().hasCamera();
            }
            cvCamera.start();
        } else {
            if (getCallback() != null) {
                getCallback().noCamera();
            }
        }
    }

    @Override
    protected int getRationaleMessageId() {
        if (imageOnlyMode) {
            return R.string.image_permission_rationale;
        }
        return R.string.camera_permission_rationale;
    }

    @Override
    @SuppressWarnings("PMD.NPathComplexity")
    public void onPause() {
        super.onPause();
        if (vStartStop != null && (isRecording() || isStreaming())) {
            removeBtnStartListener();
            vStartStop.performClick();
            setBtnStartListener();
        }
        // Set before stopping the camera so that a recordingStopped that arrives during the pause
        // does not upload.
        isPaused = true;
        if (cvCamera != null) {
            // Null check because onPause can run before initViews has assigned the view.
            cvCamera.stop();
        }
    }

    @Override
    public void sendAndClose() {
        // Three exclusive cases: an active recording is stopped and later uploaded through
        // justSend; an active or paused live stream is stopped and bound; a finished take is
        // handed to the picker or uploaded.
        if (isRecording()) {
            // recordingStopped reads this flag to upload without showing the cover-shot picker.
            justSend = true;
            stopRecording();
            activity.finish();
        } else if (isStreaming() || (config.isLiveStreaming() && isRecordingPaused())) {
            stopStreaming();
            activity.finish();
        } else if (!uploadingStarted) {
            //Show the cover shot picker if required, otherwise upload and close
            if (showCoverShotSelectedPopup) {
                showCoverShotSelectionDialog(recordedFile, true);
                // The screen is reset after handing recordedFile to the dialog, so the dialog, not
                // the screen, now holds the take.
                reset();
            } else {
                Syrovik.getInstance(getContext()).analyticsManager().addCoverSkipEvent();
                startUploading(recordedFile, null, BaseItem.TYPE_VIDEO);
                activity.finish();
            }
        }
    }

    @Override
    protected void reset() {
        // Runs after the base reset and also when a stream stops, so it must cope with views that
        // were never shown.
        super.reset();

        if (stopRecordingConfirmationDialog != null) {
            // Hides a confirmation dialog left open, so its action cannot fire on a reset screen.
            stopRecordingConfirmationDialog.hide();
        }

        if (vSendAndClose != null) {
            vSendAndClose.setVisibility(View.INVISIBLE);
        }
        if (vPlay != null) {
            vPlay.setVisibility(View.INVISIBLE);
        }
        if (vCaptureReset != null) {
            vCaptureReset.setVisibility(View.INVISIBLE);
        }
        if (ivFullPreview != null) {
            ivFullPreview.setVisibility(View.INVISIBLE);
        }
        if (ivPreview != null) {
            ivPreview.setVisibility(View.INVISIBLE);
        }
        // The switch toggle comes back only when switching is allowed; the shouldAutoStart check
        // from initViews is not repeated here.
        if (!disableCameraSwitching && vSwitchCamera != null) {
            vSwitchCamera.setVisibility(View.VISIBLE);
        }

        // The listener is detached while the icon changes and then reattached, which also
        // re-enables the button.
        removeBtnStartListener();
        switchRecordStartIcon(false);
        setBtnStartListener();
    }

    @Override
    public void stopCameraPreview() {
        // Returns early while detached from an activity.
        if (getActivity() == null) {
            return;
        }

        ZLog.d("stopCameraPreview()");
        if (cvCamera != null) {
            cvCamera.setVisibility(View.GONE);
        }

        if (vgRecorder != null) {
            vgRecorder.setBackgroundColor(colorForStoppedCameraOverlay);
            vgRecorder.setBackgroundResource(drawableForStoppedCameraOverlay);
        }
    }

    @Override
    public void startCameraPreview() {
        // Returns early while detached; otherwise shows the view and restores the default overlay
        // colour.
        if (getActivity() == null) {
            return;
        }

        ZLog.d("startCameraPreview()");
        if (cvCamera != null) {
            cvCamera.setVisibility(View.VISIBLE);
        }

        if (vgRecorder != null) {
            vgRecorder.setBackgroundColor(colorForStoppedCameraOverlayDefault);
        }

    }

    @SuppressLint("CheckResult")
    @Override
    protected boolean startRecording() {
        // Everything here depends on the base check passing. A false result leaves the preview and
        // files untouched.
        if (super.startRecording()) {
            startCameraPreview();

            if (config.isLiveStreaming()) {
                startStreaming();
            } else {
                // Clearing the cache runs on an io thread. doFinally starts recording on the main
                // thread even if clearing fails, so a cache error never blocks recording; the
                // error is logged and then consumed.
                Completable.fromAction(() -> FileUtils.clearCacheIfNeeded(config.getCacheConfig()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(throwable -> ZLog.e(throwable))
                        .doFinally(() -> {
                            // A fresh file name in defaultPath is created for each recording,
                            // after the cache clear has finished.
                            recordedFile = new File(defaultPath, FileUtils.getVideoFileName());
                            if (config.getBlurMode()) {
                                // maxDuration is cast to int milliseconds for the view. Blur mode
                                // uses the live recording path, and plain mode uses MediaRecorder.
                                cvCamera.startLiveRecording(recordedFile.getPath(), (int) maxDuration);
                            } else {
                                cvCamera.startRecording(recordedFile.getPath(), (int) maxDuration);
                            }
                        })
                        .subscribe(() -> {
                        }, throwable -> {
                        });
            }
            return true;
        }
        return false;
    }

    private void showPreparingStreamProgress() {
        // Shown while the stream tokens are being fetched and hidden once streaming begins.
        preparingStreamProgress.setVisibility(View.VISIBLE);
    }

    private void hidePreparingStreamProgress() {
        preparingStreamProgress.setVisibility(View.GONE);
    }

    private void launchStopStreamCountdown() {
        // A non-positive max duration means no automatic stop.
        if (config.getMaxDuration() > 0) {
            stopStreamCountDown = new CountDownHandler();
            stopStreamCountDown.addListener(secondsLeft -> {
                // Only the final tick (0 seconds left) stops the stream.
                if (secondsLeft == 0) {
                    stopStreaming();
                }
            });
            // The cast applies before the division, so a max duration of 90500 ms becomes 90500 /
            // 1000 = 90 seconds, with the remainder dropped.
            stopStreamCountDown.start((int) config.getMaxDuration() / 1000);
        }
    }

    @SuppressLint("CheckResult")
    private void startStreaming() {
        showPreparingStreamProgress();
        // The tokens are requested on an io thread and used on the main thread, because cvCamera
        // and the progress view are UI objects.
        syrovik.apiRx().videos().createReadyForStreaming(extraArgs)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                            // Kept in fields because stopStreaming binds these same tokens later.
                            videoToken = model.getVideoModel().getToken();
                            streamToken = model.getStreamModel().getToken();
                            cvCamera.startStream(syrovik.getAppToken(), videoToken, streamToken);
                            ZLog.d("Streaming to:%s %s", videoToken, streamToken);
                            hidePreparingStreamProgress();
                            // The countdown starts only after the stream is running, so setup time
                            // does not count toward the limit.
                            launchStopStreamCountdown();

                            if (getCallback() != null) {
                                getCallback().streamingStarted();
                            }
                        },
                        throwable -> {
                            if (getCallback() != null) {
                                getCallback().error(throwable);
                            }
                            ZLog.e(throwable);
                        });
    }

    @SuppressLint("CheckResult")
    private void stopStreaming() {
        // The countdown is cancelled first so that it cannot call stopStreaming a second time.
        if (stopStreamCountDown != null) {
            stopStreamCountDown.stop();
        }
        cvCamera.stopStream();
        // Binding links the video and stream tokens saved in startStreaming, with null for the
        // last two arguments. Its result is only logged, or reported through the callback on
        // error.
        syrovik.apiRx().streams().bind(videoToken, streamToken, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            ZLog.d("Stream binded");
                        },
                        throwable -> {
                            if (getCallback() != null) {
                                getCallback().error(throwable);
                            }
                            ZLog.e(throwable);
                        });
    }

    @SuppressWarnings({"checkstyle:modifiernoabstract", "PMD.ImmutableField"})
    protected void applyTheme() {
        // Either the theme attribute or the configured style can hide the controls. Neither ever
        // shows them, so once hidden they stay hidden.
        if (getActivity() != null && getActivity().getTheme() != null) {
            TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                    new int[]{
                            R.attr.hideRecorderControls
                    });

            // Index 0 matches the single attribute requested, and the default is false when the
            // theme does not set it.
            boolean hideRecorderControls = styledAttributes.getBoolean(0, false);
            if (hideRecorderControls) {
                vgRecorderControls.setVisibility(View.INVISIBLE);
            }
            // TypedArray must be recycled after use, as the Android API requires.
            styledAttributes.recycle();
        }

        if (config.getStyle() != null) {
            CameraRecorderStyle style = config.getStyle();
            if (style.isHideControls()) {
                vgRecorderControls.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void recordingStopped() {
        super.recordingStopped();
        // Cleared so the take that just stopped can be sent.
        uploadingStarted = false;
        if (vPlay != null && !config.isLiveStreaming()) {
            vPlay.setVisibility(View.VISIBLE);
        }

        if (vSendAndClose != null) {
            vSendAndClose.setVisibility(View.VISIBLE);
        }

        // Nothing uploads while the fragment is paused.
        if (!isPaused) {
            if (justSend) {
                startUploading(recordedFile, null, BaseItem.TYPE_VIDEO);
            } else if (sendImmediately && !isRecordingPaused()) {
                //Show the cover shot picker if required, otherwise upload and close
                if (showCoverShotSelectedPopup) {
                    showCoverShotSelectionDialog(recordedFile, true);
                } else {
                    Syrovik.getInstance(getContext()).analyticsManager().addCoverSkipEvent();
                    startUploading(recordedFile, null, BaseItem.TYPE_VIDEO);
                    getActivity().finish();
                }
            }
        }
    }

    private void onPictureTaken(@NonNull final String path) {
        // A 150 ms fade from 10% to full opacity on the camera view acts as the shutter flash.
        AlphaAnimation photoAnimation = new AlphaAnimation(0.1f, 1.0f);
        photoAnimation.setDuration(150);
        cvCamera.startAnimation(photoAnimation);

        ivPreview.setVisibility(View.VISIBLE);
        Glide
                .with(getContext())
                .load(path)
                .into(ivPreview);

        // Tapping the thumbnail swaps the live camera for the full-size image and shows the send
        // and retake buttons.
        ivPreview.setOnClickListener(v -> {
            stopCameraPreview();
            ivFullPreview.setVisibility(View.VISIBLE);
            Glide
                    .with(getContext())
                    .load(path)
                    .into(ivFullPreview);
            vSendAndClose.setVisibility(View.VISIBLE);
            vCaptureReset.setVisibility(View.VISIBLE);
            ivPreview.setVisibility(View.INVISIBLE);
        });

        if (getCallback() != null) {
            getCallback().onPictureTaken(path);
        }
        // Set last, so a send from the full preview uploads this picture.
        recordedFile = new File(path);
    }

    private void onSendAndCloseClicked() {
        // This runs inside confirmStopIfNeeded, so a recording can have stopped while the dialog
        // was open; hence the state is checked again.
        if (vStartStop != null && isRecording()) {
            removeBtnStartListener();
            vStartStop.performClick();
            setBtnStartListener();
        }

        // manuallySubmitted is reported before sendAndClose picks its branch, whatever the result
        // of that branch.
        if (getCallback() != null) {
            getCallback().manuallySubmitted();
        }

        sendAndClose();
    }

    private void onStopClicked() {
        // Streams stop through the API bind path. Recordings stop directly, with the button
        // disabled for 1.5 s.
        if (cvCamera.isStreaming()) {
            stopStreaming();
        } else {
            temporaryDisableStartStopBtn();
            stopRecording();
        }
    }

    private void onResumeClicked() {
        if (vPlay != null) {
            vPlay.setVisibility(View.INVISIBLE);
        }
        // Only continues the paused take; recordedFile is not replaced.
        reStartRecording();
        switchRecordStartIcon(true);
    }

    private void onPauseClicked() {
        // Play is shown on pause except in live streaming.
        if (vPlay != null && !config.isLiveStreaming()) {
            vPlay.setVisibility(View.VISIBLE);
        }
        pauseRecording();
    }

    @SuppressWarnings("PMD.NPathComplexity")
    private void play() {
        // The camera is stopped so that the player can take over the screen.
        if (cvCamera != null) {
            cvCamera.stop();
        }

        // In paused mode the recorder is finalized here, so the file is complete before playback.
        if (config.isPausedMode() && vStartStop != null) {
            vStartStop.setVisibility(View.INVISIBLE);
            if (config.getBlurMode()) {
                cvCamera.stopLiveRecording();
            } else {
                cvCamera.releaseRecorder();
            }
        }

        FragmentManager fragmentManager = getFragmentManager();
        // A player is added only if the tag is missing or does not belong to a
        // VideoPlayerFragment. Repeated clicks therefore do not stack players.
        if (fragmentManager.findFragmentByTag(VideoPlayerFragment.TAG) == null ||
                !(fragmentManager.findFragmentByTag(VideoPlayerFragment.TAG) instanceof VideoPlayerFragment)) {
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();

            // Added to the back stack, so pressing back removes the player.
            fragmentTransaction
                    .add(
                            containerId,
                            VideoPlayerFragment.getInstance(Uri.fromFile(recordedFile)),
                            VideoPlayerFragment.TAG)
                    .addToBackStack(TAG)
                    .commit();
        }
    }

    public void switchCamera() {
        // Toggles between the two facings; the blur flag lets the view handle the blur camera
        // path.
        final boolean isFacingBack = cvCamera.getFacing() == BaseCameraView.FACING_BACK;
        cvCamera.changeFacing(isFacingBack
                        ? BaseCameraView.FACING_FRONT
                        : BaseCameraView.FACING_BACK,
                config.getBlurMode());
    }

    /**
     * The state queries below hold no copies; each reads cvCamera live, so they need initViews to
     * have assigned it.
     */
    @Override
    protected boolean isRecording() {
        return cvCamera.isRecording();
    }

    @Override
    protected boolean isRecordingPaused() {
        return cvCamera.isRecordingPaused();
    }

    @Override
    protected boolean isRecordingResumed() {
        return cvCamera.isRecordingResumed();
    }

    @Override
    protected boolean isStreaming() {
        return cvCamera.isStreaming();
    }

    private void setBtnStartListener() {
        if (vStartStop != null) {
            vStartStop.setOnClickListener(this);
            // Re-enables the button together with the listener.
            vStartStop.setEnabled(true);
        }
    }

    private void removeBtnStartListener() {
        if (vStartStop != null) {
            vStartStop.setOnClickListener(null);
            // Disables the button as well, so presses are ignored until setBtnStartListener runs.
            vStartStop.setEnabled(false);
        }
    }

    @Override
    protected boolean confirmStopIfNeeded(@NonNull final Action positiveAction, boolean isBackPressed) {
        // Returns true when a dialog was shown and the action is deferred to it. Returns false
        // when the action already ran here.
        if (config.getShouldConfirmStopRecording()) {
            StopRecordingConfirmationDialogConfig confirmationConfig = config.getStopRecordingConfirmationDialogConfig();
            stopRecordingConfirmationDialog = StopRecordingConfirmationDialogConfig
                    .buildDialog(getContext(), confirmationConfig, positiveAction, null, isBackPressed);
            stopRecordingConfirmationDialog.show();
            return true;
        } else {
            try {
                // Exceptions thrown by the action are logged and not rethrown.
                positiveAction.run();
            } catch (Exception e) {
                ZLog.e(e.toString());
            }
            return false;
        }
    }

    private void switchRecordStartIcon(boolean isStarted) {
        // The branches are checked in priority order. Example: in paused mode while recording, the
        // pause icon wins even when isStarted is false. isStarted decides the icon only in the
        // last branch.
        if (imageOnlyMode) {
            vStartStop.setImageResource(R.drawable.camera_btn);
        } else if (config.isPausedMode() && (isRecording() || isStreaming())) {
            vStartStop.setImageResource(R.drawable.ic_pause);
        } else if (isRecordingPaused()) {
            vStartStop.setImageResource(R.drawable.ic_start);
        } else if (isRecordingResumed()) {
            vStartStop.setImageResource(R.drawable.ic_pause);
        } else {
            vStartStop.setImageResource(isStarted
                    ? R.drawable.ic_stop
                    : R.drawable.ic_start);
        }
    }

    private void temporaryDisableStartStopBtn() {
        removeBtnStartListener();
        // Re-enabled after 1500 ms on the main looper, which keeps a double tap from hitting stop
        // twice.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    setBtnStartListener();
                }, 1500);
    }
}
