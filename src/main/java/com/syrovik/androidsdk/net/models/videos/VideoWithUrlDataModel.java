package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

/**
 * Answer to the video create-for-upload call: the video.
 */
public class VideoWithUrlDataModel extends BaseApiModel {
    /**
     * Null when the answer has no "video" object.
     */
    @SerializedName("video")
    private VideoModel video;

    public VideoModel getVideo() {
        return video;
    }
}
