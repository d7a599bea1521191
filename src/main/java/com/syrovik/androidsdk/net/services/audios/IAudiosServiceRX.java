/*
 * Mirrors the callback audio API with parsed results. Lookups return a Single: index gives a list
 * of ContentModel, get and update give AudioDetails, and source and getAudioUrl give strings.
 * destroy returns a Completable that carries no value. create and continueUploading return
 * Observables of MediaRequest and can emit several items before they end. update takes only a
 * whole AudioDetails model, unlike the callback API's map and JSON overloads.
 */
package com.syrovik.androidsdk.net.services.audios;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.audios.Audio;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.common.MediaRequest;

import java.io.File;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Rx audio API with responses parsed into models.
 */
public interface IAudiosServiceRX {
    Single<List<ContentModel>> index(@Nullable Map<String, String> argsMap);

    Completable destroy(@NonNull String tokenOrKey);

    Single<AudioDetails> get(@NonNull String tokenOrKey);

    Observable<MediaRequest> create(@NonNull File file, @Nullable Map<String, String> argsMap);

    Single<AudioDetails> update(@NonNull AudioDetails model);

    Single<String> source(@NonNull String tokenOrKey);

    Single<String> getAudioUrl(@NonNull String tokenOrKey);

    @NonNull
    Observable<MediaRequest> continueUploading(@NonNull File file, @NonNull List<String> uris, @NonNull String uploadId,
                                               int partNumber, @NonNull String audioToken, @NonNull Audio audioModel);
}
