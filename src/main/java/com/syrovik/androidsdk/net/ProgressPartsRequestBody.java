/*
 * Sends one chunk of a file from a byte array and reports upload progress through the streaming
 * loop it shares with ProgressRequestBody. Progress is counted against this chunk's length, not
 * the whole file. The token and file are not sent; they only name the upload in each progress
 * callback.
 */
package com.syrovik.androidsdk.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.callbacks.ProgressCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Sends one part of a file, already read into memory, and reports the bytes written so far.
 */
public class ProgressPartsRequestBody extends RequestBody {
    private final byte[] data;
    private final MediaType mediaType;
    private final String token;
    private final File file;
    @Nullable
    private final ProgressCallback callback;

    public ProgressPartsRequestBody(@NonNull byte[] data, @Nullable MediaType mediaType, @NonNull String token,
                                    @NonNull File file, @Nullable ProgressCallback callback) {
        // The array is used as given, not copied.
        this.data = data;
        this.mediaType = mediaType;
        this.token = token;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        // The exact byte count, so OkHttp can send a fixed Content-Length.
        return data.length;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // Each call starts a new stream from byte 0, so if the body is written again, progress
        // also starts again from 0.
        ProgressRequestBody.write(new ByteArrayInputStream(data), sink, token, file, data.length, callback);
    }
}
