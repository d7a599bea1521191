/*
 * Gson model of an image stream that reads only its token, null when the JSON lacks it.
 */
package com.syrovik.androidsdk.net.models.images;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class ImageStream extends BaseApiModel {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
