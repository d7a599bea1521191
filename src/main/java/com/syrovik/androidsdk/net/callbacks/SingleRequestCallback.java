/*
 * Feeds a BaseRxRequestCallback result into a Single: the parsed model becomes onSuccess, and
 * failures go to tryOnError, which returns false instead of signalling when the subscriber has
 * already disposed.
 */
package com.syrovik.androidsdk.net.callbacks;

import com.google.gson.Gson;

import io.reactivex.SingleEmitter;

import java.lang.reflect.Type;

public class SingleRequestCallback<T> extends BaseRxRequestCallback<T> {
    private SingleEmitter<T> emitter;

    public SingleRequestCallback(SingleEmitter<T> emitter, Gson gson, Type modelClass) {
        super(gson, modelClass);
        this.emitter = emitter;
    }

    @Override
    protected void onError(Throwable exception) {
        emitter.tryOnError(exception);
    }

    @Override
    protected void onNext(T model) {
        emitter.onSuccess(model);
    }
}
