/*
 * Represents one file in the selector. Its modification time and length are read once at
 * construction, and it carries an optional info message and duration. Equality and hash code
 * depend only on the File, so two items for the same file are equal whatever their other fields
 * hold.
 */
package com.syrovik.androidsdk.fileselector.items;

import androidx.annotation.NonNull;

import java.io.File;

public class FileItem extends BaseItem {

    private String infoMessage;
    private long durationMillis;

    public FileItem(@NonNull File file) {
        super(file);
        // These values are snapshots, so later changes to the file on disk are not reflected. A
        // missing file gives 0 for both.
        this.lastModified = getFile().lastModified();
        this.size = getFile().length();
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof FileItem)) {
            return false;
        }

        return getFile().equals(((FileItem) obj).getFile());
    }

    @Override
    public int hashCode() {
        return getFile().hashCode();
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    public void setInfoMessage(String infoMessage) {
        this.infoMessage = infoMessage;
    }
}
