/*
 * Streams a file as an octet-stream request body in fixed-size chunks and reports the running
 * total after each chunk. The static write loop is shared with ProgressPartsRequestBody, which
 * passes in an in-memory stream and its own total. A progress callback, if there is one, gets the
 * token, the file, the bytes sent and the total.
 */
package com.syrovik.androidsdk.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.net.callbacks.ProgressCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Streams a file as the request body and reports the bytes written so far.
 */
public class ProgressRequestBody extends RequestBody {
    /**
     * Chunk size, and therefore how often progress is reported: about once per 8 KiB.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final String token;
    private final File file;
    @Nullable
    private final ProgressCallback callback;

    public ProgressRequestBody(@NonNull String token, @NonNull File file, @Nullable ProgressCallback callback) {
        this.token = token;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return OCTET_STREAM;
    }

    @Override
    public long contentLength() {
        // Read from the file on each call.
        return file.length();
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // A new stream on each call, closed even if writing fails.
        try (InputStream in = new FileInputStream(file)) {
            // The total is taken once, before streaming starts.
            write(in, sink, token, file, contentLength(), callback);
        }
    }

    /**
     * Package-private so ProgressPartsRequestBody can reuse it. Reads may return fewer bytes than
     * the buffer holds; progress follows what was actually read.
     */
    static void write(InputStream in, BufferedSink sink, String token, File file, long total,
                      @Nullable ProgressCallback callback) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long sent = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            sink.write(buffer, 0, read);
            sent += read;
            if (callback != null) {
                // Reported after each chunk. For a 20000-byte file read in full 8192-byte chunks,
                // this reports 8192, 16384 and then 20000, each out of 20000.
                callback.onProgressUpdate(token, file, sent, total);
            }
        }
    }
}
