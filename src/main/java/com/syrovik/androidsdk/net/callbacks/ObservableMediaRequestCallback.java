/*
 * Turns a ProgressCallback into an Observable of MediaRequest. Each MediaRequest progress update
 * is emitted as an item, a 2xx response completes the stream, and a transport failure or non-2xx
 * status ends it with an error. Each override lets the ProgressCallback behaviour run first and
 * only then drives the emitter.
 */
package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.common.MediaRequest;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ObservableMediaRequestCallback extends ProgressCallback {
    private ObservableEmitter<MediaRequest> emitter;

    public ObservableMediaRequestCallback(ObservableEmitter<MediaRequest> emitter) {
        this.emitter = emitter;
    }

    protected void onError(Throwable throwable) {
        emitter.tryOnError(throwable);
    }

    protected void onNext(MediaRequest model) {
        emitter.onNext(model);
    }

    protected void onComplete() {
        emitter.onComplete();
    }

    @Override
    public void onProgressUpdate(@NonNull MediaRequest mediaRequest, @NonNull String requestToken,
                                 @NonNull File file, long current, long total) {
        // Passes the update on through the superclass's token-and-file overload, not this one, and
        // then emits the MediaRequest itself.
        super.onProgressUpdate(requestToken, file, current, total);
        onNext(mediaRequest);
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
            // Going through onFailure lets the superclass's onFailure run for a failed status as
            // well; onError then ends the stream.
            onFailure(call, exception);
        }
    }
}
