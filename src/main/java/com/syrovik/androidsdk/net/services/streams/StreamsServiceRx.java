/*
 * Exposes IStreamsService as RxJava types with responses parsed into StreamModel: each method
 * defers one callback call inside a create block, so a request starts on subscription and again
 * for every subscriber. Single results come from SingleRequestCallback with StreamModel.class,
 * uploads emit Long values through ObservableProgressRequestCallback, and bind and destroy finish
 * through CompletableRequestCallback with no value.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.ObservableProgressRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.videos.StreamModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public class StreamsServiceRx implements IStreamsServiceRx {

    /**
     * Does the HTTP work; this class adds no state beyond it and the Gson used to parse responses.
     */
    private IStreamsService streamsService;
    private Gson gson;

    public StreamsServiceRx(@NonNull IStreamsService streamsService, @NonNull Gson gson) {
        this.streamsService = streamsService;
        this.gson = gson;
    }

    @Override
    public Single<StreamModel> create(@NonNull String videoToken, @NonNull File videoFile, @Nullable Map<String, String> params) {
        // The file overload; StreamsService wraps its callback, so a successful upload also
        // records the upload-end analytics event.
        return Single.create(emitter -> streamsService.create(videoToken, videoFile, params, new SingleRequestCallback<>(emitter, gson, StreamModel.class)));
    }

    @Override
    public Single<StreamModel> create(@NonNull String videoToken) {
        // The empty-form create: parsed the same way, but with no upload and no analytics event.
        return Single.create(emitter -> streamsService.create(videoToken, new SingleRequestCallback<>(emitter, gson, StreamModel.class)));
    }

    @Override
    public Observable<Long> attachImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull File imageFile) {
        // The image attach reaches its callback unwrapped and records no upload-end event, unlike
        // attachVideo below.
        return Observable.create(emitter -> streamsService.attachImage(videoToken, streamToken, imageFile, new ObservableProgressRequestCallback(emitter)));
    }

    @Override
    public Observable<Long> attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File videoFile) {
        return Observable.create(emitter -> streamsService.attachVideo(videoToken, streamToken, videoFile, new ObservableProgressRequestCallback(emitter)));
    }

    @Override
    public Completable bind(@NonNull String videoToken, @NonNull String streamToken, Map<String, String> tagData, String uploadId) {
        // Completes with no value once the part numbers and ETags in tagData, and uploadId if it
        // is not null, have been sent.
        return Completable.create(emitter -> streamsService.bind(videoToken, streamToken, tagData, uploadId, new CompletableRequestCallback(emitter, gson)));
    }

    @Override
    public Completable destroy(@NonNull String videoToken, @NonNull String streamToken) {
        // destroy sends DELETE on the same stream URL that get reads.
        return Completable.create(emitter -> streamsService.destroy(videoToken, streamToken, new CompletableRequestCallback(emitter, gson)));
    }
}
