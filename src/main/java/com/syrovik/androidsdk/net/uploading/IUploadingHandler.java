/*
 * Declares the contract for driving recording uploads: uploading now, resuming, and status checks
 * for one or many RecordingInfo items, plus scheduling, cancellation and configuration. Progress
 * and state changes reach listeners through the nested Callback, which can be added and removed at
 * runtime. getConfig is declared non-null, while setConfig accepts null.
 */
package com.syrovik.androidsdk.net.uploading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import java.util.List;

public interface IUploadingHandler {
    void uploadNow(@NonNull List<RecordingInfo> recordingsInfo);

    void uploadNow(@NonNull RecordingInfo recordingInfo);

    void continueUploadingNow(@NonNull RecordingInfo recordingInfo);

    void checkStatusNow(@NonNull List<RecordingInfo> recordingsInfo);

    void checkStatusNow(@NonNull RecordingInfo recordingInfo);

    void schedule(@NonNull RecordingInfo recordingInfo);

    void schedule(@NonNull List<RecordingInfo> recordingsInfo);

    void addUploadingCallback(@NonNull Callback callback);

    void removeUploadingCallback(@NonNull Callback callback);

    void setConfig(@Nullable UploadingConfig config);

    void cancel(boolean removeData);

    void cancel(@NonNull String videoToken, boolean removeData);

    void cancel(@NonNull String videoToken);

    @NonNull
    UploadingConfig getConfig();

    /**
     * Listener for upload events on each recording. bytesWritten and totalSize report transfer
     * progress, and onEmptyQueue is the only event that carries no recording.
     */
    interface Callback {
        void uploaded(@NonNull RecordingInfo recordingInfo);

        void uploadingStarted(@NonNull RecordingInfo recordingInfo);

        void uploadProgress(@NonNull RecordingInfo recordingInfo, long bytesWritten, long totalSize);

        void processing(@NonNull RecordingInfo recordingInfo);

        void processed(@NonNull RecordingInfo recordingInfo);

        void verified(@NonNull RecordingInfo recordingInfo);

        void error(@NonNull RecordingInfo recordingInfo, @NonNull Throwable e, int errorAction);

        void onEmptyQueue();
    }
}
