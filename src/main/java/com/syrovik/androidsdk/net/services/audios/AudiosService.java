/*
 * Provides the audio calls of the SDK over OkHttp: listing, fetching, updating and deleting
 * audios, building playback URLs, and uploading a file. An upload first posts form data to get
 * upload targets and the new audio record. A file smaller than two PART_SIZE blocks is then posted
 * in one multipart form and confirmed. A larger file gets one URL per part, and the parts are PUT
 * one after another, each started from the previous response. Each part's ETag goes into tagLists
 * under the upload id, and the last response confirms them all. Optional delegates hear of start,
 * failure, completion and progress alongside the caller's Callback.
 */
package com.syrovik.androidsdk.net.services.audios;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syrovik.androidsdk.ISyrovik;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.ProgressPartsRequestBody;
import com.syrovik.androidsdk.net.ProgressRequestBody;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.callbacks.IProgressCallback;
import com.syrovik.androidsdk.net.callbacks.ProgressCallback;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.DeviceInfo;
import com.syrovik.androidsdk.net.models.audios.Audio;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.audios.AudioModel;
import com.syrovik.androidsdk.net.models.audios.AudioWithUrlDataModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.common.UploadingMediaData;
import com.syrovik.androidsdk.net.services.BaseService;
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
import java.util.Collections;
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
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for audio related queries. AudiosServiceRX wraps it
 * with RxJava support.
 */
public class AudiosService extends BaseService implements IAudiosService {
    /**
     * Gives getAudioUrl its app token and gives both URL builders the values added by
     * ZUrlHelper.appendAuthTokens.
     */
    protected ISyrovik syrovik;

    /**
     * These four delegates are optional: each is checked for null before every call, so any of
     * them may be left unset.
     */
    public IVideoFileDelegate uploadStartedDelegate;
    public IVideoFileErrorDelegate uploadFailedDelegate;
    public IVideoTokenFileDelegate uploadCompleteDelegate;
    public IVideoTokenFileProgressDelegate uploadProgressChangedDelegate;

    /**
     * Maps an upload id to its ETags, keyed by one-based part number as a string. It is shared by
     * every upload on this service and is read from OkHttp callbacks, so the map is synchronized.
     * An entry is removed only after a successful confirm.
     */
    private final Map<String, Map<String, String>> tagLists = Collections.synchronizedMap(new HashMap<>());

    public AudiosService(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client,
                         @NonNull Gson gson, @NonNull ISyrovik syrovik) {
        super(context, appToken, client, gson);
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
    public Call index(@Nullable Map<String, String> argsMap, @NonNull Callback callback) {
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareIndexAudiosUrl(appToken);

        // Each entry becomes a query parameter, its value passed through String.valueOf and
        // trimmed, so a null value is sent as the text "null".
        if (!ValidationHelper.isNullOrEmpty(argsMap)) {
            Set<String> keys = argsMap.keySet();

            for (String key : keys) {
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
    public Call destroy(@NonNull String tokenOrKey, @NonNull Callback callback) {
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareActionOnAudioUrl(appToken, tokenOrKey).build())
                .delete()
                .build();

        return enqueue(request, callback);
    }

    @Override
    public Call get(@NonNull String tokenOrKey, @NonNull Callback callback) {
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareActionOnAudioUrl(appToken, tokenOrKey).build())
                .get()
                .build();

        return enqueue(request, callback);
    }

    @Override
    public Call create(@NonNull final File file, @Nullable Map<String, String> argsMap, @NonNull final Callback callback) {

        // The analytics event is recorded before any request, so it also counts uploads that fail
        // later.
        Syrovik.getInstance(context).analyticsManager().addUploadingStartEvent();

        if(uploadStartedDelegate != null){
            uploadStartedDelegate.update(file.getName());
        }

        FormBody.Builder bodyBuilder = new FormBody.Builder();

        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareCreateAudioUrl(appToken);

        // A null map is replaced so the two fields below can be added; a map passed in gets both
        // keys written into it.
        if (argsMap == null) {
            argsMap = new HashMap<>();
        }

        // insert DeviceInfo into map, so that it is easily passed to Server
        argsMap.put("device_info", gson.toJson(new DeviceInfo()));
        // put replaces any value the caller gave for device_info or create_stream.
        argsMap.put("create_stream", String.valueOf(true));

        Set<String> keys = argsMap.keySet();

        for (String key : keys) {
            bodyBuilder.add(key, String.valueOf(argsMap.get(key)).trim());
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build())
                .build();

        // Wraps the caller's callback so every failure of the create request also reaches
        // uploadFailedDelegate.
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

                        // The body is read once as text and parsed twice: with org.json for the
                        // raw upload fields and with Gson for the typed model.
                        String validResp = response.body().string();

                        JSONObject responseJson = new JSONObject(validResp);
                        final List<Pair<String, String>> listArgs = new ArrayList<>();

                        // Each entry of url_data.fields is kept as a form field for the
                        // single-request upload in createFile.
                        JSONObject fields = responseJson.getJSONObject("url_data").getJSONObject("fields");
                        Iterator<String> iterator = fields.keys();

                        while (iterator.hasNext()) {
                            String key = iterator.next();

                            listArgs.add(new Pair(key, (String) fields.get(key)));
                        }

                        JsonParser parser = new JsonParser();
                        JsonElement mJson = parser.parse(validResp);
                        final AudioModel audioModel = gson.fromJson(mJson, AudioModel.class);

                        // uri is used only by the single-request path; the two tokens are used by
                        // both paths.
                        final String uri = audioModel.getUrlData().getUrl();
                        final String audioToken = audioModel.getAudio().getToken();
                        final String streamToken = audioModel.getAudio().getOriginalStream().getToken();

                        FileInputStream f = new FileInputStream(file);
                        // available() on a file stream gives the remaining bytes, so this is the
                        // file size.
                        int max = f.available();
                        f.close();

                        // Integer division, so any remainder stays with the last part. A file of
                        // 2.5 PART_SIZE gives 2 parts, and a file of 1.9 PART_SIZE gives 1.
                        int partsCount = max / PART_SIZE;
                        // An empty file, or one smaller than PART_SIZE, gives 0 here and is sent
                        // as a single part.
                        if(partsCount == 0) partsCount = 1;

                        if(partsCount > 1){
                            // Asks the server for one upload URL per part of this audio and its
                            // original stream.
                            getUrls(audioToken, streamToken, partsCount, new Callback() {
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
                                        String validResp = response.body().string();

                                        JsonParser parser = new JsonParser();
                                        JsonElement mJson = parser.parse(validResp);

                                        AudioWithUrlDataModel audioWithUrlDataModel = gson.fromJson(mJson, AudioWithUrlDataModel.class);

                                        // Part i is sent to the i-th value of the returned URL
                                        // map, so the order of its values sets the order of the
                                        // parts.
                                        final ArrayList uris = new ArrayList(audioWithUrlDataModel.getUrlData().getUrl().values());
                                        final String uploadId = audioWithUrlDataModel.getUrlData().getUploadId();

                                        // Starts at part 0. A new upload id has no stored tags, so
                                        // continueUploading would begin at 0 in any case.
                                        continueUploading(file, uris, uploadId, 0, audioToken, audioModel.getAudio(), callback);
                                    } else {
                                        Util.closeQuietly(response);
                                        // onFailure here is this anonymous callback's own, so the
                                        // delegate is told before the caller.
                                        onFailure(call, new ResponseException(response.code(), response.message()));
                                    }
                                }
                            });
                        } else {
                            // Single-part path: posts the file together with the server's form
                            // fields to the returned URL.
                            createFile(file, uri, listArgs, audioToken, new ProgressCallback() {
                                @Override
                                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                    if (uploadFailedDelegate != null) {
                                        uploadFailedDelegate.update(file.getName(), e);
                                    }
                                    callback.onFailure(call, e);
                                }

                                @Override
                                public void onResponse(@NonNull Call call, @NonNull Response response) {
                                    if (!response.isSuccessful()) {
                                        Util.closeQuietly(response);
                                        onFailure(call, new ResponseException(response.code(), response.message()));
                                        return;
                                    }
                                    // Fires once the file is stored at the upload URL, before the
                                    // confirm request is sent.
                                    if (uploadCompleteDelegate != null) {
                                        uploadCompleteDelegate.update(audioToken, file.getName());
                                    }
                                    // With a null uploadId, confirm posts an empty form. The
                                    // caller then receives the confirm response rather than the
                                    // upload response.
                                    confirm(audioToken, null, null, null, new Callback() {
                                        @Override
                                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                            callback.onFailure(call, e);
                                        }

                                        @Override
                                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                            callback.onResponse(call, response);
                                        }
                                    });
                                }

                                @Override
                                public void onProgressUpdate(@NonNull String videoToken, @NonNull File file, long sentBytes, long totalBytes) {
                                    // Progress reaches the caller only if its callback implements
                                    // IProgressCallback. The MediaRequest carries no parts data,
                                    // since this path has no parts.
                                    if (callback instanceof IProgressCallback) {
                                        ((IProgressCallback) callback).onProgressUpdate(
                                                new MediaRequest(audioModel.getAudio(), sentBytes, null),
                                                videoToken, file, sentBytes, totalBytes);
                                    }

                                    if(uploadProgressChangedDelegate != null){
                                        uploadProgressChangedDelegate.update(videoToken, file.getName(), sentBytes, totalBytes);
                                    }
                                }
                            });
                        }
                    } else {
                        // A failed create response goes through the wrapper's onFailure, so the
                        // delegate and the caller are both told.
                        ResponseException exception = new ResponseException(response.code(), response.message());

                        onFailure(call, exception);
                    }
                } catch (IOException | JSONException e) {
                    if (uploadFailedDelegate != null) {
                        uploadFailedDelegate.update(file.getName(), e);
                    }
                    ZLog.e(e.toString());
                    // Callback.onFailure takes only IOException, so a JSONException is wrapped in
                    // one.
                    callback.onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                } finally {
                    // Closes the create response on every branch. The nested requests read and
                    // close their own responses.
                    Util.closeQuietly(response);
                }
            }
        });
    }

    @Override
    public Call update(@NonNull String tokenOrKey, @Nullable Map<String, String> argsMap, @NonNull Callback callback) {
        // Posts the map as a form. A null or empty map sends an empty form to the same URL.
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareActionOnAudioUrl(appToken, tokenOrKey);

        if (!ValidationHelper.isNullOrEmpty(argsMap)) {
            Set<String> keys = argsMap.keySet();

            for (String key : keys) {
                bodyBuilder.add(key, String.valueOf(argsMap.get(key)).trim());
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(bodyBuilder.build())
                .build();

        return enqueue(request, callback);
    }

    @Override
    public Call update(@NonNull String tokenOrKey, @NonNull String modelInJson, @NonNull Callback callback) {
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareActionOnAudioUrl(appToken, tokenOrKey);
        // The JSON text is posted unchanged, with the JSON media type from BaseService.
        RequestBody body = RequestBody.create(JSON, modelInJson);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        return enqueue(request, callback);
    }

    @Override
    public Call update(@NonNull AudioDetails model, @NonNull Callback callback) {
        // The target token comes from the model's audio, and the whole model is serialized as the
        // body.
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareActionOnAudioUrl(appToken, model.getAudio().getToken());
        RequestBody body = RequestBody.create(JSON, gson.toJson(model));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        return enqueue(request, callback);
    }

    @Override
    public Callable<String> source(@NonNull String tokenOrKey) {
        // The URL is built each time the Callable runs, not when source is called, so the appended
        // values are read at that moment.
        return () -> {
            HttpUrl.Builder builder = ZUrlHelper.prepareActionOnAudioUrl(appToken, tokenOrKey);
            ZUrlHelper.appendAuthTokens(builder, syrovik);
            return builder.build().toString();
        };
    }

    @Override
    public Callable<String> getAudioUrl(@NonNull String tokenOrKey) {
        return () -> {
            // Unlike source, this takes the app token from syrovik rather than from this service's
            // appToken field.
            HttpUrl.Builder builder = ZUrlHelper.preparePlaybackAudioUrl(syrovik.getAppToken(), tokenOrKey, null);
            ZUrlHelper.appendAuthTokens(builder, syrovik);
            return builder.build().toString();
        };
    }

    private Call confirm(@NonNull String tokenOrKey, @Nullable String streamToken, @Nullable Map<String, String> partsTagData, @Nullable String uploadId,  @NonNull Callback callback) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        HttpUrl.Builder urlBuilder = ZUrlHelper.prepareConfirmAudioUrl(appToken, tokenOrKey);

        // Only multipart uploads pass an uploadId. Otherwise the confirm body is empty.
        if (uploadId != null) {

            JSONArray jsonArray = new JSONArray();
            try {
                if (!ValidationHelper.isNullOrEmpty(partsTagData)) {
                    Set<String> keys = partsTagData.keySet();

                    // For example, tags {"1":"abc","2":"def"} give
                    // parts=[{"ETag":"abc","PartNumber":"1"},{"ETag":"def","PartNumber":"2"}], in
                    // the map's iteration order.
                    for (String key : keys) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ETag", partsTagData.get(key).trim());
                        jsonObject.put("PartNumber", key);

                        jsonArray.put(jsonObject);
                    }
                }
            } catch (JSONException e) {
                // If building the array fails, the error is only printed, and the array is sent
                // with the entries added so far.
                e.printStackTrace();
            }

            // addEncoded adds the JSON text as an already-encoded form value, while uploadId goes
            // through add.
            bodyBuilder.addEncoded("parts", String.valueOf(jsonArray).trim());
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
    public Call continueUploading(@NonNull final File file, @NonNull final List<String> uris, @NonNull final String uploadId,
                                  int partNumber, @NonNull final String audioToken, @NonNull final Audio audioModel, @NonNull final Callback callback) {
        // The ETags of an upload are kept by its id, so a resumed upload confirms every part;
        // without those of the parts sent before, the upload starts again at its first part.
        Map<String, String> knownTags = tagLists.get(uploadId);
        final Map<String, String> tagList = knownTags != null ? knownTags : new HashMap<>();
        tagLists.put(uploadId, tagList);
        // partNumber is used only when tags for this upload id are already stored. For example, a
        // resume at 3 with stored tags sends part index 3 next, while the same call for an unknown
        // id starts at 0. The one-element array lets the callback, which is reused for every part,
        // advance the index.
        final int number[] = {knownTags != null ? partNumber : 0};

        // Sends the first part. Each later part is started from this callback's onResponse.
        return createAudioPartsFile(file, uris, number[0], audioToken, new ProgressCallback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (uploadFailedDelegate != null) {
                    uploadFailedDelegate.update(file.getName(), e);
                }
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Util.closeQuietly(response);
                    onFailure(call, new ResponseException(response.code(), response.message()));
                    return;
                }
                // get tag headers
                final Headers headers = response.headers();
                // The tag is stored under the one-based part number with its first and last
                // characters removed. A header "\"abc\"" after part index 0 is stored as "1" ->
                // "abc".
                if (headers.names().contains("ETag")) {
                    String header = headers.get("ETag");
                    // put E tag in the map
                    tagList.put(String.valueOf(number[0] + 1), header.substring(1, header.length() - 1));
                }

                // This fires once per file, after the last part.
                if (uploadCompleteDelegate != null && number[0] + 1 == uris.size()) {
                    uploadCompleteDelegate.update(audioToken, file.getName());
                }

                // The index moves on only after the tag is stored, so the key above uses the
                // number of the part just sent.
                number[0]++;
                // Parts are uploaded one after another, each started from the previous response; a
                // part without an ETag is still counted, a rejected part stops the upload.
                if (number[0] > 0 && number[0] < uris.size()) {
                    // Passing this keeps the same number array and tagList for the next part.
                    createAudioPartsFile(file, uris, number[0], audioToken, this);
                }

                // After the last part, confirm with all collected ETags, those of parts sent before
                // a resume included.
                if (number[0] == uris.size()) {
                    confirm(audioToken, audioToken, tagList, uploadId, new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            callback.onFailure(call, e);
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            // On a failed confirm the tags stay stored, so a later
                            // continueUploading with the same upload id still has them.
                            if (response.isSuccessful()) {
                                tagLists.remove(uploadId);
                            }
                            callback.onResponse(call, response);
                        }
                    });
                }

            }

            @Override
            public void onProgressUpdate(@NonNull String videoToken, @NonNull File file, long sentBytes, long totalBytes) {
                // The UploadingMediaData holds the tags, upload id, URLs and current index, the
                // same values continueUploading takes to resume.
                if (callback instanceof IProgressCallback) {
                    ((IProgressCallback) callback).onProgressUpdate(
                            new MediaRequest(audioModel,
                                    sentBytes, new UploadingMediaData(tagList, uploadId, uris, number[0])),
                            videoToken, file, sentBytes, totalBytes);
                }

                if(uploadProgressChangedDelegate != null){
                    uploadProgressChangedDelegate.update(videoToken, file.getName(), sentBytes, totalBytes);
                }
            }
        });
    }

    private Call createFile(@NonNull File file, @NonNull String uri, @Nullable List<Pair<String, String>> argsMap,
                            @NonNull String audioToken, @NonNull Callback callback) {
        // Builds a multipart form: the upload fields first, then the file as the last part.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        ProgressCallback progressCallback = null;

        // Progress is reported only when the callback is a ProgressCallback. Otherwise
        // ProgressRequestBody gets null.
        if (callback instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) callback;
        }

        for (Pair<String, String> pair : argsMap) {
            bodyBuilder.addFormDataPart(pair.first, pair.second);
        }

        bodyBuilder
                .addFormDataPart("file", file.getName(),
                        new ProgressRequestBody(audioToken, file, progressCallback));

        Request.Builder request = new Request.Builder()
                .url(uri)
                .post(bodyBuilder.build());

        return enqueue(request.build(), callback);
    }

    @NonNull
    private Call getUrls(@NonNull String audioTokenOrKey, @NonNull String streamTokenOrKey, int partsCount, @NonNull Callback callback) {
        // The part count is sent as the parts query parameter.
        Request request = new Request.Builder()
                .url(ZUrlHelper.prepareCreateAudioPartsUrls(appToken, audioTokenOrKey, streamTokenOrKey)
                        .addQueryParameter("parts", String.valueOf(partsCount))
                        .build())
                .get()
                .build();

        return enqueue(request, callback);
    }

    private Call createAudioPartsFile(@NonNull File file, @NonNull List<String> uris, int partNumber, @NonNull String audioToken, @NonNull Callback callback) {
        ProgressCallback progressCallback = null;

        if (callback instanceof ProgressCallback) {
            progressCallback = (ProgressCallback) callback;
        }

        RequestBody rb = null;
        try {
            InputStream in = new FileInputStream(file);

            // The whole part is read into memory before the request is built.
            byte[] dataBuff = null;

            // each part is PART_SIZE bytes, the last one takes the remainder of the file
            int start = partNumber * PART_SIZE;
            // int math overflows for files above about 2 GB.
            int end = (partNumber+1) * PART_SIZE;
            int max = in.available();

            in.skip(start);

            // For example, a file of 2.5 PART_SIZE has 2 URLs. Part 0 reads bytes 0 to PART_SIZE,
            // and part 1, being the last, reads from PART_SIZE to the end of the file, so it is
            // 1.5 PART_SIZE long.
            if (partNumber == uris.size() - 1 || end > max) {
                dataBuff = new byte[max-start];
                in.read(dataBuff, 0, max-start);
            } else {
                dataBuff = new byte[end-start];
                in.read(dataBuff, 0, end-start);
            }
            in.close();

            // The part is sent as raw bytes and reports progress against the same audio token and
            // file.
            rb = new ProgressPartsRequestBody(dataBuff, MediaType.parse("application/octet-stream"), audioToken, file, progressCallback);
        } catch (IOException e) {
            e.printStackTrace();
            // The part cannot be read, so it is not sent; the caller gets the failure.
            return fail(uris.get(partNumber), e, callback);
        }

        Request.Builder request = new Request.Builder()
                .url(uris.get(partNumber))
                .put(rb);

        return enqueue(request.build(), callback);
    }
}
