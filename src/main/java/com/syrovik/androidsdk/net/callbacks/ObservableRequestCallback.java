/*
 * Feeds a BaseRxRequestCallback result into an ObservableEmitter. Errors use tryOnError, which
 * drops the error instead of sending it to RxJava's global handler when the subscriber has already
 * disposed.
 */
package com.syrovik.androidsdk.net.callbacks;

import com.google.gson.Gson;

import io.reactivex.ObservableEmitter;

import java.lang.reflect.Type;

/**
 * Adapts a parsed response to an ObservableEmitter; it emits one item, then completes.
 */
public class ObservableRequestCallback<T> extends BaseRxRequestCallback<T> {
    private ObservableEmitter<T> emitter;

    public ObservableRequestCallback(ObservableEmitter<T> emitter, Gson gson, Type modelClass) {
        super(gson, modelClass);
        this.emitter = emitter;
    }

    @Override
    protected void onError(Throwable exception) {
        emitter.tryOnError(exception);
    }

    @Override
    protected void onNext(T model) {
        emitter.onNext(model);
        // Completing right after the single item makes the Observable finish once the one response
        // is delivered.
        emitter.onComplete();
    }
}
