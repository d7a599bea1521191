/*
 * Helpers for the media files the SDK writes. They make timestamped names for videos, pictures and
 * audio, read a clip's duration, write JPEG bytes, and measure and trim a cache folder. The trim
 * takes CacheConfig's root folder and its file-count and byte limits, and deletes the oldest files
 * first. Failures are logged through ZLog and returned as 0 or false rather than thrown.
 */
package com.syrovik.androidsdk.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.CacheConfig;
import com.syrovik.androidsdk.log.ZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public final class FileUtils {
    /**
     * Each step up the table is a factor of 1024, and formatSize stops at the last entry.
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FileUtils() {
    }

    @NonNull
    public static String getVideoFileName() {
        return fileName("VID", "mp4");
    }

    @NonNull
    public static String getImageFileName() {
        return fileName("IMG", "jpg");
    }

    @NonNull
    public static String getAudioFileName() {
        return fileName("AUD", "m4a");
    }

    private static String fileName(String prefix, String extension) {
        // The pattern runs down to milliseconds, so names made within the same second still
        // differ. A new formatter per call means no SimpleDateFormat is shared between threads,
        // and Locale.US keeps the digits ASCII.
        return prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + extension;
    }

    /**
     * The media's length in milliseconds, or 0 where it can't be read.
     */
    public static long getDurationMillis(@NonNull Uri uri, @NonNull Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration key holds milliseconds as text. A missing value gives 0, and
            // non-numeric text throws NumberFormatException, which the catch below turns into 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            ZLog.e(e, "getDurationMillis:%s", uri);
            return 0;
        } finally {
            try {
                // Runs on every path so the retriever's native resources are freed. release
                // declares IOException on newer platforms, hence both catches.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                ZLog.e(e);
            }
        }
    }

    public static boolean saveImage(@NonNull byte[] data, @NonNull String path) {
        // Overwrites any existing file, and try-with-resources closes the stream even when the
        // write fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            ZLog.e(e, "saveImage:%s", path);
            return false;
        }
    }

    /**
     * The bytes of the files in a folder and its subfolders.
     */
    public static long folderSize(@NonNull File folder) {
        // listFiles returns null when the path is not a folder or cannot be read, and that counts
        // as 0 bytes.
        File[] files = folder.listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                // Subfolders are summed recursively.
                size += file.isDirectory() ? folderSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * A size in the largest unit that keeps it at 1 or more, such as "1.5 MB".
     */
    @NonNull
    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // For example, 1536 is divided once to 1.5, giving "1.5 KB". 500 is never divided and
        // prints as "500 B" with no decimals.
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.1f %s", size, SIZE_UNITS[unit]);
    }

    /**
     * Deletes the oldest files of the cache until it is within its count and size limits.
     */
    public static void clearCacheIfNeeded(@NonNull CacheConfig config) {
        // Only plain files are listed, so subfolders are neither counted nor deleted.
        File[] files = config.getCacheRoot().listFiles(File::isFile);
        if (files == null) {
            return;
        }
        // The sort puts the oldest first, so the loop below removes the least recently modified
        // files first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        int count = files.length;
        // Example: with five files, a limit of three and size within its limit, the two oldest are
        // deleted. A delete that fails leaves count and size unchanged, and the loop moves on to
        // the next file.
        for (File file : files) {
            if (count <= config.getMaxFilesCount() && size <= config.getMaxSize()) {
                break;
            }
            // The length is read before deleting, since a deleted file reports length 0.
            long length = file.length();
            if (file.delete()) {
                count--;
                size -= length;
            }
        }
    }
}
