/*
 * Creates the callback-based video, stream and audio services once, from one app token, HTTP
 * client and Gson. The same instances are returned on every call, so wrappers built over them,
 * such as the Rx facades, all share these services. The stream service is the only one created
 * without the ISyrovik argument.
 */
package com.syrovik.androidsdk.net;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.ISyrovik;
import com.syrovik.androidsdk.net.services.audios.AudiosService;
import com.syrovik.androidsdk.net.services.audios.IAudiosService;
import com.syrovik.androidsdk.net.services.streams.IStreamsService;
import com.syrovik.androidsdk.net.services.streams.StreamsService;
import com.syrovik.androidsdk.net.services.videos.IVideosService;
import com.syrovik.androidsdk.net.services.videos.VideosService;

import okhttp3.OkHttpClient;

/**
 * The callback-based REST services for one app token.
 */
public class Api {
    private final IVideosService videos;
    private final IStreamsService streams;
    private final IAudiosService audios;

    public Api(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson,
               @NonNull ISyrovik syrovik) {
        videos = new VideosService(context, appToken, client, gson, syrovik);
        streams = new StreamsService(context, appToken, client, gson);
        audios = new AudiosService(context, appToken, client, gson, syrovik);
    }

    public IVideosService videos() {
        return videos;
    }

    public IStreamsService streams() {
        return streams;
    }

    public IAudiosService audios() {
        return audios;
    }
}
