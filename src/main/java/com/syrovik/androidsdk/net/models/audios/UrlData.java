/*
 * Pairs a URL with a MediaFields object, read by Gson from the keys "url" and "fields".
 */
package com.syrovik.androidsdk.net.models.audios;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.common.MediaFields;

public class UrlData {

    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @SerializedName("url")
    private String url;

    @SerializedName("fields")
    private MediaFields fields;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public MediaFields getFields() {
        return fields;
    }

    public void setFields(MediaFields fields) {
        this.fields = fields;
    }
}
