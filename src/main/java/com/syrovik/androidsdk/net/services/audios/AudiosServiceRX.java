/*
 * Adapts each IAudiosService call to an RxJava Single, Completable or Observable. Each create
 * lambda runs once per subscription, so every subscriber sends its own request. The callback
 * classes turn the OkHttp response into emitter events, with Gson for parsing.
 */
package com.syrovik.androidsdk.net.services.audios;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.ObservableMediaRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.audios.Audio;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.common.MediaRequest;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * decorator for AudiosService
 */
public class AudiosServiceRX implements IAudiosServiceRX {

    /**
     * Every call is delegated to this service, which does the actual requests.
     */
    private IAudiosService audiosService;
    private Gson gson;

    public AudiosServiceRX(@NonNull IAudiosService audiosService, @NonNull Gson gson) {
        this.audiosService = audiosService;
        this.gson = gson;
    }

    @Override
    public Single<List<ContentModel>> index(@Nullable Map<String, String> argsMap) {
        return Single.create(emitter -> {
            // The TypeToken lets Gson read the response as a list of Audio objects.
            Type listType = new TypeToken<ArrayList<Audio>>() {
            }.getType();
            audiosService.index(argsMap, new SingleRequestCallback(emitter, gson, listType));
        });
    }

    @Override
    public Completable destroy(@NonNull String tokenOrKey) {
        // Only completion or error is signalled, with no value.
        return Completable.create(emitter -> audiosService.destroy(tokenOrKey, new CompletableRequestCallback(emitter, gson)));
    }

    @Override
    public Single<AudioDetails> get(@NonNull String tokenOrKey) {
        return Single.create(emitter -> audiosService.get(tokenOrKey, new SingleRequestCallback(emitter, gson, AudioDetails.class)));
    }


    @Override
    public Observable<MediaRequest> create(@NonNull final File file, @Nullable Map<String, String> argsMap) {
        // An Observable lets the callback pass on more than one MediaRequest during a single
        // upload.
        return Observable.create(emitter -> audiosService.create(file, argsMap, new ObservableMediaRequestCallback(emitter)));
    }


    @Override
    public Single<AudioDetails> update(@NonNull AudioDetails model) {
        return Single.create(emitter -> audiosService.update(model, new SingleRequestCallback(emitter, gson, AudioDetails.class)));
    }

    @Override
    public Single<String> source(@NonNull String tokenOrKey) {
        // fromCallable builds the URL when the Single is subscribed to, not when this method is
        // called.
        return Single.fromCallable(audiosService.source(tokenOrKey));
    }

    @Override
    public Single<String> getAudioUrl(@NonNull String tokenOrKey) {
        return Single.fromCallable(audiosService.getAudioUrl(tokenOrKey));
    }

    @NonNull
    @Override
    public Observable<MediaRequest> continueUploading(@NonNull final File file, @NonNull final List<String> uris, @NonNull final String uploadId,
                                                      int partNumber, @NonNull final String audioToken, @NonNull final Audio audioModel) {

        // Resumes a multipart upload with the values held in UploadingMediaData, and emits through
        // the same kind of callback as create.
        return Observable.create(emitter -> audiosService.continueUploading(file, uris, uploadId, partNumber, audioToken, audioModel,
                new ObservableMediaRequestCallback(emitter))
        );
    }
}
