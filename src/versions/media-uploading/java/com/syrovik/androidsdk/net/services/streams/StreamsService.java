/*
 * Builds OkHttp requests for a stream resource that belongs to a video, each addressed by a
 * ZUrlHelper URL built with the app token, and hands every request to the inherited enqueue,
 * returning its Call. File uploads send the file as a multipart "file" part wrapped in
 * ProgressRequestBody, which receives the caller's callback only when it is a ProgressCallback.
 * Video uploads wrap the caller's callback so that a successful response first logs an upload-end
 * analytics event and is then passed on. Binding confirms a multipart upload by posting part ETags
 * and an upload id.
 */
package com.syrovik.androidsdk.net.services.streams;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.net.ProgressRequestBody;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.callbacks.ProgressCallback;
import com.syrovik.androidsdk.net.services.BaseService;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields of its own; appToken and context used below come from BaseService through the
 * constructor.
 */
public class StreamsService extends BaseService implements IStreamsService {

    public StreamsService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    public @NonNull
    Call create(@NonNull String videoTokenOrKey, @NonNull Callback callback) {
        // An empty form body gives the POST the non-null body OkHttp requires, so the stream is
        // created with no file and no fields.
        FormBody.Builder body = new FormBody.Builder();

        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareCreateStreamUrl(appToken, videoTokenOrKey).build())
                .post(body.build())
                .build();

        return enqueue(request, callback);
    }

    @Override
    public @NonNull
    Call create(@NonNull String videoTokenOrKey, @NonNull File videoFile, @Nullable Map<String, String> argsMap, final @NonNull Callback callback) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareCreateStreamUrl(appToken, videoTokenOrKey);

        // Stays null unless the caller's callback also implements ProgressCallback, in which case
        // the upload body reports byte progress straight to it.
        ProgressCallback progressCallback = null;
        if (callback instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) callback;
        }

        bodyBuilder.addFormDataPart("file", videoFile.getName(), new ProgressRequestBody(videoTokenOrKey, videoFile, progressCallback));

        // Each extra argument becomes its own text form part after the file part; values are
        // trimmed, and a null value is sent as the text "null" because of String.valueOf.
        if (!ValidationHelper.isNullOrEmpty(argsMap)) {
            Set<String> keys = argsMap.keySet();
            for (String key : keys) {
                bodyBuilder.addFormDataPart(key, String.valueOf(argsMap.get(key)).trim());
            }
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build());

        // Wraps the caller's callback rather than passing it straight on, so analytics can be
        // recorded on success while every event still reaches the caller.
        return enqueue(requestBuilder.build(), new ProgressCallback() {
            @Override
            public void onProgressUpdate(@NonNull String videoTokenOrKey, @NonNull File file, long numBytes, long totalBytes) {
                // Progress is forwarded only when the caller implements ProgressCallback; a plain
                // Callback gets just failure and response.
                super.onProgressUpdate(videoTokenOrKey, file, numBytes, totalBytes);
                if (callback instanceof ProgressCallback) {
                    ((ProgressCallback) callback).onProgressUpdate(videoTokenOrKey, file, numBytes, totalBytes);
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Only 2xx responses count as a finished upload; the event is logged before the
                // response is handed on, so it is recorded even if the caller's handler throws.
                if (response.isSuccessful()) {
                    Syrovik.getInstance(StreamsService.this.context).analyticsManager().addUploadingEndEvent();
                }

                // Non-2xx responses are forwarded as well, so the caller must check the status
                // code itself.
                callback.onResponse(call, response);
            }
        });
    }

    @Override
    public @NonNull
    Call attachImage(@NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey, @NonNull File imageFile, @NonNull Callback callback) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        ProgressCallback progressCallback = null;
        if (callback instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) callback;
        }

        bodyBuilder.addFormDataPart("file", imageFile.getName(), new ProgressRequestBody(videoTokenOrKey, imageFile, progressCallback));

        Request.Builder requestBuilder = new Request.Builder()
                .url(ZUrlHelper.prepareImageAttachStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey).build())
                .post(bodyBuilder.build());

        // Unlike attachVideo, the caller's callback is used directly, so image attachments log no
        // upload-end analytics event.
        return enqueue(requestBuilder.build(), callback);
    }

    @Override
    public @NonNull
    Call attachVideo(@NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey, @NonNull File videoFile, final @NonNull Callback callback) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        ProgressCallback progressCallback = null;
        if (callback instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) callback;
        }

        bodyBuilder.addFormDataPart("file", videoFile.getName(), new ProgressRequestBody(videoTokenOrKey, videoFile, progressCallback));

        Request.Builder requestBuilder = new Request.Builder()
                .url(ZUrlHelper.prepareVideoAttachStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey).build())
                .post(bodyBuilder.build());

        // Same wrapping as in create with a file: progress is forwarded when supported, analytics
        // are logged on 2xx, and every response and failure is passed on.
        return enqueue(requestBuilder.build(), new ProgressCallback() {
            @Override
            public void onProgressUpdate(@NonNull String videoTokenOrKey, @NonNull File file, long numBytes, long totalBytes) {
                super.onProgressUpdate(videoTokenOrKey, file, numBytes, totalBytes);
                if (callback instanceof ProgressCallback) {
                    ((ProgressCallback) callback).onProgressUpdate(videoTokenOrKey, file, numBytes, totalBytes);
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    Syrovik.getInstance(StreamsService.this.context).analyticsManager().addUploadingEndEvent();
                }

                callback.onResponse(call, response);
            }
        });
    }

    @Override
    public @NonNull
    Call get(@NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey, @NonNull Callback callback) {
        // Shares its URL with destroy; only the HTTP method, GET here and DELETE there, tells the
        // two actions apart.
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareActionOnStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey).build())
                .get()
                .build();

        return enqueue(request, callback);
    }

    @Override
    public @NonNull
    Call bind(@NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey, Map<String, String> partsTagData, String uploadId, @NonNull Callback callback) {
        // Binding is the confirmation step of a multipart upload; all the work happens in confirm.
        return confirm(videoTokenOrKey, streamTokenOrKey, partsTagData, uploadId, callback);
    }

    /**
     * Confirms a multipart upload by sending the ETag of every uploaded part together with the upload id.
     */
    private Call confirm(@NonNull String tokenOrKey, @NonNull String streamToken, Map<String, String> partsTagData, String uploadId, @NonNull Callback callback) {
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareConfirmVideoUrl(appToken, tokenOrKey, streamToken);

        // Stays empty when partsTagData is null or empty, in which case parts is sent as "[]".
        JSONArray jsonArray = new JSONArray();

        try {
            if (!ValidationHelper.isNullOrEmpty(partsTagData)) {
                Set<String> keys = partsTagData.keySet();

                // Array order follows the map's iteration order, not numeric part order, and each
                // value must be non-null because it is trimmed. Example: {"1": " abc "} gives
                // [{"ETag":"abc","PartNumber":"1"}], with PartNumber kept as a string.
                for (String key : keys) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ETag", partsTagData.get(key).trim());
                    jsonObject.put("PartNumber", key);

                    jsonArray.put(jsonObject);
                }
            }
        } catch (JSONException e) {
            // A failed put is only logged; the request still goes out with whatever parts were
            // added before the failure.
            e.printStackTrace();
        }

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // The JSON array travels as the text of a single form field, not as a JSON request body.
        bodyBuilder.add("parts", String.valueOf(jsonArray).trim());
        // uploadId must be non-null, since it is trimmed here before the request is built.
        bodyBuilder.add("uploadId", uploadId.trim());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build())
                .build();

        return enqueue(request, callback);
    }

    @Override
    public @NonNull
    Call index(@NonNull String videoTokenOrKey, @Nullable Map<String, String> argsMap, @NonNull Callback callback) {
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareIndexStreamUrl(appToken, videoTokenOrKey);

        if (!ValidationHelper.isNullOrEmpty(argsMap)) {
            Set<String> keys = argsMap.keySet();
            for (String key : keys) {
                // addQueryParameter percent-encodes each trimmed value and appends it after any
                // parameters the helper already set; for example {"page": "2"} adds page=2.
                urlBuilder.addQueryParameter(key, String.valueOf(argsMap.get(key)).trim());
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();

        return enqueue(request, callback);
    }

    @Override
    public @NonNull
    Call downloadVideo(@NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey, @NonNull Callback callback) {
        // Only builds a GET to the video download URL; reading the response body is left to the
        // caller's callback.
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareDownloadVideoFromStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey).build())
                .get()
                .build();

        return enqueue(request, callback);
    }

    @Override
    public @NonNull
    Call downloadImage(@NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey, @NonNull Callback callback) {
        // Same as downloadVideo but against the image download URL.
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareDownloadImageFromStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey).build())
                .get()
                .build();

        return enqueue(request, callback);
    }

    @Override
    public @NonNull
    Call destroy(@NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey, @NonNull Callback callback) {
        // Sends DELETE to the same URL that get reads from.
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareActionOnStreamUrl(appToken, videoTokenOrKey, streamTokenOrKey).build())
                .delete()
                .build();

        return enqueue(request, callback);
    }
}
