package com.syrovik.androidsdk.net.services;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.exceptions.ResponseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Root of the REST services: holds the app token they build URLs with and sends their requests
 * through the shared client. A request that gets no answer fails with a ResponseException whose
 * status is LOST_CONNECTION.
 */
public abstract class BaseService {
    /**
     * Status of the ResponseException for a request that got no answer; negative, so it cannot
     * clash with an HTTP status code.
     */
    public static final int LOST_CONNECTION = -999;

    /**
     * Files are uploaded in parts of 5 MB; the last part takes the rest of the file.
     */
    protected static final int PART_SIZE = 5242880;

    /**
     * Content type for request bodies that carry raw JSON text.
     */
    protected static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected final Context context;
    protected final String appToken;
    protected final OkHttpClient client;
    protected final Gson gson;

    public BaseService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson) {
        // Keeps the application context, so a long-lived service does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        this.client = client;
        this.gson = gson;
    }

    @NonNull
    protected Call enqueue(@NonNull Request request, @NonNull Callback callback) {
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A cancelled call passes its IOException through unchanged, so callers can tell
                // cancellation apart from a lost connection.
                callback.onFailure(call, call.isCanceled() ? e : lostConnection(e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Every HTTP status reaches this method, error codes included; checking it is left
                // to the callback.
                callback.onResponse(call, response);
            }
        });
        return call;
    }

    /**
     * A call to the URL that is never sent, failed at once with the given cause, for a request that
     * cannot be built.
     */
    @NonNull
    protected Call fail(@NonNull String url, @NonNull IOException cause, @NonNull Callback callback) {
        // The call is built only so that there is a Call to report and return; it is never sent.
        // onFailure runs on the calling thread before this method returns.
        Call call = client.newCall(new Request.Builder().url(url).build());
        callback.onFailure(call, cause);
        return call;
    }

    @NonNull
    protected Response execute(@NonNull Request request) throws IOException {
        try {
            // A server error still returns a Response; only transport failures become
            // LOST_CONNECTION.
            return client.newCall(request).execute();
        } catch (IOException e) {
            throw lostConnection(e);
        }
    }

    private static ResponseException lostConnection(IOException e) {
        // ResponseException is an IOException, so it can go wherever the original exception would.
        // The original stays attached as the cause.
        ResponseException exception = new ResponseException(LOST_CONNECTION, e.toString());
        exception.initCause(e);
        return exception;
    }
}
