package com.syrovik.androidsdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * What every screen's config has: the extra arguments sent with uploads and the cache to record into.
 */
public abstract class BaseConfig {
    /**
     * Null until a subclass sets it, so getExtraArgs may return null.
     */
    protected HashMap<String, String> extraArgs;
    protected CacheConfig cacheConfig;

    protected BaseConfig(@NonNull Context context) {
        // Every config starts with the default cache folder and limits.
        this.cacheConfig = CacheConfig.getDefault(context);
    }

    public HashMap<String, String> getExtraArgs() {
        return extraArgs;
    }

    @NonNull
    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }
}
