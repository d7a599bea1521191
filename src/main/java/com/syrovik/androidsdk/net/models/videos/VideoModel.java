/*
 * A video: the shared content fields plus its "original_stream" object parsed as a StreamModel,
 * null when absent.
 */
package com.syrovik.androidsdk.net.models.videos;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.common.BaseContentModel;

public class VideoModel extends BaseContentModel {
    @SerializedName("original_stream")
    private StreamModel originalStream;

    public StreamModel getOriginalStream() {
        return originalStream;
    }
}
