/*
 * Declares the callback-based video operations: listing, fetching, updating, deleting and creating
 * videos. Each takes an OkHttp Callback and returns the Call, which the caller can cancel. The two
 * URL getters instead return a Callable that yields the URL string. A file upload is split between
 * create, which starts it, and continueUploading, which sends parts from a given part onward.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.videos.VideoModel;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;

public interface IVideosService {
    @NonNull
    Call index(@Nullable Map<String, String> argsMap, @NonNull Callback callback);

    @NonNull
    Call get(@NonNull String tokenOrKey, @NonNull Callback callback);

    @NonNull
    Callable<String> getVideoUrl(@NonNull String tokenOrKey);

    @NonNull
    Callable<String> getImageUrl(@NonNull String tokenOrKey);

    @NonNull
    Call update(@NonNull String tokenOrKey, @NonNull Map<String, String> argsMap, @NonNull Callback callback);

    @NonNull
    Call update(@NonNull VideoModel model, @NonNull Callback callback);

    @NonNull
    Call update(@NonNull String videoToken, @NonNull String modelInJson, @NonNull Callback callback);

    @NonNull
    Call destroy(@NonNull String tokenOrKey, @NonNull Callback callback);

    @NonNull
    Call create(@Nullable Map<String, String> argsMap, @NonNull Callback callback);

    @NonNull
    Call create(@NonNull File file, @Nullable Map<String, String> argsMap, @NonNull Callback callback);

    /**
     * uris holds one upload URL per part, and partNumber is the zero-based index of the first part
     * to send.
     */
    @NonNull
    Call continueUploading(@NonNull File file, @NonNull List<String> uris, @NonNull String uploadId,
                           int partNumber, @NonNull String videoToken, @NonNull VideoModel videoModel,
                           @NonNull Callback callback);
}
