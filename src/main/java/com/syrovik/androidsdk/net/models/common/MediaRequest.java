/*
 * Groups a ContentModel with a progress count and an UploadingMediaData, forming one mutable
 * holder for a media transfer.
 */
package com.syrovik.androidsdk.net.models.common;

import com.syrovik.androidsdk.net.models.ContentModel;

public class MediaRequest {
    private ContentModel media;
    /**
     * Stored as given; the class does not limit its range or tie it to the uploading data.
     */
    private long progress;
    private UploadingMediaData uploadingData;

    public MediaRequest(ContentModel media, long progress, UploadingMediaData uploadingData) {
        this.media = media;
        this.progress = progress;
        this.uploadingData = uploadingData;
    }

    public ContentModel getMedia() {
        return media;
    }

    public void setMedia(ContentModel media) {
        this.media = media;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public UploadingMediaData getUploadingData() {
        return uploadingData;
    }

    public void setUploadingData(UploadingMediaData uploadingData) {
        this.uploadingData = uploadingData;
    }
}
