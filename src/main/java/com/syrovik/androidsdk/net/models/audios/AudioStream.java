/*
 * Gson model of an audio stream that reads only its token, null when the JSON lacks it.
 */
package com.syrovik.androidsdk.net.models.audios;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class AudioStream extends BaseApiModel {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
