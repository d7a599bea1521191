/*
 * Holds the file selector's settings, filled in through the nested Builder because the constructor
 * is private. The media type starts as TYPE_VIDEO and the duration limit as 0. The extra arguments
 * are stored in the field inherited from BaseConfig.
 */
package com.syrovik.androidsdk.fileselector;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.BaseConfig;
import com.syrovik.androidsdk.callbacks.IFileSelectorCallback;
import com.syrovik.androidsdk.fileselector.items.BaseItem;

import java.util.HashMap;

/**
 * What the file selector lists and how it uploads.
 */
public class FileSelectorConfig extends BaseConfig {
    private IFileSelectorCallback callback;
    private int mediaType = BaseItem.TYPE_VIDEO;
    private boolean shouldAllowMultipleSelection;
    private long maxDuration;

    private FileSelectorConfig(@NonNull Context context) {
        super(context);
    }

    @Nullable
    public IFileSelectorCallback getCallback() {
        return callback;
    }

    /**
     * The kinds of file listed: BaseItem type flags.
     */
    public int getMediaType() {
        // Flags combine by OR; for example TYPE_VIDEO | TYPE_IMAGE is 5.
        return mediaType;
    }

    public boolean getShouldAllowMultipleSelection() {
        return shouldAllowMultipleSelection;
    }

    /**
     * Files longer than this, in milliseconds, are marked; 0 for no limit.
     */
    public long getMaxDuration() {
        return maxDuration;
    }

    public static class Builder {
        private final FileSelectorConfig config;

        public Builder(@NonNull Context context) {
            config = new FileSelectorConfig(context);
        }

        public Builder callback(@Nullable IFileSelectorCallback callback) {
            config.callback = callback;
            return this;
        }

        public Builder mediaType(int mediaType) {
            config.mediaType = mediaType;
            return this;
        }

        public Builder allowMultipleSelection(boolean allow) {
            config.shouldAllowMultipleSelection = allow;
            return this;
        }

        public Builder maxDuration(long maxDurationMillis) {
            config.maxDuration = maxDurationMillis;
            return this;
        }

        public Builder extraArgs(@Nullable HashMap<String, String> extraArgs) {
            config.extraArgs = extraArgs;
            return this;
        }

        /**
         * Returns the same instance the builder has been filling, so any builder call made after
         * build also changes the returned config.
         */
        public FileSelectorConfig build() {
            return config;
        }
    }
}
