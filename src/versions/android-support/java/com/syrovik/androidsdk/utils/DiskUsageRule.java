/*
 * Extends the video cache library's LRU disk usage so the cache is limited by both file count and
 * total bytes.
 */
package com.syrovik.androidsdk.utils;

import com.danikula.videocache.file.LruDiskUsage;

import java.io.File;

public class DiskUsageRule extends LruDiskUsage {

    private int maxFilesCount;
    private long maxCacheSizeBytes;

    public DiskUsageRule(int count, long size) {
        super();
        this.maxFilesCount = count;
        this.maxCacheSizeBytes = size;
    }

    /**
     * Return false if we need to trim first oldest file
     */
    @Override
    protected boolean accept(File file, long totalSize, int totalCount) {
        // Reaching a limit exactly is still accepted; exceeding either one rejects.
        return totalCount <= maxFilesCount && totalSize <= maxCacheSizeBytes;
    }
}
