package com.syrovik.androidsdk.net.models.common;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The upload URLs of a multipart upload, keyed by part number in order, with its upload id.
 */
public class PartsUrlData {
    /**
     * Part number to upload URL; the upload service sends parts in the order of this map's
     * values().
     */
    @SerializedName("url")
    private Map<String, String> url;

    /**
     * Sent back with the collected ETags when the multipart upload is confirmed.
     */
    @SerializedName("upload_id")
    private String uploadId;

    public Map<String, String> getUrl() {
        return url;
    }

    public String getUploadId() {
        return uploadId;
    }
}
