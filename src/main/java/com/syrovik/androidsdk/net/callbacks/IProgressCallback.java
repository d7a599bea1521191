/*
 * Extends OkHttp's Callback with progress notifications that give current and total counts, in
 * three overloads; the newer two also identify the request token and file, and the last one adds
 * the MediaRequest.
 */
package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.common.MediaRequest;

import java.io.File;

import okhttp3.Callback;

public interface IProgressCallback extends Callback {
    @Deprecated
    void onProgressUpdate(long current, long total);

    void onProgressUpdate(@NonNull String requestToken, @NonNull File file, long current, long total);

    void onProgressUpdate(@NonNull MediaRequest mediaRequest,
                          @NonNull String requestToken, @NonNull File file, long current, long total);
}
