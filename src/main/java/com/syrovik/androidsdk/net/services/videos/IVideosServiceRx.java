/*
 * Declares the typed RxJava video operations. Results of list, get, update and create arrive as
 * parsed models such as ContentModel and VideoModel, while destroy returns a Completable and the
 * two URL getters return plain Strings. File uploads return an Observable of MediaRequest instead
 * of a Single, so they can emit more than once while an upload runs. continueUploading takes the
 * same part URLs, upload id and starting part number as the callback version.
 */
package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IVideosServiceRx {

    @NonNull
    Single<List<ContentModel>> index(@Nullable Map<String, String> argsMap);

    @NonNull
    Single<ContentModel> get(@NonNull String tokenOrKey);

    @NonNull
    Single<String> getVideoUrl(@NonNull String tokenOrKey);

    @NonNull
    Single<String> getImageUrl(@NonNull String tokenOrKey);

    /**
     * Unlike the model-based update, this one yields a VideoModel rather than a ContentModel.
     */
    @NonNull
    Single<VideoModel> update(@NonNull String tokenOrKey, @NonNull Map<String, String> argsMap);

    @NonNull
    Single<ContentModel> update(@NonNull VideoModel model);

    @NonNull
    Completable destroy(@NonNull String tokenOrKey);

    @NonNull
    Single<VideoReadyForStreamingModel> createReadyForStreaming(@Nullable final Map<String, String> argsMap);

    @NonNull
    Single<VideoModel> create(@Nullable Map<String, String> argsMap);

    @NonNull
    Observable<MediaRequest> create(@NonNull File file, @Nullable Map<String, String> argsMap);
    @NonNull
    Observable<MediaRequest> continueUploading(@NonNull File file, @NonNull List<String> uris, @NonNull String uploadId,
                                               int partNumber, @NonNull String videoToken, @NonNull VideoModel videoModel);
}
