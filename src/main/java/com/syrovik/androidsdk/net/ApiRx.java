/*
 * Offers Rx facades over five REST areas. The video, stream and audio facades wrap the callback
 * services of the given Api and share them. The auth and image facades are built directly from the
 * context, app token, client and Gson, and do not go through Api.
 */
package com.syrovik.androidsdk.net;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.services.audios.AudiosServiceRX;
import com.syrovik.androidsdk.net.services.audios.IAudiosServiceRX;
import com.syrovik.androidsdk.net.services.auth.AuthServiceRx;
import com.syrovik.androidsdk.net.services.auth.IAuthServiceRx;
import com.syrovik.androidsdk.net.services.images.IImageServiceRx;
import com.syrovik.androidsdk.net.services.images.ImageServiceRx;
import com.syrovik.androidsdk.net.services.streams.IStreamsServiceRx;
import com.syrovik.androidsdk.net.services.streams.StreamsServiceRx;
import com.syrovik.androidsdk.net.services.videos.IVideosServiceRx;
import com.syrovik.androidsdk.net.services.videos.VideosServiceRx;

import okhttp3.OkHttpClient;

/**
 * The Rx REST services, answering with models, over the callback services of one app token.
 */
public class ApiRx {
    private final IVideosServiceRx videos;
    private final IStreamsServiceRx streams;
    private final IAudiosServiceRX audios;
    private final IAuthServiceRx auth;
    private final IImageServiceRx images;

    public ApiRx(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson,
                 @NonNull Api api) {
        videos = new VideosServiceRx(api.videos(), gson);
        streams = new StreamsServiceRx(api.streams(), gson);
        audios = new AudiosServiceRX(api.audios(), gson);
        // The context, token, client and Gson parameters are used only by these two services.
        auth = new AuthServiceRx(context, appToken, client, gson);
        images = new ImageServiceRx(context, appToken, client, gson);
    }

    public IVideosServiceRx videos() {
        return videos;
    }

    public IStreamsServiceRx streams() {
        return streams;
    }

    public IAudiosServiceRX audios() {
        return audios;
    }

    public IAuthServiceRx auth() {
        return auth;
    }

    public IImageServiceRx images() {
        return images;
    }
}
