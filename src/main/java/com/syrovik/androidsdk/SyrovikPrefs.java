/*
 * Stores the session as one Gson JSON string under a fixed key in the private syrovik preferences
 * file, and reads it back as a SessionModel.
 */
package com.syrovik.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.models.auth.SessionModel;

/**
 * The SDK's stored state: the session, kept as JSON in the app's shared preferences.
 */
public class SyrovikPrefs {
    private static final String FILE_NAME = "syrovik";
    private static final String KEY_SESSION = "session";

    private final SharedPreferences preferences;
    private final Gson gson;

    public SyrovikPrefs(@NonNull Context context, @NonNull Gson gson) {
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        this.gson = gson;
    }

    @Nullable
    public SessionModel getSession() {
        // A missing key gives null, which AuthRepository takes to mean no stored session.
        String json = preferences.getString(KEY_SESSION, null);
        return json == null ? null : gson.fromJson(json, SessionModel.class);
    }

    public void putSession(@NonNull SessionModel session) {
        // apply updates memory at once and writes to disk in the background, so a getSession call
        // right after already sees the new session.
        preferences.edit().putString(KEY_SESSION, gson.toJson(session)).apply();
    }
}
