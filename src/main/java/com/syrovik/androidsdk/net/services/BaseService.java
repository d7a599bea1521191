package com.syrovik.androidsdk.net.services;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Root of the REST services: holds the app token they build URLs with and sends their requests
 * through the shared client.
 */
public abstract class BaseService {
    protected static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected final Context context;
    protected final String appToken;
    protected final OkHttpClient client;
    protected final Gson gson;

    public BaseService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson) {
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        this.client = client;
        this.gson = gson;
    }

    @NonNull
    protected Call enqueue(@NonNull Request request, @NonNull Callback callback) {
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }
}
