package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

/**
 * The host app's view of the recorder screens, set in RecorderConfig.
 */
public interface IRecorderCallback extends IActionCallback {
    void readyToRecord();

    void streamingStarted();

    /**
     * Receives the path of the picture just taken.
     */
    void onPictureTaken(@NonNull String path);

    /**
     * The user sent the recording with the send button.
     */
    void manuallySubmitted();
}
