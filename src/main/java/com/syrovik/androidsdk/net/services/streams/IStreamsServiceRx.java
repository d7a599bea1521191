/*
 * Reactive stream API whose results are parsed into StreamModel; the two create overloads differ
 * in whether a video file and extra form fields are uploaded with the new stream. The attach
 * methods return Observables of Long values for an upload, while bind and destroy signal only
 * completion or error.
 */
package com.syrovik.androidsdk.net.services.streams;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.videos.StreamModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public interface IStreamsServiceRx {
    Single<StreamModel> create(@NonNull String videoToken, @NonNull File videoFile, @Nullable Map<String, String> params);

    Single<StreamModel> create(@NonNull String videoToken);

    Observable<Long> attachImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull File imageFile);

    Observable<Long> attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File videoFile);

    Completable bind(@NonNull String videoToken, @NonNull String streamToken, Map<String, String> tagData, String uploadId);

    Completable destroy(@NonNull String videoToken, @NonNull String streamToken);
}
