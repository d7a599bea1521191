/*
 * Reactive form of four stream operations: create yields the response as a raw String rather than
 * a parsed model, the attach methods emit Long values during an upload, and bind signals only
 * completion or error.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public interface IStreamsServiceRawRx {
    Single<String> create(@NonNull String videoToken);

    Observable<Long> attachImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull File imageFile);

    Observable<Long> attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File videoFile);

    Completable bind(@NonNull String videoToken, @NonNull String streamToken, Map<String, String> tagData, String uploadId);
}
