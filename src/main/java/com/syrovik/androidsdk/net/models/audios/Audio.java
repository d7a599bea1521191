/*
 * Gson model of one audio: the shared content fields from BaseContentModel plus its
 * "original_stream" object and its duration. Either is null when the JSON leaves it out.
 */
package com.syrovik.androidsdk.net.models.audios;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.common.BaseContentModel;

public class Audio extends BaseContentModel {
    @SerializedName("original_stream")
    private AudioStream originalStream;

    /**
     * Length in seconds.
     */
    @SerializedName("duration")
    private Number duration;

    public AudioStream getOriginalStream() {
        return originalStream;
    }

    public Number getDuration() {
        return duration;
    }
}
