/*
 * Represents a folder together with its file items and requires a non-empty list. The first item
 * supplies the folder's modification time and preview path, and the size comes from
 * FileUtils.folderSize over the whole folder. getFiles returns a copy of the list.
 */
package com.syrovik.androidsdk.fileselector.items;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderItem extends BaseItem {

    private List<FileItem> files;

    @SuppressLint("CheckResult")
    public FolderItem(@NonNull File file, @NonNull List<FileItem> files) {
        super(file);

        // The check is needed because the code below reads files.get(0).
        if (files.size() == 0) {
            throw new RuntimeException("Files list should not be empty.");
        }

        // The list is kept by reference, not copied.
        this.files = files;

        this.lastModified = files.get(0).getFile().lastModified();
        this.size = FileUtils.folderSize(file);
    }

    public int getFilesCount() {
        return files.size();
    }

    public String getPreviewPath() {
        return files.get(0).getPath();
    }

    public List<FileItem> getFiles() {
        return new ArrayList<>(files);
    }
}
