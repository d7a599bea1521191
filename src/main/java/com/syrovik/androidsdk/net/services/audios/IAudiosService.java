/*
 * Declares the audio operations on an audio named by its token or key: list, fetch, delete, create
 * with upload, update and URL lookup. The three update overloads take a field map, a JSON string
 * or a whole AudioDetails model. source and getAudioUrl hand back a Callable<String> for the
 * caller to run instead of a Call.
 */
package com.syrovik.androidsdk.net.services.audios;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.audios.Audio;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Callback-based audio API; each method enqueues one request and returns its Call.
 */
public interface IAudiosService {
    Call index(@Nullable Map<String, String> argsMap, @NonNull Callback callback);

    Call destroy(@NonNull String tokenOrKey, @NonNull Callback callback);

    Call get(@NonNull String tokenOrKey, @NonNull Callback callback);

    /**
     * Creates the audio, uploads the file in one form post or in 5 MiB parts, then confirms it.
     */
    Call create(@NonNull File file, @Nullable Map<String, String> argsMap, @NonNull Callback callback);

    Call update(@NonNull String tokenOrKey, @Nullable Map<String, String> argsMap, @NonNull Callback callback);

    Call update(@NonNull String tokenOrKey, @NonNull String modelInJson, @NonNull Callback callback);

    Call update(@NonNull AudioDetails model, @NonNull Callback callback);

    Callable<String> source(@NonNull String tokenOrKey);

    Callable<String> getAudioUrl(@NonNull String tokenOrKey);

    /**
     * Resumes a multipart upload of file from partNumber, using the part URLs and upload id that
     * an earlier create obtained for audioToken.
     */
    @NonNull
    Call continueUploading(@NonNull File file, @NonNull List<String> uris, @NonNull String uploadId, int partNumber,
                           @NonNull String audioToken, @NonNull Audio audioModel, @NonNull Callback callback);
}
