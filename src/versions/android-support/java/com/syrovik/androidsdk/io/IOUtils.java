package com.syrovik.androidsdk.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The IOUtils class that contains useful methods for IO operations on Android.
 */
public class IOUtils {

    public static final String TAG = IOUtils.class.getSimpleName();

    /**
     * Compared against getAvailableExternalMemorySize, which reports MB, so this stands for 100 MB.
     */
    public static final int DEFAULT_MIN_AVAILABLE_FREE_SPACE = 100;

    @Deprecated
    public static final String DEFAULT_RECORDER_CACHE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/Syrovik/Recorder";
    @Deprecated
    public static final int DEFAULT_MAX_RECORDER_VIDEOS_COUNT = 5;
    /**
     * 512 MB in bytes. 1024 * 1024 * 512 = 536870912, which fits in an int.
     */
    @Deprecated
    public static final int DEFAULT_MAX_RECORDER_VIDEOS_SIZE = 1024 * 1024 * 512;

    @Deprecated
    public static final String DEFAULT_PLAYER_CACHE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/Syrovik/Player";
    @Deprecated
    public static final int DEFAULT_MAX_PLAYER_VIDEOS_COUNT = 5;
    @Deprecated
    public static final int DEFAULT_MAX_PLAYER_VIDEOS_SIZE = 1024 * 1024 * 512;

    /**
     * The method returns generated name for the new video.
     */
    public static String getVideoFileName() {
        return "Z_VIDEO_" + DateTimeUtils.getDateFormatted() + ".mp4";
    }

    /**
     * The method returns generated name for the new video.
     */
    public static String getVideoFileName(String token) {
        return token + "_Z_VIDEO_" + DateTimeUtils.getDateFormatted() + ".mp4";
    }

    /**
     * The method returns generated name for the new cover.
     */
    public static String getSnapshotFileName() {
        return "Z_COVER_" + DateTimeUtils.getDateFormatted() + ".png";
    }

    /**
     * The method returns true if folder is filled, in other case false.
     */
    public static boolean isCacheFilled(File cacheFolder) {
        // The cache counts as full when any one limit is reached: the number of entries, the total
        // size in bytes, or the free external space.
        return (cacheFolder.listFiles() != null &&
                cacheFolder.listFiles().length >= Syrovik.getMaxCachedVideosCount()) ||
                folderSize(cacheFolder) > Syrovik.getMaxCacheSize() ||
                getAvailableExternalMemorySize() < DEFAULT_MIN_AVAILABLE_FREE_SPACE;
    }

    /**
     * The method returns folder size in bytes.
     */
    public static long folderSize(File folder) {
        long lenght = 0;
        // listFiles returns null when the path is not a directory or cannot be read; that is
        // counted as 0 bytes.
        File[] files = folder.listFiles();
        if (files == null)
            return lenght;
        for (File file : files) {
            if (file.isFile())
                lenght += file.length();
            else
                lenght += folderSize(file);
        }
        return lenght;
    }

    /**
     * The method delete last modified file at input folder.
     */
    public static boolean deleteLastFile(File cacheFolder) {
        // Unlike the other methods, this does not check for null, so a path that is not a
        // directory throws here.
        File[] videos = cacheFolder.listFiles();
        if (videos.length > 0) {
            File selectedFile = videos[0];
            for (File video : videos) {
                // Picks the file with the largest lastModified, i.e. the newest. With equal times
                // the first one listed is kept.
                if (selectedFile.lastModified() < video.lastModified())
                    selectedFile = video;
            }

            return selectedFile.delete();
        }

        // An empty folder has nothing left to free.
        Log.e(TAG, "No free space left.");
        return false;
    }

    /**
     * The method returns available memory size in MB.
     */
    public static int getAvailableExternalMemorySize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Block count times block size gives bytes, done in long so it does not overflow; the
        // value is then given in whole MB.
        return (int) (availableBlocks * blockSize / (1024 * 1024));
    }

    /**
     * Converts bytes to KB, and further to MB when large enough.
     */
    public static int formatSize(long size) {
        // The unit depends on the size: below 1024 the result is bytes; 2048 gives 2 (KB); 5242880
        // gives 5 (MB). Values stop at MB, so the int cast holds about 2 PB.
        if (size >= 1024) {
            size = size / 1024;
            if (size >= 1024)
                size = size / 1024;
        }
        return (int) size;
    }

    /**
     * The method returns the mime type of the resource.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Returns null for URLs with no extension or an unknown one.
        if (!ValidationHelper.isNullOrEmpty(extension))
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type;
    }

    /**
     * The method saves bitmap to the cache folder and return new file path.
     */
    public static String saveSnapshot(Bitmap bmp) {
        FileOutputStream out = null;
        String path = Syrovik.getCacheFolder() + File.separator + getSnapshotFileName();

        try {
            out = new FileOutputStream(path);
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(IOUtils.TAG, e.toString());
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e(IOUtils.TAG, e.toString());
            }
        }
        // The path is returned even if the write failed, so the file may be missing or incomplete.
        return path;
    }

    /**
     * The method searches for the  video in player and recorder cache folder.
     */
    @Nullable
    public static File findVideoInCache(@NonNull Context context, @NonNull String token) {
        // The recorder cache is searched before the player cache.
        File file = findVideoInFolder(Syrovik.getInstance(context).getRecorderCacheFolder(), token);
        if (file == null) {
            file = findVideoInFolder(Syrovik.getInstance(context).getPlayerCacheFolder(), token);
        }
        return file;
    }

    @Nullable
    public static File findVideoInFolder(@NonNull File folder, @NonNull String token) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) {
                    File found = findVideoInFolder(file, token);
                    if (found != null)
                        return found;
                } else {
                    String path = file.getPath();
                    // Matches any file whose full path contains the token, and skips in-progress
                    // ".download" files. Because this is a substring match, a folder name can also
                    // match.
                    if (path.contains(token) && !path.contains(".download"))
                        return file;
                }
            }
        }
        return null;
    }
}
