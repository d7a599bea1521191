/*
 * Implements the callback video service over OkHttp: each URL comes from ZUrlHelper, and each
 * request goes to the inherited enqueue. Simple operations send one request whose response goes
 * straight to the caller's Callback. A file upload is a chain. create posts the metadata, getUrls
 * fetches one URL per part, and continueUploading sends the parts one after another through
 * createFile, each part's response starting the next. The four public delegate fields are optional
 * upload listeners. They are read when each event happens, so setting one mid-upload still takes
 * effect.
 */
package com.syrovik.androidsdk.net.services.videos;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syrovik.androidsdk.ISyrovik;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.ProgressPartsRequestBody;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.callbacks.IProgressCallback;
import com.syrovik.androidsdk.net.callbacks.ProgressCallback;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.DeviceInfo;
import com.syrovik.androidsdk.net.models.ZRecordingModelConverter;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.common.UploadingMediaData;
import com.syrovik.androidsdk.net.models.videos.VideoModel;
import com.syrovik.androidsdk.net.models.videos.VideoWithUrlDataModel;
import com.syrovik.androidsdk.net.models.videos.VideoWithUrlsDataModel;
import com.syrovik.androidsdk.net.services.BaseService;
import com.syrovik.androidsdk.net.services.streams.IStreamsService;
import com.syrovik.androidsdk.net.services.streams.StreamsService;
import com.syrovik.androidsdk.utils.ValidationHelper;
import com.syrovik.androidsdk.xamarin.delegates.IVideoFileDelegate;
import com.syrovik.androidsdk.xamarin.delegates.IVideoFileErrorDelegate;
import com.syrovik.androidsdk.xamarin.delegates.IVideoTokenFileDelegate;
import com.syrovik.androidsdk.xamarin.delegates.IVideoTokenFileProgressDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class VideosService extends BaseService implements IVideosService {

    /**
     * Supplies the analytics manager and the auth tokens appended to download URLs.
     */
    protected ISyrovik syrovik;
    private IStreamsService streamsService;
    /**
     * Any of these four listeners may be null; every use checks for null first, so a missing
     * listener just skips that notification.
     */
    public IVideoFileDelegate uploadStartedDelegate;
    public IVideoFileErrorDelegate uploadFailedDelegate;
    public IVideoTokenFileDelegate uploadCompleteDelegate;
    public IVideoTokenFileProgressDelegate uploadProgressChangedDelegate;

    public VideosService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson, @NonNull ISyrovik syrovik) {
        super(context, appToken, client, gson);
        streamsService = new StreamsService(context, appToken, client, gson);
        this.syrovik = syrovik;
    }

    public void setUploadStartedDelegate(IVideoFileDelegate uploadStartedDelegate) {
        this.uploadStartedDelegate = uploadStartedDelegate;
    }

    public void setUploadFailedDelegate(IVideoFileErrorDelegate uploadFailedDelegate) {
        this.uploadFailedDelegate = uploadFailedDelegate;
    }

    public void setUploadCompleteDelegate(IVideoTokenFileDelegate uploadCompleteDelegate) {
        this.uploadCompleteDelegate = uploadCompleteDelegate;
    }

    public void setUploadProgressChangedDelegate(IVideoTokenFileProgressDelegate uploadProgressChangedDelegate) {
        this.uploadProgressChangedDelegate = uploadProgressChangedDelegate;
    }

    @Override
    @NonNull
    public Callable<String> getVideoUrl(@NonNull String tokenOrKey) {
        // Nothing is built until the Callable runs. Each call builds a fresh download URL and
        // appends auth tokens taken from syrovik.
        return () -> {
            HttpUrl.Builder builder = ZUrlHelper.prepareDownloadVideoUrl(appToken, tokenOrKey);
            ZUrlHelper.appendAuthTokens(builder, syrovik);
            return builder.build().toString();
        };
    }

    @Override
    @NonNull
    public Callable<String> getImageUrl(@NonNull String tokenOrKey) {
        // Built lazily like getVideoUrl, but from the image download URL.
        return () -> {
            HttpUrl.Builder builder = ZUrlHelper.prepareDownloadImageUrl(appToken, tokenOrKey);
            ZUrlHelper.appendAuthTokens(builder, syrovik);
            return builder.build().toString();
        };
    }

    @NonNull
    @Override
    public Call index(@Nullable Map<String, String> argsMap, @NonNull Callback callback) {
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareIndexVideosUrl(appToken);

        // A null or empty map leaves the URL without query parameters. Otherwise each entry
        // becomes one, with its value passed through String.valueOf and trimmed: " 5 " becomes
        // "5", and a null value becomes the text "null".
        if (!ValidationHelper.isNullOrEmpty(argsMap)) {
            Set<String> keys = argsMap.keySet();

            for (String key : keys) {
                urlBuilder.addQueryParameter(key, String.valueOf(argsMap.get(key)).trim());
            }
        }

        Request request = new Request.Builder().url(urlBuilder.build()).get().build();
        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call create(@Nullable Map<String, String> argsMap, @NonNull Callback callback) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareVideosUrl(appToken);

        // Only a null map is replaced. A map the caller passes in is changed in place and keeps
        // the two added fields afterwards, and an unmodifiable map makes put throw.
        if (argsMap == null) {
            argsMap = new HashMap<>();
        }
        // put replaces existing keys, so these override any device_info or create_stream the
        // caller supplied.
        argsMap.put("device_info", gson.toJson(new DeviceInfo()));
        argsMap.put("create_stream", String.valueOf(true));
        Set<String> keys = argsMap.keySet();
        for (String key : keys) {
            bodyBuilder.add(key, String.valueOf(argsMap.get(key)).trim());
        }
        // Sent as a form-encoded POST; the response goes unchanged to callback.
        Request request = new Request.Builder().url(urlBuilder.build()).post(bodyBuilder.build()).build();
        return enqueue(request, callback);
    }

    /**
     * Starts a part-by-part file upload. It posts the form metadata, uses that response to fetch
     * one upload URL per part, and then hands off to continueUploading at part 0. The caller's
     * callback gets the first failure anywhere in this chain or, through continueUploading, the
     * response to the last part.
     */
    @NonNull
    @Override
    public Call create(@NonNull final File file, @Nullable Map<String, String> argsMap,
                       @NonNull final Callback callback) {
        // The analytics event and the started delegate fire before any request is sent, so they
        // fire even when the metadata request later fails.
        syrovik.analyticsManager().addUploadingStartEvent();
        if (uploadStartedDelegate != null) {
            uploadStartedDelegate.update(file.getName());
        }
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareCreateVideoUrl(appToken);
        if (argsMap == null) {
            argsMap = new HashMap<>();
        }
        // Unlike the plain create, no create_stream field is added; the caller's map is still
        // modified in place.
        argsMap.put("device_info", gson.toJson(new DeviceInfo()));
        Set<String> keys = argsMap.keySet();

        for (String key : keys) {
            bodyBuilder.add(key, String.valueOf(argsMap.get(key)).trim());
        }

        Request request = new Request.Builder().url(urlBuilder.build()).post(bodyBuilder.build()).build();
        // The metadata response is consumed here and never passed on. The caller sees the upload
        // only through the chain that follows.
        return enqueue(request, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (uploadFailedDelegate != null) {
                    uploadFailedDelegate.update(file.getName(), e);
                }
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (response.isSuccessful()) {
                        // An OkHttp body can be read only once, so it is kept as a string and
                        // parsed from that string.
                        String responseString = response.body().string();
                        JSONObject responseJson = new JSONObject(responseString);
                        List<Pair<String, String>> listArgs = new ArrayList<>();
                        // A missing url_data or fields object throws JSONException. That ends up
                        // in the catch below and is reported as an IOException.
                        JSONObject fields = responseJson.getJSONObject("url_data").getJSONObject("fields");
                        Iterator<String> iterator = fields.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            listArgs.add(new Pair<>(key, (String) fields.get(key)));
                        }
                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(responseString);

                        VideoWithUrlDataModel videoModel = gson.fromJson(mJson, VideoWithUrlDataModel.class);
                        // getUrls needs both the video token and the token of the video's original
                        // stream to build the parts URL.
                        String videoToken = videoModel.getVideo().getToken();
                        String streamToken = videoModel.getVideo().getOriginalStream().getToken();
                        // Only available() is used from this stream. For a freshly opened
                        // FileInputStream it gives the file's byte count.
                        FileInputStream f = new FileInputStream(file);
                        int max = f.available();

                        // Integer division drops the remainder. If PART_SIZE is 5242880, a
                        // 12000000-byte file gives 2 parts, and, with 2 URLs returned, createFile
                        // makes the last part carry the remaining 6757120 bytes.
                        int partsCount = max / PART_SIZE;
                        // A file under one part would give 0 parts; at least one part is always
                        // requested.
                        if (partsCount == 0) {
                            partsCount = 1;
                        }
                        getUrls(videoToken, streamToken, partsCount, new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                if (uploadFailedDelegate != null) {
                                    uploadFailedDelegate.update(file.getName(), e);
                                }
                                callback.onFailure(call, e);
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    String responseString = response.body().string();
                                    JsonParser parser = new JsonParser();
                                    JsonElement mJson = parser.parse(responseString);
                                    VideoWithUrlsDataModel videoModelWithUrls = gson.fromJson(mJson, VideoWithUrlsDataModel.class);
                                    // The part URLs are the values of the returned url map.
                                    // createFile sends part n to uris.get(n), so the order of this
                                    // list decides which byte range each URL receives.
                                    ArrayList<String> uris = new ArrayList<>(videoModelWithUrls.getUrlData().getUrl().values());
                                    String uploadId = videoModelWithUrls.getUrlData().getUploadId();
                                    continueUploading(file, uris, uploadId, 0, videoToken, videoModel.getVideo(), callback);
                                } else {
                                    // The rejected response is closed before reporting. onFailure
                                    // then tells both the failed delegate and the caller.
                                    Util.closeQuietly(response);
                                    onFailure(call, new ResponseException(response.code(), response.message()));
                                }

                            }
                        });
                    } else {
                        ResponseException exception = new ResponseException(response.code(), response.message());
                        // A non-2xx status goes through this callback's own onFailure, so the
                        // delegate and the caller both hear of it, with the code and message in a
                        // ResponseException.
                        onFailure(call, exception);
                    }
                } catch (IOException | JSONException e) {
                    // A read or parse error ends the upload here. JSONException is wrapped because
                    // Callback.onFailure accepts only IOException.
                    ZLog.e(e.toString());
                    if (uploadFailedDelegate != null) {
                        uploadFailedDelegate.update(file.getName(), e);
                    }
                    callback.onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                } finally {
                    // Closes the metadata response on every path; on success its body was already
                    // read into responseString.
                    Util.closeQuietly(response);
                }
            }
        });

    }

    @NonNull
    @Override
    public Call get(@NonNull String tokenOrKey, @NonNull Callback callback) {
        // GET on the per-video URL; the raw response goes to the caller.
        Request request = new Request.Builder().url(ZUrlHelper.prepareActionOnVideoUrl(appToken, tokenOrKey).build()).get().build();
        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call update(@NonNull String tokenOrKey, @NonNull Map<String, String> argsMap, @NonNull Callback callback) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareActionOnVideoUrl(appToken, tokenOrKey);
        // A null or empty map still sends a POST, only with an empty form body.
        if (!ValidationHelper.isNullOrEmpty(argsMap)) {
            Set<String> keys = argsMap.keySet();
            for (String key : keys) {
                bodyBuilder.add(key, String.valueOf(argsMap.get(key)).trim());
            }
        }
        Request request = new Request.Builder().url(urlBuilder.build()).post(bodyBuilder.build()).build();
        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call update(@NonNull VideoModel model, @NonNull Callback callback) {
        // The target video comes from the model's own token. The body is the model serialised by
        // ZRecordingModelConverter and sent with the inherited JSON media type.
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareActionOnVideoUrl(appToken, model.getToken());
        RequestBody body = RequestBody.create(JSON, ZRecordingModelConverter.toJson(model));
        Request request = new Request.Builder().url(urlBuilder.build()).post(body).build();
        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call update(@NonNull String videoToken, @NonNull String modelInJson, @NonNull Callback callback) {
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareActionOnVideoUrl(appToken, videoToken);
        // modelInJson is sent as given, without checking that it parses.
        RequestBody body = RequestBody.create(JSON, modelInJson);
        Request request = new Request.Builder().url(urlBuilder.build()).post(body).build();
        return enqueue(request, callback);
    }

    @NonNull
    @Override
    public Call destroy(@NonNull String tokenOrKey, @NonNull Callback callback) {
        // DELETE on the same per-video URL used by get and update.
        Request request = new Request.Builder().url(ZUrlHelper.prepareActionOnVideoUrl(appToken, tokenOrKey).build()).delete().build();
        return enqueue(request, callback);
    }

    /**
     * Uploads parts from partNumber through the last URL in uris, one at a time. Each successful
     * part response makes the same callback object send the next part, so parts go strictly in
     * order, and any failure stops the chain. The caller's callback gets the failure or the last
     * part's response, plus progress updates if it implements IProgressCallback.
     */
    @NonNull
    @Override
    public Call continueUploading(@NonNull File file, @NonNull List<String> uris, @NonNull String uploadId, int partNumber, @NonNull String videoToken,
                                  @NonNull VideoModel videoModel, @NonNull Callback callback) {
        // A one-element array serves as a counter the anonymous callback can change, since a
        // captured local must be effectively final. It holds the index of the part in flight.
        int[] number = {partNumber};
        // Collects each finished part's ETag keyed by its 1-based part number, and goes out only
        // through progress updates. When resuming from a later part it starts empty, so earlier
        // parts' tags are absent.
        Map<String, String> tagList = new HashMap<>();
        return createFile(file, uris, partNumber, videoToken, new ProgressCallback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (uploadFailedDelegate != null) {
                    uploadFailedDelegate.update(file.getName(), e);
                }
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-2xx part is closed and routed through onFailure. No further part is
                // requested, which ends the chain.
                if (!response.isSuccessful()) {
                    Util.closeQuietly(response);
                    onFailure(call, new ResponseException(response.code(), response.message()));
                    return;
                }
                Headers headers = response.headers();
                if (headers.names().contains("ETag")) {
                    String header = headers.get("ETag");
                    // The key is 1-based, and the value drops the first and last characters, the
                    // quotes of a quoted ETag. If part 0 returns "abc" in quotes, the map gets 1 →
                    // abc.
                    tagList.put(String.valueOf(number[0] + 1), header.substring(1, header.length() - 1));
                }
                // This fires once, after the last part.
                if (uploadCompleteDelegate != null && number[0] + 1 == uris.size()) {
                    uploadCompleteDelegate.update(videoToken, file.getName());
                }
                // The counter moves only after a successful part, then decides between sending the
                // next part and finishing. With 3 URLs, after part 1 it becomes 2 and part 2 is
                // sent; after part 2 it becomes 3 and the caller is answered.
                number[0] += 1;
                if (number[0] > 0 && number[0] < uris.size()) {
                    // Passing this reuses the same counter, tag map and listeners for the next
                    // part.
                    createFile(file, uris, number[0], videoToken, this);
                }
                if (number[0] == uris.size()) {
                    // Only the last part's response reaches the caller; earlier part responses are
                    // not passed on.
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onProgressUpdate(@NonNull String videoToken, @NonNull File file, long sentBytes, long totalBytes) {
                // The MediaRequest bundles the video model, the bytes sent and the upload state.
                // That state is the tags so far, the upload id, the URLs and the current part
                // number, which are the same values continueUploading takes.
                if (callback instanceof IProgressCallback) {
                    ((IProgressCallback) callback).onProgressUpdate(new MediaRequest(videoModel, sentBytes,
                            new UploadingMediaData(tagList, uploadId, uris, number[0])), videoToken, file, sentBytes, totalBytes);
                }
                if (uploadProgressChangedDelegate != null) {
                    uploadProgressChangedDelegate.update(videoToken, file.getName(), sentBytes, totalBytes);
                }
            }
        });
    }

    /**
     * Asks for partsCount upload URLs through a parts query parameter on the video-and-stream
     * parts URL. The raw response goes to the callback, and create(File) parses it as
     * VideoWithUrlsDataModel.
     */
    @NonNull
    private Call getUrls(@NonNull String videoTokenOrKey, @NonNull String streamTokenOrKey, int partsCount,
                         @NonNull Callback callback) {

        Request request = new Request.Builder().url(ZUrlHelper.prepareCreateVideoPartsUrls(appToken, videoTokenOrKey,
                streamTokenOrKey).addQueryParameter("parts", String.valueOf(partsCount)).build()).get().build();
        return enqueue(request, callback);
    }

    /**
     * Reads one part's byte range from the file and PUTs it as application/octet-stream to
     * uris.get(partNumber). Progress is reported only when callback is a ProgressCallback;
     * otherwise the body gets a null progress callback.
     */
    private Call createFile(@NonNull File file, @NonNull List<String> uris, int partNumber, @NonNull String videoToken, @NonNull Callback callback) {
        RequestBody rb = null;
        ProgressCallback progressCallback = null;
        if (callback instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) callback;
        }
        try {
            // Each part opens the file afresh and skips to its own offset, so parts share no
            // stream position.
            InputStream in = new FileInputStream(file);
            // Byte range of this part in PART_SIZE blocks: part 2 covers 10485760 up to 15728640.
            int start = PART_SIZE * partNumber;
            int end = PART_SIZE * (partNumber + 1);
            // max is the whole file length here, since nothing has been read yet.
            int max = in.available();
            in.skip(start);
            byte[] buf;
            // Every part except the last is exactly PART_SIZE; the last takes all bytes from start to
            // the end of the file.
            if (partNumber != uris.size() - 1 && end <= max) {
                buf = new byte[end - start];
                in.read(buf, 0, end - start);
            } else {
                // Also taken when end passes the file length, so a small file is read only to its
                // end. With one URL and a 1000-byte file, part 0 reads bytes 0 to 1000.
                buf = new byte[max - start];
                in.read(buf, 0, max - start);
            }

            // The whole part is held in memory in buf, so memory per upload step grows with
            // PART_SIZE.
            rb = new ProgressPartsRequestBody(buf, MediaType.parse("application/octet-stream"), videoToken, file, progressCallback);
        } catch (IOException e) {
            e.printStackTrace();
            // The part cannot be read, so it is not sent; the caller gets the failure.
            return fail(uris.get(partNumber), e, callback);
        }

        // The part URL is used exactly as getUrls returned it, not rebuilt with ZUrlHelper.
        Request.Builder request = new Request.Builder().url(uris.get(partNumber)).put(rb);
        return enqueue(request.build(), callback);
    }
}
