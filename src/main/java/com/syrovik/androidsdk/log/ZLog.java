/*
 * Writes every message to logcat under one fixed tag, through static methods only.
 */
package com.syrovik.androidsdk.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The SDK's log: messages are String.format patterns, written to logcat under one tag.
 */
public final class ZLog {
    private static final String TAG = "Syrovik";

    private ZLog() {
    }

    public static void d(@NonNull String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void e(@NonNull String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void e(@Nullable Throwable throwable) {
        // String.valueOf gives "null" for a null throwable, so the message is never null.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void e(@Nullable Throwable throwable, @NonNull String message, Object... args) {
        Log.e(TAG, format(message, args), throwable);
    }

    private static String format(String message, Object... args) {
        // Without arguments the message is logged as written, so text like "100% done" is not run
        // through String.format as a pattern.
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
