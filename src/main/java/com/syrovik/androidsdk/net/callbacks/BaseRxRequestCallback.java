/*
 * Adapts an OkHttp Callback into a callback that receives a parsed model. A transport failure goes
 * straight to onError, and a non-2xx response becomes a ResponseException. A 2xx response is first
 * offered to processSuccessfulResponse; if that does not claim it, parseModel turns the body into
 * a model according to modelClass and passes it to onNext. Subclasses supply onNext and onError,
 * and parse problems are routed back through onFailure so they also end in onError.
 */
package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.ZRecordingModelConverter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

public abstract class BaseRxRequestCallback<T> implements Callback {
    /**
     * One shared instance is reused for every null parse result, so its stack trace points at
     * class initialisation rather than at the failing request.
     */
    protected static final IOException EMPTY_JSON_EXCEPTION = new IOException("json is null or empty");

    protected Gson gson;
    protected Type modelClass;

    public BaseRxRequestCallback(Gson gson, Type modelClass) {
        this.gson = gson;
        this.modelClass = modelClass;
    }

    protected abstract void onError(Throwable exception);

    protected abstract void onNext(T model);

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException exception) {
        onError(exception);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        if (response.isSuccessful()) {
            // A subclass that handles the response itself skips body parsing
            if (processSuccessfulResponse(response)) {
                return;
            }

            try {
                ResponseBody body = response.body();
                T model = parseModel(body);
                if (model != null) {
                    onNext(model);
                } else {
                    // A null model, whether from a missing body or from Gson reading an empty
                    // string, is reported through onFailure like a parse error, so an overriding
                    // onFailure sees it too.
                    onFailure(call, EMPTY_JSON_EXCEPTION);
                }
            } catch (JsonSyntaxException | IOException exception) {
                // Only the exception's toString text survives, as the new message; the original
                // exception is not attached as the cause.
                onFailure(call, new IOException(exception.toString()));
            } finally {
                // A returned InputStream stays open for its subscriber, which closes it when done;
                // every other body is closed here.
                if (!modelClass.equals(InputStream.class)) {
                    Util.closeQuietly(response);
                }
            }
        } else {
            // Non-2xx responses are never parsed; their body is closed unread.
            Util.closeQuietly(response);
            onFailure(call, new ResponseException(response.code(), response.message()));
        }
    }

    /**
     * Returns false by default, so the base class parses every 2xx body.
     */
    protected boolean processSuccessfulResponse(@NonNull Response response) {
        return false;
    }

    @Nullable
    protected T parseModel(@Nullable ResponseBody body) throws IOException, JsonSyntaxException {
        if (body == null) return null;
        if (modelClass.equals(InputStream.class)) {
            return (T) body.byteStream();
        } else if (modelClass.equals(String.class)){
            return (T) body.string();
        }  else {
            String bodyString = body.string();
            // The converter returns null unless modelClass is exactly VideoModel and the JSON has
            // a "video" object; on null, the Gson parse below reads the whole body.
            T model = ZRecordingModelConverter.fromJson(bodyString, modelClass);
            if (model == null) {
                model = gson.fromJson(bodyString, modelClass);
            }
            return model;
        }
    }
}
