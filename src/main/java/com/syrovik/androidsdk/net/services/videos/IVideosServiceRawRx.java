/*
 * Declares video operations in RxJava form, each run as a Single or Completable instead of taking
 * a Callback. Every result except destroy's arrives as a plain String rather than a parsed model.
 * destroy returns a Completable, which only signals success or error.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.videos.VideoModel;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.util.Map;

public interface IVideosServiceRawRx {
    @NonNull
    Single<String> index(@Nullable Map<String, String> argsMap);

    @NonNull
    Single<String> get(@NonNull String tokenOrKey);

    @NonNull
    Single<String> getVideoUrl(@NonNull String tokenOrKey);

    @NonNull
    Single<String> getImageUrl(@NonNull String tokenOrKey);

    @NonNull
    Single<String> update(@NonNull String tokenOrKey, @NonNull Map<String, String> argsMap);

    @NonNull
    Single<String> update(@NonNull VideoModel model);

    @NonNull
    Single<String> update(@NonNull String videoToken, @NonNull String modelInJson);

    @NonNull
    Completable destroy(@NonNull String tokenOrKey);

    @NonNull
    Single<String> createReadyForStreaming(@Nullable final Map<String, String> argsMap);

    @NonNull
    Single<String> create(@Nullable Map<String, String> argsMap);

    /**
     * Emits a single String for the whole file rather than reporting part by part.
     */
    @NonNull
    Single<String> create(@NonNull File file, @Nullable Map<String, String> argsMap);
}
