/*
 * Offers raw-response Rx facades for videos and streams only, each wrapping the matching callback
 * service taken from the given Api. No audio facade is made here.
 */
package com.syrovik.androidsdk.net;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.services.streams.IStreamsServiceRawRx;
import com.syrovik.androidsdk.net.services.streams.StreamsServiceRawRx;
import com.syrovik.androidsdk.net.services.videos.IVideosServiceRawRx;
import com.syrovik.androidsdk.net.services.videos.VideosServiceRawRx;

/**
 * The Rx REST services that answer with the response body as it came.
 */
public class ApiRawRx {
    private final IVideosServiceRawRx videos;
    private final IStreamsServiceRawRx streams;

    public ApiRawRx(@NonNull Api api, @NonNull Gson gson) {
        videos = new VideosServiceRawRx(api.videos(), gson);
        streams = new StreamsServiceRawRx(api.streams(), gson);
    }

    public IVideosServiceRawRx videos() {
        return videos;
    }

    public IStreamsServiceRawRx streams() {
        return streams;
    }
}
