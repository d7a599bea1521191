/*
 * Wraps a file for the selector and classifies it by extension into one of three media flags. The
 * flags are distinct powers of two, so a set of wanted kinds fits in one int and is tested with a
 * bitwise AND. The last-modified time and size are written only by subclasses and stay 0
 * otherwise.
 */
package com.syrovik.androidsdk.fileselector.items;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

/**
 * A file or folder shown by the file selector.
 */
public abstract class BaseItem implements Serializable {
    /**
     * Bit flags: TYPE_VIDEO | TYPE_AUDIO is 3, and (3 & TYPE_IMAGE) is 0.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_IMAGE = 4;

    private final File file;
    protected long lastModified;
    protected long size;

    protected BaseItem(@NonNull File file) {
        this.file = file;
    }

    /**
     * The media kind of a file by its extension: TYPE_VIDEO, TYPE_AUDIO, TYPE_IMAGE, or 0.
     */
    public static int typeOf(@NonNull File file) {
        // Lowercasing with Locale.US keeps the match independent of the device locale, so
        // "CLIP.MP4" becomes "clip.mp4" and gives TYPE_VIDEO.
        String name = file.getName().toLowerCase(Locale.US);
        // With no dot, lastIndexOf gives -1 and the whole name is compared, so a file named
        // "notes" gives 0.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "mp4":
            case "3gp":
            case "mkv":
            case "webm":
            case "mov":
                return TYPE_VIDEO;
            case "m4a":
            case "aac":
            case "mp3":
            case "wav":
            case "ogg":
                return TYPE_AUDIO;
            case "jpg":
            case "jpeg":
            case "png":
            case "webp":
                return TYPE_IMAGE;
            default:
                return 0;
        }
    }

    @NonNull
    public File getFile() {
        return file;
    }

    @NonNull
    public String getPath() {
        return file.getPath();
    }

    @NonNull
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @NonNull
    public String getName() {
        return file.getName();
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public int getFileType() {
        // Worked out again from the name on each call; nothing is cached.
        return typeOf(file);
    }
}
