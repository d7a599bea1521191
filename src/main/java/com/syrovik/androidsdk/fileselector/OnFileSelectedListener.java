package com.syrovik.androidsdk.fileselector;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.fileselector.items.FileItem;

/**
 * Callback that intended to notify about file has been selected to upload to Syrovik.
 */
public interface OnFileSelectedListener {
    /**
     * Called with the single file to upload when it is picked.
     */
    void onFileSelected(@NonNull FileItem fileItem);
}
