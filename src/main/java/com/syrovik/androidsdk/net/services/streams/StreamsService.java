/*
 * Implements the stream calls on top of BaseService: every method builds an OkHttp Request on a
 * URL that ZUrlHelper prepares from the app token and the given tokens, then returns the Call from
 * the inherited enqueue. Uploads put the file in a multipart "file" part through
 * ProgressRequestBody, so a caller that is a ProgressCallback can follow the bytes sent. create
 * with a file and attachVideo wrap the caller's callback to record an upload-end analytics event
 * on a successful response before passing it on. bind sends the part numbers and ETags of an
 * upload as a JSON form field.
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

public class StreamsService extends BaseService implements IStreamsService {

    /**
     * Everything goes to BaseService, which supplies the appToken, context and enqueue used below.
     */
    public StreamsService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient okHttpClient, @NonNull Gson gson) {
        super(context, appToken, okHttpClient, gson);
    }

    @NonNull
    @Override
    public Call create(@NonNull String videoToken, @NonNull Callback callback) {
        // The form has no fields, so this overload POSTs an empty url-encoded body and only the
        // URL names the video.
        FormBody.Builder bodyBuilder = new FormBody.Builder();

        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareCreateStreamUrl(appToken, videoToken).build())
                .post(bodyBuilder.build())
                .build();


        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call create(@NonNull String videoToken, @NonNull File videoFile, @Nullable Map<String, String> params, @NonNull final Callback callback) {
        // A multipart form lets the file and any extra params travel in one POST.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareCreateStreamUrl(appToken, videoToken);

        // Only a caller that is itself a ProgressCallback is handed to the request body; for a
        // plain Callback the body gets null.
        ProgressCallback progressCallback = null;
        if (callback instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) callback;
        }

        ProgressRequestBody requestBody = new ProgressRequestBody(videoToken, videoFile, progressCallback);

        // The upload goes in the part named "file", with the local file name as its filename.
        bodyBuilder.addFormDataPart("file", videoFile.getName(), requestBody);

        // Each param becomes its own text part with its value trimmed; a null or empty map adds
        // nothing, and String.valueOf turns a null value into the text "null" instead of failing.
        if (!ValidationHelper.isNullOrEmpty(params)) {
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                bodyBuilder.addFormDataPart(key, String.valueOf(params.get(key)).trim());
            }
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(urlBuilder.build()).post(bodyBuilder.build());

        // The caller's callback is wrapped instead of passed directly, so a successful upload can
        // be logged to analytics before the caller sees the response.
        return enqueue(requestBuilder.build(), new ProgressCallback() {
            @Override
            public void onProgressUpdate(@NonNull String videoToken, @NonNull File file, long uploadedBytes, long totalBytes) {
                super.onProgressUpdate(videoToken, file, uploadedBytes, totalBytes);
                // Progress is forwarded only when the caller can take it.
                if (callback instanceof ProgressCallback) {
                    ((ProgressCallback) callback).onProgressUpdate(videoToken, file, uploadedBytes, totalBytes);
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Transport failures go through unchanged and record no analytics event.
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // isSuccessful means a 2xx status, so error statuses skip the upload-end event but
                // still reach the caller below.
                if (response.isSuccessful()) {
                    Syrovik.getInstance(context)
                            .analyticsManager()
                            .addUploadingEndEvent();
                }
                // The caller gets the response in every case and must read and close it, as OkHttp
                // requires.
                callback.onResponse(call, response);
            }
        });
    }

    @NonNull
    @Override
    public Call attachImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull File imageFile, @NonNull Callback callback) {
        // Same multipart upload as the file create, but the callback goes to enqueue unwrapped, so
        // attaching an image records no upload-end event.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        ProgressCallback progressCallback = null;
        if (callback instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) callback;
        }

        ProgressRequestBody requestBody = new ProgressRequestBody(videoToken, imageFile, progressCallback);

        bodyBuilder.addFormDataPart("file", imageFile.getName(), requestBody);

        Request.Builder requestBuilder = new Request.Builder()
                .url(ZUrlHelper.prepareImageAttachStreamUrl(appToken, videoToken, streamToken).build())
                .post(bodyBuilder.build());

        return enqueue(requestBuilder.build(), callback);
    }

    @NonNull
    @Override
    public Call attachVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull File videoFile, @NonNull final Callback callback) {
        // Same shape as the file create: a progress-aware body in a "file" part, posted to the
        // video attach URL for this stream.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        ProgressCallback progressCallback = null;
        if (callback instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) callback;
        }

        ProgressRequestBody requestBody = new ProgressRequestBody(videoToken, videoFile, progressCallback);

        bodyBuilder.addFormDataPart("file", videoFile.getName(), requestBody);

        Request.Builder requestBuilder = new Request.Builder()
                .url(ZUrlHelper.prepareVideoAttachStreamUrl(appToken, videoToken, streamToken).build())
                .post(bodyBuilder.build());

        // Wrapped like the file create, so a successful video attach also records the upload-end
        // event.
        return enqueue(requestBuilder.build(), new ProgressCallback() {
            @Override
            public void onProgressUpdate(@NonNull String videoToken, @NonNull File file, long uploadedBytes, long totalBytes) {
                super.onProgressUpdate(videoToken, file, uploadedBytes, totalBytes);
                if (callback instanceof ProgressCallback) {
                    ((ProgressCallback) callback).onProgressUpdate(videoToken, file, uploadedBytes, totalBytes);
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    Syrovik.getInstance(context)
                            .analyticsManager()
                            .addUploadingEndEvent();
                }
                callback.onResponse(call, response);
            }
        });
    }

    @NonNull
    @Override
    public Call get(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback callback) {
        // get and destroy share prepareActionOnStreamUrl; only the HTTP method differs, GET here
        // and DELETE in destroy.
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareActionOnStreamUrl(appToken, videoToken, streamToken).build())
                .get()
                .build();

        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call bind(@NonNull String videoToken, @NonNull String streamToken, Map<String, String> tagData, String uploadId, @NonNull Callback callback) {
        // bind only forwards to the private confirm, which builds the request.
        return confirm(videoToken, streamToken, tagData, uploadId, callback);
    }

    private Call confirm(@NonNull String videoToken,@NonNull String streamToken, Map<String, String> tagData, String uploadId, @NonNull Callback callback) {

        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareConfirmVideoUrl(appToken, videoToken,streamToken);

        // Each tagData entry becomes one object: the entry "1" -> " abc " gives
        // {"ETag":"abc","PartNumber":"1"}, so PartNumber stays a string, as the map key is.
        JSONArray parts = new JSONArray();
        JSONObject item;
        try {
            if (!ValidationHelper.isNullOrEmpty(tagData)) {
                Set<String> keySet = tagData.keySet();
                for (String key : keySet) {
                    item = new JSONObject();
                    item.put("ETag", tagData.get(key).trim());
                    item.put("PartNumber", key);
                    parts.put(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // addEncoded takes the JSON text as already encoded instead of percent-encoding it; with
        // no tagData the field is the empty array "[]".
        bodyBuilder.addEncoded("parts", String.valueOf(parts).trim());
        // A live stream has no upload to name.
        if (uploadId != null) {
            bodyBuilder.add("uploadId", uploadId.trim());
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build())
                .build();

        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call index(@NonNull String videoToken, @Nullable Map<String, String> queryParams, @NonNull Callback callback) {
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareIndexStreamUrl(appToken, videoToken);

        // Each entry becomes a query parameter with its value trimmed and encoded by HttpUrl; map
        // keys are unique, so each name appears once.
        if (!ValidationHelper.isNullOrEmpty(queryParams)) {
            Set<String> keySet = queryParams.keySet();
            for (String key : keySet) {
                urlBuilder.addQueryParameter(key, String.valueOf(queryParams.get(key)).trim());
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get().build();

        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call downloadVideo(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback callback) {
        // The video and image downloads differ only in the URL ZUrlHelper prepares; the response
        // is handed to the callback as it is.
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareDownloadVideoFromStreamUrl(appToken, videoToken, streamToken).build())
                .get()
                .build();

        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call downloadImage(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback callback) {
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareDownloadImageFromStreamUrl(appToken, videoToken, streamToken).build())
                .get()
                .build();

        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call destroy(@NonNull String videoToken, @NonNull String streamToken, @NonNull Callback callback) {
        // DELETE on the same stream URL that get reads.
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareActionOnStreamUrl(appToken, videoToken, streamToken).build())
                .delete()
                .build();

        return enqueue(request, callback);
    }
}
