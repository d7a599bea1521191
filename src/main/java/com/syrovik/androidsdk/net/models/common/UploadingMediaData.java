/*
 * Tracks a multipart upload: a string-to-string tag map, an upload id, the list of URIs still to
 * upload and a count of parts already uploaded. Every field is mutable through its setter.
 */
package com.syrovik.androidsdk.net.models.common;

import java.util.List;
import java.util.Map;

public class UploadingMediaData {
    private Map<String, String> tagList;
    private String uploadId;
    private List<String> urisForUploading;
    private int uploadedParts;

    /**
     * Stores the given map and list references without copying them, so later changes by the
     * caller show through the getters. Nothing checks that uploadedParts fits the size of
     * urisForUploading, or that any argument is non-null.
     */
    public UploadingMediaData(Map<String, String> tagList, String uploadId, List<String> urisForUploading, int uploadedParts) {
        this.urisForUploading = urisForUploading;
        this.uploadedParts = uploadedParts;
        this.tagList = tagList;
        this.uploadId = uploadId;
    }

    public Map<String, String> getTagList() {
        return tagList;
    }

    public void setTagList(Map<String, String> tagList) {
        this.tagList = tagList;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public List<String> getUrisForUploading() {
        return urisForUploading;
    }

    public void setUrisForUploading(List<String> urisForUploading) {
        this.urisForUploading = urisForUploading;
    }

    public int getUploadedParts() {
        return uploadedParts;
    }

    public void setUploadedParts(int uploadedParts) {
        this.uploadedParts = uploadedParts;
    }
}
