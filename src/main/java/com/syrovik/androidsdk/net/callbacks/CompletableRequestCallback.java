/*
 * Completes an RxJava Completable when a request returns 2xx, discarding the body, and ends it
 * with an error for transport failures or non-2xx statuses.
 */
package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import io.reactivex.CompletableEmitter;

import okhttp3.Response;
import okhttp3.internal.Util;

public class CompletableRequestCallback extends BaseRxRequestCallback {
    private CompletableEmitter emitter;

    public CompletableRequestCallback(CompletableEmitter emitter, Gson gson) {
        // modelClass is never used for parsing here, because processSuccessfulResponse claims
        // every 2xx response before parseModel runs.
        super(gson, boolean.class);
        this.emitter = emitter;
    }

    @Override
    protected boolean processSuccessfulResponse(@NonNull Response response) {
        // Returning true skips body parsing and the closeQuietly in the caller, so the body is
        // closed here.
        Util.closeQuietly(response);
        emitter.onComplete();
        return true;
    }

    @Override
    protected void onError(Throwable exception) {
        emitter.tryOnError(exception);
    }

    @Override
    protected void onNext(Object model) {
        emitter.onComplete();
    }
}
