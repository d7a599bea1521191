package com.syrovik.androidsdk.fileselector.items;

import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the media files on the device's shared storage.
 */
public final class ItemLoader {
    private ItemLoader() {
    }

    /**
     * The folders of shared storage that hold files of the given kinds (BaseItem type flags, such
     * as TYPE_VIDEO | TYPE_IMAGE), each with those files.
     */
    @WorkerThread
    @NonNull
    public static List<FolderItem> prepareFolders(int mediaType) {
        List<FolderItem> folders = new ArrayList<>();
        // Walks the whole shared storage tree, which needs storage read permission.
        collect(Environment.getExternalStorageDirectory(), mediaType, folders);
        return folders;
    }

    private static void collect(File folder, int mediaType, List<FolderItem> folders) {
        File[] children = folder.listFiles();
        // listFiles returns null for an unreadable folder or on an I/O error; such a folder and
        // its subtree are skipped.
        if (children == null) {
            return;
        }
        // Sorted by path so the order is the same between scans.
        Arrays.sort(children);
        List<FileItem> files = new ArrayList<>();
        for (File child : children) {
            if (child.isDirectory()) {
                // Hidden folders are skipped along with their subtrees, but hidden files are still
                // checked by extension.
                if (!child.isHidden()) {
                    collect(child, mediaType, folders);
                }
            } else if ((BaseItem.typeOf(child) & mediaType) != 0) {
                files.add(new FileItem(child));
            }
        }
        if (!files.isEmpty()) {
            // Subfolders are added before their parent because recursion runs first. A folder with
            // no matching files is left out, though its subfolders were still visited.
            folders.add(new FolderItem(folder, files));
        }
    }
}
