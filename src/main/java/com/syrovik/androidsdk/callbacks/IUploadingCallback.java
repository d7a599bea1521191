package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

/**
 * The host app's view of the background uploads, set in UploadingConfig.
 */
public interface IUploadingCallback {
    /**
     * The arguments come in different orders: uploaded takes the path first, uploadProgress takes
     * the token first.
     */
    void uploadingStarted(String token);

    /**
     * uploaded never exceeds total for the same file.
     */
    void uploadProgress(String token, String absolutePath, long uploaded, long total);

    void uploaded(String absolutePath, String token);

    void verified(String token);

    void processing(String token);

    void processed(String token);

    /**
     * errorAction is one of the UploadingConfig.UPLOADING_ERROR_ACTION_* codes.
     */
    void error(@NonNull RecordingInfo info, @NonNull Throwable throwable, int errorAction);
}
