/*
 * Holds the recordings folder and its limits on file count and bytes. getDefault uses a syrovik
 * folder under the app's cache dir, with 5 files and 512 MiB.
 */
package com.syrovik.androidsdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Where recordings are kept and how many, or how many bytes of them, may stay there.
 */
public class CacheConfig {
    private static final int DEFAULT_MAX_FILES_COUNT = 5;
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes.
     */
    private static final long DEFAULT_MAX_SIZE = 512L * 1024 * 1024;

    private final File cacheRoot;
    private final int maxFilesCount;
    private final long maxSize;

    /**
     * The limits are not checked and are kept as given.
     */
    public CacheConfig(@NonNull File cacheRoot, int maxFilesCount, long maxSize) {
        this.cacheRoot = cacheRoot;
        this.maxFilesCount = maxFilesCount;
        this.maxSize = maxSize;
    }

    @NonNull
    public static CacheConfig getDefault(@NonNull Context context) {
        return new CacheConfig(new File(context.getCacheDir(), "syrovik"), DEFAULT_MAX_FILES_COUNT, DEFAULT_MAX_SIZE);
    }

    /**
     * The folder, made if missing.
     */
    @NonNull
    public File getCacheRoot() {
        // Each call tries again to make the folder. The result is ignored, so the path is returned
        // even if the folder could not be made.
        cacheRoot.mkdirs();
        return cacheRoot;
    }

    public int getMaxFilesCount() {
        return maxFilesCount;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
