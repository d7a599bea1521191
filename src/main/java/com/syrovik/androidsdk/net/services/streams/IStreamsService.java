/*
 * Declares the callback-style stream operations: each method sends one HTTP request about a stream
 * under a video and returns an OkHttp Call, with the outcome delivered to the given Callback. A
 * stream is named by a video token plus a stream token, except in create and index, which need
 * only the video token.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public interface IStreamsService {
    @NonNull
    Call create(@NonNull String videoToken, @NonNull Callback callback);

    @NonNull
    Call create(@NonNull String videoToken, @NonNull File videoFile, @Nullable Map<String, String> params, @NonNull final Callback callback);

    @NonNull
    Call attachImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull File imageFile, @NonNull Callback callback);

    @NonNull
    Call attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File videoFile, @NonNull Callback callback);

    @NonNull
    Call get(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback callback);

    /**
     * tagData and uploadId have no nullness annotation; StreamsService skips a null or empty
     * tagData and leaves uploadId out when it is null.
     */
    @NonNull
    Call bind(@NonNull String videoToken, @NonNull String streamToken, Map<String, String> tagData, String uploadId, @NonNull Callback callback);

    @NonNull
    Call index(@NonNull String videoToken, @Nullable Map<String, String> queryParams, @NonNull Callback callback);

    @NonNull
    Call downloadVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback callback);

    @NonNull
    Call downloadImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback callback);

    @NonNull
    Call destroy(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback callback);
}
