/*
 * Holds a video together with its stream. Gson maps the JSON keys "video" and "stream" onto the
 * two fields, and the constructor builds the same pair in code. There are no setters, so the pair
 * is fixed once created.
 */
package com.syrovik.androidsdk.net.models;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.videos.StreamModel;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

public class VideoReadyForStreamingModel extends BaseApiModel {
    @SerializedName("video")
    private VideoModel videoModel;

    @SerializedName("stream")
    private StreamModel streamModel;

    public VideoReadyForStreamingModel(VideoModel videoModel, StreamModel streamModel) {
        this.videoModel = videoModel;
        this.streamModel = streamModel;
    }

    public VideoModel getVideoModel() {
        return videoModel;
    }

    public StreamModel getStreamModel() {
        return streamModel;
    }
}
