/*
 * Wraps the callback-based IVideosService in RxJava types and asks for every result as a plain
 * String rather than a video model. Each request method returns a Single or Completable whose
 * subscribe step makes the matching service call. It builds a SingleRequestCallback or
 * CompletableRequestCallback from the emitter and the shared Gson. Nothing is sent until
 * subscription, and each subscription sends its own request. The two URL methods are different:
 * they call the service at once and wrap the Callable it returns.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideosServiceRawRx implements IVideosServiceRawRx {
    private IVideosService videosService;
    private Gson gson;

    public VideosServiceRawRx(@NonNull IVideosService videosService, @NonNull Gson gson) {
        this.videosService = videosService;
        this.gson = gson;
    }

    @Override
    @NonNull
    public Single<String> index(@Nullable final Map<String, String> argsMap) {
        // The index request is made inside subscribe, once per subscriber; a null argsMap is
        // passed through to the service as is.
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                // String.class is the target type given to the callback, so the emitter gets the
                // response as text instead of a parsed model.
                videosService.index(argsMap, new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }

    @Override
    @NonNull
    public Single<String> get(@NonNull final String tokenOrKey) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                videosService.get(tokenOrKey, new SingleRequestCallback<>(emitter, gson, String.class));
            }
        });
    }

    @Override
    @NonNull
    public Single<String> getVideoUrl(@NonNull String tokenOrKey) {
        // getVideoUrl runs now, when this method is called. Only the Callable it returns is
        // deferred until subscription, and it runs again for each subscriber.
        return Single.fromCallable(videosService.getVideoUrl(tokenOrKey));
    }

    @Override
    @NonNull
    public Single<String> getImageUrl(@NonNull String tokenOrKey) {
        return Single.fromCallable(videosService.getImageUrl(tokenOrKey));
    }

    @Override
    @NonNull
    public Single<String> update(@NonNull final String tokenOrKey, @NonNull final Map<String, String> argsMap) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                videosService.update(tokenOrKey, argsMap, new SingleRequestCallback(emitter, gson, String.class));
            }
        });
    }

    @Override
    @NonNull
    public Single<String> update(@NonNull final VideoModel model) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                videosService.update(model, new SingleRequestCallback(emitter, gson, String.class));
            }
        });
    }

    @Override
    @NonNull
    public Single<String> update(@NonNull String videoToken, @NonNull final String modelInJson) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                videosService.update(videoToken, modelInJson, new SingleRequestCallback(emitter, gson, String.class));
            }
        });
    }

    @Override
    @NonNull
    public Completable destroy(@NonNull final String tokenOrKey) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                // The Completable carries no value; the callback only signals completion or an
                // error to the emitter.
                videosService.destroy(tokenOrKey, new CompletableRequestCallback(emitter, gson));
            }
        });
    }

    @Override
    @NonNull
    public Single<String> createReadyForStreaming(@Nullable final Map<String, String> argsMap) {
        // The map is built once, when this method is called, so every subscriber sends the same
        // args. flash_recording goes in first and caller entries are added after it, so a caller
        // value wins: {flash_recording=false} sends "false", while null or an empty map sends
        // "true".
        final HashMap<String, String> args = new HashMap<>();
        args.put("flash_recording", String.valueOf(true));

        if (argsMap != null) {
            args.putAll(argsMap);
        }

        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                videosService.create(args, new SingleRequestCallback(emitter, gson, String.class));
            }
        });
    }

    @Override
    @NonNull
    public Single<String> create(@Nullable final Map<String, String> argsMap) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                videosService.create(argsMap, new SingleRequestCallback(emitter, gson, String.class));
            }
        });
    }

    @Override
    @NonNull
    public Single<String> create(@NonNull final File videoFile, @Nullable final Map<String, String> argsMap) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                // A file upload here still ends in one String, while the typed wrapper streams
                // MediaRequest items through an Observable.
                videosService.create(videoFile, argsMap, new SingleRequestCallback(emitter, gson, String.class));
            }
        });
    }
}
