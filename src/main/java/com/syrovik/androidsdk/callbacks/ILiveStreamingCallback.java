package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

/**
 * What a live stream reports to the camera.
 */
public interface ILiveStreamingCallback {
    /**
     * Delivers failures; the other events report state changes.
     */
    void error(@NonNull Throwable error);

    void streamingStarted();

    void streamingStopped();

    void streamingPaused();

    void streamingResumed();
}
