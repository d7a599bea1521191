package com.syrovik.androidsdk.net.services.videos;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.models.videos.VideoModel;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Client API for Syrovik's video endpoints
 */
@SuppressWarnings("unused")
public interface IVideosService {

    /**
     * Used to retrieve multiple video objects.
     *
     * @param callback used to receive update or failure notification
     */
    public @NonNull
    Call index(@Nullable Map<String, String> argsMap, @NonNull Callback callback);

    /**
     * Used to retrieve the details of an existing Video.
     *
     * @param callback used to receive update or failure notification
     */
    public @NonNull
    Call get(@NonNull String videoTokenOrKey, @NonNull Callback callback);

    /**
     * Returns a Callable rather than a Call, so the URL is worked out only when the caller runs
     * it, on a thread of the caller's choosing.
     */
    public @NonNull
    Callable<String> getVideoUrl(@NonNull String videoTokenOrKey);

    /**
     * Like getVideoUrl, the image URL is produced only when the returned Callable is run.
     */
    public @NonNull
    Callable<String> getImageUrl(@NonNull String videoTokenOrKey);
    
    /**
     * Updating the details of an existing video.
     *
     * @param callback used to receive update or failure notification
     */
    public @NonNull
    Call update(@NonNull String videoTokenOrKey, @NonNull Map<String, String> argsMap, @NonNull Callback callback);

    /**
     * Updating the details of an existing video.
     *
     * @param callback used to receive update or failure notification
     */
    public @NonNull
    Call update(@NonNull VideoModel videoModel, @NonNull Callback callback);

    /**
     * Updating the details of an existing video.
     *
     * @param callback used to receive update or failure notification
     */
    public @NonNull
    Call update(@NonNull String videoTokenOrKey, @NonNull String data, @NonNull Callback callback);

    /**
     * Removes a video from Syrovik's servers.
     *
     * @param callback used to receive update or failure notification
     */
    public @NonNull
    Call destroy(@NonNull String videoTokenOrKey, @NonNull Callback callback);

    /**
     * To create a video record into which the media items uploaded through the SDK or directly by the browser can be placed in future.
     *
     * @param callback used to receive update or failure notification
     */
    public @NonNull
    Call create(@Nullable Map<String, String> argsMap, @NonNull Callback callback);

    /**
     * To create a video record into which the media items uploaded through the SDK or directly by the browser can be placed in future.
     *
     * @param callback used to receive update or failure notification
     */
    public @NonNull
    Call create(@NonNull File videoFile, @Nullable Map<String, String> argsMap, @NonNull Callback callback);

    /**
     * To create a video record into which the media items uploaded through the SDK or directly by the browser can be placed in future.
     *
     * @param callback used to receive update or failure notification
     */
    public @NonNull
    Call createAndBind(@NonNull File videoFile, @Nullable Map<String, String> argsMap, @NonNull Callback callback);

    /**
     * Resumes a multipart upload of the given file.
     */
    public @NonNull
    Call continueUploading(@NonNull File videoFile, @NonNull List<String> uploadIds, @NonNull String localMediaToken, @NonNull int partsNeeded, @NonNull String uploadId, @NonNull VideoModel videoModel, boolean isVideo, @NonNull Callback callback);
}
