package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The host app's view of the file selector, set in FileSelectorConfig.
 */
public interface IFileSelectorCallback extends IActionCallback {
    /**
     * The paths of the files handed to the uploader.
     */
    void uploadSelected(@NonNull List<String> paths);
}
