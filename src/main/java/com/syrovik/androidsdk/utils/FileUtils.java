package com.syrovik.androidsdk.utils;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.CacheConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes the oldest files of the cache until it is within its count and size limits.
     */
    public static void clearCacheIfNeeded(@NonNull CacheConfig config) {
        File[] files = config.getCacheRoot().listFiles(File::isFile);
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        int count = files.length;
        for (File file : files) {
            if (count <= config.getMaxFilesCount() && size <= config.getMaxSize()) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                count--;
                size -= length;
            }
        }
    }
}
