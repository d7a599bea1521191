/*
 * Turns a ProgressCallback into an Observable of progress values. Each token-and-file progress
 * update emits its current count, a 2xx response completes the stream, and a transport failure or
 * non-2xx status ends it with an error. In every override the superclass handling runs first.
 */
package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.exceptions.ResponseException;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ObservableProgressRequestCallback extends ProgressCallback {
    private ObservableEmitter<Long> emitter;

    public ObservableProgressRequestCallback(ObservableEmitter<Long> emitter) {
        this.emitter = emitter;
    }

    protected void onError(Throwable throwable) {
        emitter.tryOnError(throwable);
    }

    protected void onNext(Long model) {
        emitter.onNext(model);
    }

    protected void onComplete() {
        emitter.onComplete();
    }

    @Override
    public void onProgressUpdate(@NonNull String requestToken, @NonNull File file, long current, long total) {
        super.onProgressUpdate(requestToken, file, current, total);
        // Only current is emitted, not total: a transfer at 512 of 2048 arrives as just 512.
        onNext(current);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        super.onFailure(call, e);
        onError(e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            onComplete();
        } else {
            ResponseException exception = new ResponseException(response.code(), response.message());
            // Routed through onFailure so the superclass sees the failed status too before onError
            // ends the stream.
            onFailure(call, exception);
        }
    }
}
