package com.syrovik.androidsdk.net.services.images;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.images.Image;
import com.syrovik.androidsdk.net.models.images.ImageDetails;

import java.io.File;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Rx image API with responses parsed into models.
 */
public interface IImageServiceRx {
    /**
     * Creates the image, uploads the file in one form post or in 5 MiB parts, then confirms it;
     * emits the upload's progress.
     */
    Observable<MediaRequest> create(@NonNull File file, @Nullable Map<String, String> argsMap);

    /**
     * Looks the image up by token or key and yields its ImageDetails parsed from the response.
     */
    Single<ImageDetails> get(@NonNull String tokenOrKey);

    /**
     * Uploads the parts from partNumber on to the given URLs, then confirms the image.
     */
    Observable<MediaRequest> continueUploading(@NonNull File file, @NonNull List<String> uris, @NonNull String uploadId,
                                               int partNumber, @NonNull String imageToken, @Nullable Image image);
}
