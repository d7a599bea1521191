/*
 * Gson wrapper for an answer that holds an audio under "audio"; getAudio is null without that key.
 */
package com.syrovik.androidsdk.net.models.audios;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class AudioDetails extends BaseApiModel {
    @SerializedName("audio")
    private Audio audio;

    public Audio getAudio() {
        return audio;
    }
}
