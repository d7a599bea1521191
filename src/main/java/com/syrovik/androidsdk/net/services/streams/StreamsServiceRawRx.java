/*
 * Adapts the callback-based IStreamsService to RxJava: each method wraps one call in a create
 * block, so no request is sent until subscription and each new subscriber starts a fresh request.
 * Unlike StreamsServiceRx, create hands back the response parsed as a String through Gson, and
 * only four operations are offered.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.ObservableProgressRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public class StreamsServiceRawRx implements IStreamsServiceRawRx {

    /**
     * Does the HTTP work; this class only turns its callbacks into emitter signals.
     */
    private IStreamsService streamsService;
    private Gson gson;

    public StreamsServiceRawRx(@NonNull IStreamsService streamsService, @NonNull Gson gson) {
        this.streamsService = streamsService;
        this.gson = gson;
    }

    @Override
    public Single<String> create(@NonNull String videoToken) {
        // SingleRequestCallback gets Gson and String.class to turn the response into the emitted
        // value; the returned Call is not kept.
        return Single.create(emitter -> streamsService.create(videoToken, new SingleRequestCallback<>(emitter, gson, String.class)));
    }

    @Override
    public Observable<Long> attachImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull File imageFile) {
        // The emitter is driven only through ObservableProgressRequestCallback; attachVideo below
        // does the same for a video file.
        return Observable.create(emitter -> streamsService.attachImage(videoToken, streamToken, imageFile, new ObservableProgressRequestCallback(emitter)));
    }

    @Override
    public Observable<Long> attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File videoFile) {
        return Observable.create(emitter -> streamsService.attachVideo(videoToken, streamToken, videoFile, new ObservableProgressRequestCallback(emitter)));
    }

    @Override
    public Completable bind(@NonNull String videoToken, @NonNull String streamToken, Map<String, String> tagData, String uploadId) {
        // CompletableRequestCallback receives Gson but no target type, since bind yields no value.
        return Completable.create(emitter -> streamsService.bind(videoToken, streamToken, tagData, uploadId, new CompletableRequestCallback(emitter, gson)));

    }
}
