package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

/**
 * What the camera view reports of a recording; override the events you need.
 */
public class RecorderCallback {
    /**
     * Every method is an empty default, so a subclass that overrides nothing ignores every event.
     */
    public void recordingStarted() {
    }

    public void recordingPaused() {
    }

    public void recordingReStarted() {
    }

    public void recordingStopped(@NonNull String path) {
    }

    public void error(@NonNull Throwable throwable) {
    }

    public void streamingStarted() {
    }

    public void streamingStopped() {
    }

    public void streamingPaused() {
    }

    public void streamingResumed() {
    }

    public void onPictureTaken(@NonNull String path) {
    }
}
