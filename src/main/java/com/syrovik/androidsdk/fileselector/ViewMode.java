package com.syrovik.androidsdk.fileselector;

/**
 * View mode of the list of folders/files shown by the FileSelectorFragment.
 */
public enum ViewMode {
    /**
     * The fragment toggles between exactly these two values.
     */
    GRID, LIST
}
