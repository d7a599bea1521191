/*
 * Describes one stored recording and where its upload stands, as a row of the recordings_info
 * table. Room builds rows through the full constructor, while new recordings are made with the
 * short one, which leaves the id at 0 and every status flag false. The recording file, cover shot,
 * extra arguments and file type have no setters, so they stay as given at construction. The token,
 * the status flags and the part-upload fields (URIs, part count, upload id, stream token) are
 * changed through setters as an upload moves on.
 */
package com.syrovik.androidsdk.db.impl.room.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * A recording to upload and the state of its upload. fileType: 1 video, 2 audio, 4 image.
 */
@Entity(tableName = "recordings_info")
public class RecordingInfo implements Serializable {
    private String token;
    private int fileType;
    private boolean uploaded;
    private boolean verified;
    private boolean processed;
    private boolean failed;
    private File recording;
    private File coverShot;
    private HashMap<String, String> extraArgs;
    private List<String> urisForUploading;
    private int uploadedParts;
    private String uploadId;
    private String streamToken;
    @PrimaryKey(autoGenerate = true)
    private int id;

    public RecordingInfo(int id, String token, boolean uploaded, boolean verified, boolean processed, boolean failed,
                         File recording, File coverShot, HashMap<String, String> extraArgs, int fileType,
                         List<String> urisForUploading, int uploadedParts, String uploadId, String streamToken) {
        // Delegates first, so the four fixed fields are set in one place for both constructors.
        this(recording, coverShot, extraArgs, fileType);
        this.id = id;
        this.token = token;
        this.uploaded = uploaded;
        this.verified = verified;
        this.processed = processed;
        this.failed = failed;
        this.urisForUploading = urisForUploading;
        this.uploadedParts = uploadedParts;
        this.uploadId = uploadId;
        this.streamToken = streamToken;
    }

    /**
     * Hidden from Room; used to create a recording that has not been stored yet.
     */
    @Ignore
    public RecordingInfo(@NonNull File recording, @Nullable File coverShot, @Nullable HashMap<String, String> extraArgs, int fileType) {
        this.recording = recording;
        this.coverShot = coverShot;
        this.extraArgs = extraArgs;
        this.fileType = fileType;
    }

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getFileType() {
        return fileType;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public File getRecording() {
        return recording;
    }

    public File getCoverShot() {
        return coverShot;
    }

    public HashMap<String, String> getExtraArgs() {
        return extraArgs;
    }

    /**
     * Returns the stored list itself, so changes made to it by a caller show up in this object.
     */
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

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getStreamToken() {
        return streamToken;
    }

    public void setStreamToken(String streamToken) {
        this.streamToken = streamToken;
    }
}
