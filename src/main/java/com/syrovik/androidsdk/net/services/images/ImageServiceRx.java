/*
 * Creates and fetches images over REST and uploads their files. create posts the form fields to
 * the create URL. It then either sends the whole file in one multipart form post to the URL the
 * server returned, or fetches per-part URLs and hands off to uploadParts, which PUTs each 5 MiB
 * slice and collects ETags. Both paths end with confirm. Every request goes through call or
 * execute, so a non-2xx status becomes a ResponseException and a lost connection becomes one with
 * status LOST_CONNECTION. Each body's progress is emitted as MediaRequest items through the
 * callback that progress builds, and tagLists is the only state kept between uploads.
 */
package com.syrovik.androidsdk.net.services.images;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.syrovik.androidsdk.net.ProgressPartsRequestBody;
import com.syrovik.androidsdk.net.ProgressRequestBody;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.callbacks.ProgressCallback;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.DeviceInfo;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.common.PartsUrlData;
import com.syrovik.androidsdk.net.models.common.UploadingMediaData;
import com.syrovik.androidsdk.net.models.images.Image;
import com.syrovik.androidsdk.net.models.images.ImageDetails;
import com.syrovik.androidsdk.net.models.images.ImageModel;
import com.syrovik.androidsdk.net.services.BaseService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The image endpoints; uploads run on the thread that subscribes, get on the io scheduler.
 */
public class ImageServiceRx extends BaseService implements IImageServiceRx {
    // The ETags of each multipart upload by its id, so a resumed upload confirms every part.
    private final Map<String, Map<String, String>> tagLists = Collections.synchronizedMap(new HashMap<>());

    public ImageServiceRx(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    public Observable<MediaRequest> create(@NonNull File file, @Nullable Map<String, String> argsMap) {
        // The whole chain runs inside the subscribe lambda and blocks the subscribing thread. Any
        // exception it throws is passed by Observable.create to onError, ending the stream.
        return Observable.create(emitter -> {
            // Copies argsMap, so adding device_info and create_stream never changes the caller's
            // map; a null map leaves just those two fields.
            Map<String, String> args = argsMap == null ? new HashMap<>() : new HashMap<>(argsMap);
            args.put("device_info", gson.toJson(new DeviceInfo()));
            args.put("create_stream", String.valueOf(true));
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> arg : args.entrySet()) {
                // String.valueOf turns a null value into the text "null" before trimming, so a
                // null value is sent as that word rather than throwing.
                form.add(arg.getKey(), String.valueOf(arg.getValue()).trim());
            }
            ImageModel model = gson.fromJson(call(post(ZUrlHelper.prepareCreateImageUrl(appToken).build(), form.build())), ImageModel.class);
            Image image = model.getImage();
            // Integer division rounds down, so a file is split only from two full parts on. A 12
            // MiB file gives 12/5 = 2 parts, the second 7 MiB. A 9 MiB file gives 1 part and goes
            // in one post, and an empty file also gets 1 through max.
            long partsCount = Math.max(1, file.length() / PART_SIZE);
            if (partsCount == 1) {
                MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> field : model.getUrlData().getFields().entrySet()) {
                    body.addFormDataPart(field.getKey(), field.getValue());
                }
                // Progress from a single post carries no UploadingMediaData, since there are no
                // parts to resume.
                body.addFormDataPart("file", file.getName(), new ProgressRequestBody(image.getToken(), file,
                        progress(emitter, image, null)));
                // The single post's answer body is read and dropped; only a non-2xx status stops
                // the chain here.
                call(new Request.Builder().url(model.getUrlData().getUrl()).post(body.build()).build());
                // A single post is confirmed with an empty form: no parts list and no upload id.
                confirm(image.getToken(), null, null);
                emitter.onComplete();
            } else {
                // Asks for exactly partsCount URLs, matching the slices readPart cuts for the same
                // count.
                HttpUrl partsUrl = ZUrlHelper.prepareCreateImagePartsUrls(appToken, image.getToken(), model.getImageStream().getToken())
                        .addQueryParameter("parts", String.valueOf(partsCount)).build();
                // Only the "url_data" member of the answer is mapped. The URL map's values are
                // taken in the order the JSON lists them, and that order decides which URL
                // receives which slice.
                PartsUrlData urlData = gson.fromJson(JsonParser.parseString(call(new Request.Builder().url(partsUrl).get().build()))
                        .getAsJsonObject().get("url_data"), PartsUrlData.class);
                // A fresh upload starts at index 0; uploadParts also confirms and completes the
                // emitter.
                uploadParts(emitter, file, new ArrayList<>(urlData.getUrl().values()), urlData.getUploadId(), 0, image.getToken(), image);
            }
        });
    }

    @Override
    public Single<ImageDetails> get(@NonNull String tokenOrKey) {
        // The GET runs on an io thread at subscription, and its body is parsed as ImageDetails.
        return Single.fromCallable(() -> gson.fromJson(call(new Request.Builder()
                .url(ZUrlHelper.prepareActionOnImageUrl(appToken, tokenOrKey).build()).get().build()), ImageDetails.class))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<MediaRequest> continueUploading(@NonNull File file, @NonNull List<String> uris, @NonNull String uploadId,
                                                      int partNumber, @NonNull String imageToken, @Nullable Image image) {
        // Runs on the subscribing thread like create; partNumber is a zero-based index into uris.
        return Observable.create(emitter -> uploadParts(emitter, file, uris, uploadId, partNumber, imageToken, image));
    }

    /**
     * Without the ETags of the parts sent before partNumber, the upload starts again at its first
     * part.
     */
    private void uploadParts(ObservableEmitter<MediaRequest> emitter, File file, List<String> uris, String uploadId,
                             int partNumber, String imageToken, @Nullable Image image) throws Exception {
        // Example: parts 1 and 2 succeed and part 3 throws, leaving tags "1" and "2" under
        // uploadId. continueUploading with partNumber 2 then finds them and sends from index 2 on.
        Map<String, String> knownTags = tagLists.get(uploadId);
        Map<String, String> tagList = knownTags != null ? knownTags : new HashMap<>();
        // The map is registered before the first PUT, so an error midway leaves the finished
        // parts' tags in place for a later resume.
        tagLists.put(uploadId, tagList);
        // The loop also ends once the subscriber disposes, so no further part is read or sent.
        for (int part = knownTags != null ? partNumber : 0; part < uris.size() && !emitter.isDisposed(); part++) {
            // Each part's progress reports carry the tag map, upload id, URLs and current index.
            UploadingMediaData data = new UploadingMediaData(tagList, uploadId, uris, part);
            RequestBody body = new ProgressPartsRequestBody(readPart(file, part, uris.size()),
                    MediaType.parse("application/octet-stream"), imageToken, file, progress(emitter, image, data));
            // Uses execute directly instead of call so the ETag header can be read before the
            // response closes.
            try (Response response = execute(new Request.Builder().url(uris.get(part)).put(body).build())) {
                if (!response.isSuccessful()) {
                    throw new ResponseException(response.code(), response.message());
                }
                String etag = response.header("ETag");
                if (etag != null) {
                    // Tags are keyed by one-based part number as a string, and the first and last
                    // characters, the quotes around an HTTP ETag, are cut off: "\"abc\"" is stored
                    // as abc.
                    tagList.put(String.valueOf(part + 1), etag.substring(1, etag.length() - 1));
                }
            }
        }
        confirm(imageToken, tagList, uploadId);
        // Removal comes after confirm, so a failed confirm throws first and keeps the tags.
        tagLists.remove(uploadId);
        emitter.onComplete();
    }

    /**
     * Part n covers [n * 5 MiB, (n + 1) * 5 MiB); the last part runs to the end of the file.
     */
    private static byte[] readPart(File file, int part, int partsCount) throws IOException {
        // The long cast keeps the offset from overflowing int from part 410 on, since 410 ×
        // 5242880 exceeds 2^31.
        long start = (long) part * PART_SIZE;
        // Example with 2 parts of a 12 MiB file: part 1 spans 5242880 to 12582912, which is
        // 7340032 bytes.
        long end = part == partsCount - 1 ? file.length() : Math.min(file.length(), start + PART_SIZE);
        byte[] data = new byte[(int) (end - start)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            // readFully throws EOFException if the file is shorter than the computed range.
            in.readFully(data);
        }
        return data;
    }

    private void confirm(String imageToken, @Nullable Map<String, String> tagList, @Nullable String uploadId) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // Only the multipart path passes an uploadId, always together with its tag map.
        if (uploadId != null) {
            JSONArray parts = new JSONArray();
            for (Map.Entry<String, String> tag : tagList.entrySet()) {
                // Each entry becomes {"ETag": tag, "PartNumber": "n"} with n as text; HashMap
                // iteration gives no fixed part order.
                parts.put(new JSONObject().put("ETag", tag.getValue()).put("PartNumber", tag.getKey()));
            }
            // addEncoded treats the JSON text as already form-encoded, while uploadId goes through
            // add and is encoded.
            form.addEncoded("parts", parts.toString()).add("uploadId", uploadId);
        }
        call(post(ZUrlHelper.prepareConfirmImageUrl(appToken, imageToken).build(), form.build()));
    }

    /**
     * Only the token-and-file overload is overridden, so the other progress overloads do nothing
     * here. image is null for a continueUploading that was given none.
     */
    private static ProgressCallback progress(ObservableEmitter<MediaRequest> emitter, Image image, @Nullable UploadingMediaData data) {
        return new ProgressCallback() {
            @Override
            public void onProgressUpdate(@NonNull String requestToken, @NonNull File file, long current, long total) {
                // Emits the bytes sent so far; total is not passed on.
                emitter.onNext(new MediaRequest(image, current, data));
            }
        };
    }

    private static Request post(HttpUrl url, RequestBody body) {
        return new Request.Builder().url(url).post(body).build();
    }

    /**
     * The body of a 2xx answer; any other status is thrown as a ResponseException.
     */
    private String call(Request request) throws IOException {
        // try-with-resources closes the response on both the return and the throw.
        try (Response response = execute(request)) {
            if (!response.isSuccessful()) {
                throw new ResponseException(response.code(), response.message());
            }
            // A missing body reads as an empty string.
            return response.body() == null ? "" : response.body().string();
        }
    }
}
