/*
 * Gives each IProgressCallback method it overrides an empty body. A subclass then overrides only
 * the overload it listens to, as the anonymous callback in ImageServiceRx does with the
 * token-and-file progress overload.
 */
package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.common.MediaRequest;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * An IProgressCallback that does nothing by default; subclasses override what they need.
 */
public class ProgressCallback implements IProgressCallback {
    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
    }

    @Override
    @Deprecated
    public void onProgressUpdate(long current, long total) {
    }

    /**
     * This is the overload ImageServiceRx overrides to turn byte counts into MediaRequest items.
     */
    @Override
    public void onProgressUpdate(@NonNull String requestToken, @NonNull File file, long current, long total) {
    }

    @Override
    public void onProgressUpdate(@NonNull MediaRequest mediaRequest, @NonNull String requestToken,
                                 @NonNull File file, long current, long total) {
    }
}
