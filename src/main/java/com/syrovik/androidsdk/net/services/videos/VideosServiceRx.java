/*
 * Adapts the callback-based IVideosService to RxJava and has the shared Gson parse responses into
 * video models. Request methods defer the service call to subscribe, so each subscriber starts its
 * own request. They hand the emitter to a SingleRequestCallback along with the target class or
 * Type, or to a CompletableRequestCallback for deletion. File uploads and continued uploads return
 * an Observable fed by ObservableMediaRequestCallback, so one subscription can receive a sequence
 * of MediaRequest items. URL lookups call the service immediately and defer only the Callable it
 * returns.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrovik.androidsdk.net.callbacks.CompletableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.ObservableMediaRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideosServiceRx implements IVideosServiceRx {
    private IVideosService videosService;
    private Gson gson;

    public VideosServiceRx(@NonNull IVideosService videosService, @NonNull Gson gson) {
        this.videosService = videosService;
        this.gson = gson;
    }

    @NonNull
    @Override
    public Single<List<ContentModel>> index(@Nullable final Map<String, String> argsMap) {
        return Single.create(new SingleOnSubscribe<List<ContentModel>>() {
            @Override
            public void subscribe(SingleEmitter<List<ContentModel>> emitter) {
                // The anonymous TypeToken subclass keeps the generic element type that erasure
                // would drop, so Gson can build an ArrayList of VideoModel from a JSON array. It
                // is rebuilt on each subscription.
                Type listType = new TypeToken<ArrayList<VideoModel>>() {
                }.getType();
                videosService.index(argsMap, new SingleRequestCallback<>(emitter, gson, listType));
            }
        });
    }

    @NonNull
    @Override
    public Single<ContentModel> get(@NonNull final String tokenOrKey) {
        return Single.create(new SingleOnSubscribe<ContentModel>() {
            @Override
            public void subscribe(SingleEmitter<ContentModel> emitter) {
                // The class passed to the callback decides what Gson builds, and here the single
                // result is parsed as VideoModel.
                videosService.get(tokenOrKey, new SingleRequestCallback<>(emitter, gson, VideoModel.class));
            }
        });
    }

    @Override
    @NonNull
    public Single<String> getVideoUrl(@NonNull String tokenOrKey) {
        return Single.fromCallable(videosService.getVideoUrl(tokenOrKey));
    }

    @Override
    @NonNull
    public Single<String> getImageUrl(@NonNull String tokenOrKey) {
        return Single.fromCallable(videosService.getImageUrl(tokenOrKey));
    }

    @NonNull
    @Override
    public Single<VideoModel> update(@NonNull final String tokenOrKey, @NonNull final Map<String, String> argsMap) {
        return Single.create(new SingleOnSubscribe<VideoModel>() {
            @Override
            public void subscribe(SingleEmitter<VideoModel> emitter) {
                videosService.update(tokenOrKey, argsMap, new SingleRequestCallback(emitter, gson, VideoModel.class));
            }
        });
    }

    @NonNull
    @Override
    public Single<ContentModel> update(@NonNull final VideoModel model) {
        return Single.create(new SingleOnSubscribe<ContentModel>() {
            @Override
            public void subscribe(SingleEmitter<ContentModel> emitter) {
                videosService.update(model, new SingleRequestCallback(emitter, gson, VideoModel.class));
            }
        });
    }

    @NonNull
    @Override
    public Completable destroy(@NonNull final String tokenOrKey) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                videosService.destroy(tokenOrKey, new CompletableRequestCallback(emitter, gson));
            }
        });
    }

    @NonNull
    @Override
    public Single<VideoReadyForStreamingModel> createReadyForStreaming(@Nullable final Map<String, String> argsMap) {
        // As in the raw wrapper, args is built at call time with flash_recording="true" first, so
        // caller entries override it. Here the response is parsed as VideoReadyForStreamingModel
        // rather than VideoModel.
        final HashMap<String, String> args = new HashMap<>();
        args.put("flash_recording", String.valueOf(true));

        if (argsMap != null) {
            args.putAll(argsMap);
        }

        return Single.create(new SingleOnSubscribe<VideoReadyForStreamingModel>() {
            @Override
            public void subscribe(SingleEmitter<VideoReadyForStreamingModel> emitter) {
                videosService.create(args, new SingleRequestCallback(emitter, gson, VideoReadyForStreamingModel.class));
            }
        });
    }

    @Override
    @NonNull
    public Single<VideoModel> create(@Nullable final Map<String, String> argsMap) {
        return Single.create(new SingleOnSubscribe<VideoModel>() {
            @Override
            public void subscribe(SingleEmitter<VideoModel> emitter) {
                videosService.create(argsMap, new SingleRequestCallback(emitter, gson, VideoModel.class));
            }
        });
    }

    @Override
    @NonNull
    public Observable<MediaRequest> create(@NonNull final File videoFile, @Nullable final Map<String, String> argsMap) {
        // The upload starts inside subscribe, so subscribing twice starts two uploads of the same
        // file.
        return Observable.create(new ObservableOnSubscribe<MediaRequest>() {
            @Override
            public void subscribe(ObservableEmitter<MediaRequest> emitter) {
                videosService.create(videoFile, argsMap, new ObservableMediaRequestCallback(emitter));
            }
        });
    }

    @Override
    @NonNull
    public Observable<MediaRequest> continueUploading(@NonNull final File file, @NonNull final List<String> uris,
                                                      @NonNull final String uploadId, final int partNumber,
                                                      @NonNull final String videoToken, @NonNull final VideoModel videoModel) {
        return Observable.create(new ObservableOnSubscribe<MediaRequest>() {
            @Override
            public void subscribe(ObservableEmitter<MediaRequest> emitter) {
                // Every argument is passed through unchanged. This class keeps no upload state of
                // its own, so the caller must supply all of these values.
                videosService.continueUploading(file, uris, uploadId, partNumber, videoToken, videoModel, new ObservableMediaRequestCallback(emitter));
            }
        });
    }
}
