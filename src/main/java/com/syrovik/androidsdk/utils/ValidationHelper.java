package com.syrovik.androidsdk.utils;

import androidx.annotation.Nullable;

import java.util.Map;

public final class ValidationHelper {
    private ValidationHelper() {
    }

    public static boolean isNullOrEmpty(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
