/*
 * Adds the camera layer to BaseRecorderFragment. loadConfigs copies the recorder config's camera
 * settings into fields for subclasses. Pause, resume and stop are routed to one of the camera
 * view's modes: streaming, blur mode's live recording, or plain recording. Auto-start begins
 * recording once the screen is ready. Each time tick updates the status text and stops recording
 * at the maximum, and a back press while recording or streaming goes through the stop confirmation
 * instead of closing.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.analytics.Analytics;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.utils.DateTimeUtils;

import java.io.File;
import java.util.Map;

import io.reactivex.functions.Action;

/**
 * A recorder screen over the camera view: reads the camera settings of the recorder config,
 * drives the camera's pause, resume and stop, and shows the time recorded.
 */
public abstract class BaseCameraRecorderFragment extends BaseRecorderFragment {
    public static final String TAG = BaseCameraRecorderFragment.class.getSimpleName();

    /**
     * Views assigned by subclasses; tvTimeStatus may stay null, and the code here checks it before
     * use.
     */
    protected TextView tvTimeStatus;
    protected ImageView vStartStop;
    protected View vPlay;
    protected View vSendAndClose;
    protected CompoundButton vSwitchCamera;

    protected boolean shouldAutoStart;
    protected boolean disableCameraSwitching;
    protected int selectedCameraFacing;
    protected int quality;
    protected boolean sendImmediately;
    /**
     * Cleared each time recording or streaming starts.
     */
    protected boolean uploadingStarted;
    protected boolean showCoverShotSelectedPopup;
    protected int colorForStoppedCameraOverlay;
    protected int colorForStoppedCameraOverlayDefault = Color.BLACK;
    protected int drawableForStoppedCameraOverlay;

    protected Analytics analyticsManager;
    protected Activity activity;
    @Nullable
    protected Dialog stopRecordingConfirmationDialog;
    protected File defaultPath;
    protected Map<String, String> extraArgs;
    protected String videoToken;
    protected String streamToken;
    /**
     * The id of the container this fragment sits in, taken from getId().
     */
    protected int containerId;

    protected abstract boolean isStreaming();

    public abstract void sendAndClose();

    public abstract void stopCameraPreview();

    public abstract void startCameraPreview();

    /**
     * Runs positiveAction, first asking the user when the config wants a confirmation; true when
     * a dialog was shown.
     */
    protected abstract boolean confirmStopIfNeeded(@NonNull Action positiveAction, boolean isBackPressed);

    @Override
    protected void loadConfigs(@Nullable Bundle args) {
        super.loadConfigs(args);
        // The boolean and int settings are copied once here, so later config changes do not reach
        // this screen.
        shouldAutoStart = config.getShouldAutoStartRecording();
        disableCameraSwitching = config.getShouldDisableCameraSwitch();
        selectedCameraFacing = config.getFacing();
        quality = config.getVideoQuality();
        sendImmediately = config.getShouldSendImmediately();
        showCoverShotSelectedPopup = config.getShouldEnableCoverShot();
        colorForStoppedCameraOverlay = config.getColorForStoppedCameraOverlay();
        drawableForStoppedCameraOverlay = config.getDrawableForStoppedCameraOverlay();
        defaultPath = config.getCacheConfig().getCacheRoot();
        extraArgs = config.getExtraArgs();
        analyticsManager = syrovik.analyticsManager();
        activity = getActivity();
        containerId = getId();
    }

    /**
     * Recording or streaming has begun.
     */
    protected void started() {
        uploadingStarted = false;
    }

    @Override
    protected void readyToRecord() {
        super.readyToRecord();
        // Auto-start only when nothing is running yet, honouring the configured start delay.
        if (shouldAutoStart && !isRecording() && !isStreaming()) {
            startRecording(startDelay);
        }
    }

    @Override
    protected void recordingStarted() {
        super.recordingStarted();
        started();
    }

    @Override
    protected void pauseRecording() {
        // Streaming is checked first, then blur mode, then plain recording; the time counter
        // pauses after the camera does.
        if (isStreaming()) {
            cvCamera.pauseStream();
        } else if (config.getBlurMode()) {
            cvCamera.pauseLiveRecording();
        } else {
            cvCamera.pauseRecording();
        }
        recordingPaused();
    }

    @Override
    protected void reStartRecording() {
        // Resume picks streaming from the config's live-streaming flag, then blur mode, then plain
        // recording, and resumes the counter.
        if (config.isLiveStreaming()) {
            cvCamera.resumeStream();
        } else if (config.getBlurMode()) {
            cvCamera.resumeLiveRecording();
        } else {
            cvCamera.resumeRecording();
        }
        recordingReStarted();
    }

    @Override
    protected void stopRecording() {
        // Only asks the camera view to stop; the time counter keeps running until recordingStopped
        // is called.
        if (config.getBlurMode()) {
            cvCamera.stopLiveRecording();
        } else {
            cvCamera.stopRecording();
        }
    }

    @Override
    protected void reset() {
        super.reset();
        if (tvTimeStatus != null) {
            tvTimeStatus.setText(null);
        }
    }

    /**
     * Shows the time recorded, and stops at the maximum duration.
     */
    @Override
    protected void fixedUpdate(long elapsed, long maxDuration) {
        super.fixedUpdate(elapsed, maxDuration);
        if (tvTimeStatus != null) {
            // The default text is the elapsed time. A config format function replaces it, and if
            // the function throws the default is kept. Otherwise a positive maximum is appended as
            // elapsed / max.
            String text = DateTimeUtils.formatDuration(elapsed);
            if (config.getTimeFormatFunction() != null) {
                try {
                    text = config.getTimeFormatFunction().apply(elapsed, maxDuration);
                } catch (Exception e) {
                    ZLog.e(e);
                }
            } else if (maxDuration > 0) {
                text += " / " + DateTimeUtils.formatDuration(maxDuration);
            }
            tvTimeStatus.setText(text);
        }
        // With a maximum of 60000 ms, recording stops at the first tick where elapsed is 60000 or
        // more; a maximum of 0 never stops it.
        if (maxDuration > 0 && elapsed >= maxDuration && (isRecording() || isRecordingResumed())) {
            stopRecording();
        }
    }

    @Override
    public boolean onBackPressed() {
        // While recording or streaming, back never closes the screen directly: stopping goes
        // through confirmStopIfNeeded and false is returned.
        if (isRecording() || isStreaming()) {
            confirmStopIfNeeded(this::stopRecording, true);
            return false;
        }
        return super.onBackPressed();
    }
}
