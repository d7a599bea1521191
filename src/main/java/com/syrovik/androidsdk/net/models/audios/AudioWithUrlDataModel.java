/*
 * Gson wrapper that reads a response's "url_data" object into PartsUrlData, which holds the part
 * upload URLs and the multipart upload id.
 */
package com.syrovik.androidsdk.net.models.audios;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.common.PartsUrlData;

public class AudioWithUrlDataModel extends BaseApiModel {
    @SerializedName("url_data")
    private PartsUrlData urlData;

    public PartsUrlData getUrlData() {
        return urlData;
    }
}
