/*
 * Holds the recording lifecycle shared by recorder screens. loadConfigs takes the config, start
 * delay and maximum duration, and wires a FixedUpdateHandler whose ticks store actualDuration and
 * call fixedUpdate. startRecording(delay) runs a CountDownHandler and then the no-argument
 * startRecording, which subclasses extend to start their recorder when it returns true. The
 * started, paused, restarted and stopped notices drive the time counter. startUploading and
 * showCoverShotSelectionDialog hand the finished file to the uploading handler.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.recorder.CountDownHandler;
import com.syrovik.androidsdk.recorder.FixedUpdateHandler;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;

import java.io.File;
import java.util.HashMap;

/**
 * A recorder screen: starts recording after the configured delay, counts the time recorded while
 * it runs, and hands the recording to the uploader.
 */
public abstract class BaseRecorderFragment extends BaseActionFragment<IRecorderCallback> {
    protected RecorderConfig config;
    protected File recordedFile;
    protected boolean justSend;
    protected int startDelay;
    /**
     * Taken from the config; 0 means no limit.
     */
    protected long maxDuration;
    /**
     * Milliseconds recorded, updated on each tick and reset to 0 by startRecording and reset.
     */
    protected long actualDuration;

    private FixedUpdateHandler timeCounter;
    /**
     * Set only when startRecording(int) gets a positive delay, so it may be null.
     */
    private CountDownHandler startCountDown;

    protected abstract boolean isRecording();

    protected abstract boolean isRecordingPaused();

    protected abstract boolean isRecordingResumed();

    @Nullable
    protected abstract MediaRecorder getRecorder();

    @Nullable
    @Override
    protected IRecorderCallback getCallback() {
        // Null until loadConfigs has run, so no callback is used before then.
        return config == null ? null : config.getCallback();
    }

    @Override
    protected void loadConfigs(@Nullable Bundle args) {
        super.loadConfigs(args);
        config = syrovik.getRecorderConfig();
        startDelay = config.getStartDelay();
        maxDuration = config.getMaxDuration();
        // A new counter is made each time the view is created, so onDestroyView stops the one in
        // use.
        timeCounter = new FixedUpdateHandler();
        timeCounter.addListener(elapsed -> {
            actualDuration = elapsed;
            fixedUpdate(elapsed, maxDuration);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks and any pending start countdown so that neither calls into a fragment
        // without a view.
        timeCounter.stop();
        if (startCountDown != null) {
            startCountDown.stop();
        }
    }

    /**
     * Starts recording after delay seconds.
     */
    protected void startRecording(int delay) {
        // A delay of 0 or less starts at once; with 3, recording starts when the countdown reaches
        // 0.
        if (delay <= 0) {
            startRecording();
            return;
        }
        // Each call makes a new countdown, and only the latest one is kept for stopping.
        startCountDown = new CountDownHandler();
        startCountDown.addListener(secondsLeft -> {
            if (secondsLeft == 0) {
                startRecording();
            }
        });
        startCountDown.start(delay);
    }

    /**
     * Whether recording may start now; subclasses start their recorder when it may.
     */
    protected boolean startRecording() {
        // Refuses when detached or already recording; on success it clears the duration so the new
        // recording counts from 0.
        if (!isAdded() || isRecording()) {
            return false;
        }
        actualDuration = 0;
        return true;
    }

    protected void pauseRecording() {
    }

    protected void reStartRecording() {
    }

    protected void stopRecording() {
    }

    protected void reset() {
        timeCounter.stop();
        actualDuration = 0;
    }

    /**
     * The screen can record now.
     */
    protected void readyToRecord() {
        if (getCallback() != null) {
            getCallback().readyToRecord();
        }
    }

    /**
     * These four map recorder events to the counter: start, resume, pause and stop.
     */
    protected void recordingStarted() {
        timeCounter.start();
    }

    protected void recordingReStarted() {
        timeCounter.resume();
    }

    protected void recordingPaused() {
        timeCounter.pause();
    }

    protected void recordingStopped() {
        timeCounter.stop();
    }

    protected void recordingError(@NonNull Throwable throwable) {
        // An error stops the counter before the callback hears of it.
        timeCounter.stop();
        if (getCallback() != null) {
            getCallback().error(throwable);
        }
    }

    /**
     * Called each second while recording, with the milliseconds recorded and the maximum (0 for
     * none).
     */
    protected void fixedUpdate(long elapsed, long maxDuration) {
    }

    /**
     * Hands the file to the uploader; fileType is 1 for video, 2 for audio, 4 for an image.
     */
    protected void startUploading(@NonNull File file, @Nullable File coverShot, int fileType) {
        // The extra args are copied so the queued RecordingInfo keeps their values as they are
        // now.
        HashMap<String, String> extraArgs = config.getExtraArgs() == null ? null : new HashMap<>(config.getExtraArgs());
        syrovik.getUploadingHandler().uploadNow(new RecordingInfo(file, coverShot, extraArgs, fileType));
    }

    protected void hideProgress() {
        // The progress view is optional; a layout without it is left unchanged.
        View progress = root.findViewById(R.id.ll_preparing_stream_progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the user pick a cover frame, then uploads the video with it; closes the screen after
     * when finish is set.
     */
    protected void showCoverShotSelectionDialog(@NonNull File video, boolean finish) {
        SelectCoverShotDialog.getInstance(path -> {
            // A null path means the cover was skipped: a skip event is counted and the video is
            // uploaded without a cover, as type 1.
            if (path == null) {
                syrovik.analyticsManager().addCoverSkipEvent();
            }
            startUploading(video, path == null ? null : new File(path), 1);
            // getActivity may be null if the fragment has left its host by the time the dialog
            // returns.
            if (finish && getActivity() != null) {
                getActivity().finish();
            }
        }, video).show(getParentFragmentManager(), SelectCoverShotDialog.TAG);
    }
}
