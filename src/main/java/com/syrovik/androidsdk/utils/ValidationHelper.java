/*
 * Null-or-empty checks for maps and bundles, so callers can treat a missing collection like one
 * with no entries.
 */
package com.syrovik.androidsdk.utils;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Map;

public final class ValidationHelper {
    private ValidationHelper() {
    }

    public static boolean isNullOrEmpty(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(@Nullable Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }
}
