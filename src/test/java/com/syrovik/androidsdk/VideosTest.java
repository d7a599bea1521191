/*
 * Tests the video endpoints against the test server: create, list, update and destroy through the
 * Rx and raw APIs, and a multipart file upload whose stream is then bound. Further tests cover a
 * video created for streaming, the upload-complete delegate and the errors of missing files and
 * refused requests, and a JSON round trip through the converter. They finish with answers taken as
 * a raw InputStream and as an Observable. Uploads run until their observable ends, and the parts'
 * tags and upload id from the last progress item are what later calls use.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.ObservableRequestCallback;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.net.models.ZRecordingModelConverter;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.videos.VideoModel;
import com.syrovik.androidsdk.net.services.videos.IVideosServiceRx;
import com.syrovik.androidsdk.net.services.videos.VideosService;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import okio.Okio;

public class VideosTest extends ServerTest {

    @Test
    public void createsListsUpdatesAndDestroys() {
        IVideosServiceRx videos = syrovik.apiRx().videos();
        // The first of two videos; only its title matches the filter below.
        VideoModel created = videos.create(new HashMap<>(Collections.singletonMap("title", "first"))).blockingGet();
        videos.create(new HashMap<>(Collections.singletonMap("title", "second"))).blockingGet();

        List<ContentModel> found = videos.index(Collections.singletonMap("title", "first")).blockingGet();
        assertEquals(1, found.size());
        assertEquals(created.getToken(), found.get(0).getToken());

        // Updating by a field map returns the updated model, whose title is checked.
        assertEquals("renamed", videos.update(created.getToken(), Collections.singletonMap("title", "renamed")).blockingGet().getTitle());
        created.setDescription("described");
        // Updating with the whole model sends its changed description.
        videos.update(created).blockingGet();
        assertEquals("described", videos.get(created.getToken()).blockingGet().getDescription());
        // The raw API takes a JSON string and returns the answer as unparsed text.
        String raw = syrovik.apiRawRx().videos().update(created.getToken(), "{\"title\":\"raw\"}").blockingGet();
        assertTrue(raw, raw.contains("\"title\":\"raw\""));

        videos.destroy(created.getToken()).blockingAwait();
        // Of the two videos created, one is left after the destroy.
        assertEquals(1, videos.index(null).blockingGet().size());
    }

    @Test
    public void uploadsAFileInPartsThenConfirmsTheStream() throws Exception {
        File file = randomFile(2 * 5242880 + 1000);
        List<MediaRequest> progress = syrovik.apiRx().videos().create(file, null).toList().blockingGet();

        MediaRequest last = progress.get(progress.size() - 1);
        // Two parts: the last one runs from 5 MiB to the end of the file.
        assertEquals(file.length() - 5242880, last.getProgress());
        assertEquals(2, last.getUploadingData().getUrisForUploading().size());
        String video = last.getMedia().getToken();
        String stream = ((VideoModel) last.getMedia()).getOriginalStream().getToken();
        // The tag list is the one the upload fills in: it holds every part's ETag once it ends.
        Map<String, String> tags = last.getUploadingData().getTagList();
        assertEquals(2, tags.size());
        // Binding needs the tag list and the upload id from the last progress item; the server
        // then holds the file under the stream's token.
        syrovik.apiRx().streams().bind(video, stream, tags, last.getUploadingData().getUploadId()).blockingAwait();

        assertArrayEquals(Files.readAllBytes(file.toPath()), server.file(stream));
        assertEquals("PROCESSING", syrovik.apiRx().videos().get(video).blockingGet().getStateString());
        // The server answers PROCESSING on the first read and READY on the next, so these two
        // reads must stay in this order.
        assertEquals("READY", syrovik.apiRx().videos().get(video).blockingGet().getStateString());
    }

    @Test
    public void createsAVideoReadyForStreaming() {
        VideoReadyForStreamingModel model = syrovik.apiRx().videos().createReadyForStreaming(null).blockingGet();
        // A video made ready for streaming is stored with flash_recording set, and a stream
        // created on it belongs to that video.
        assertEquals("true", server.item("videos", model.getVideoModel().getToken()).get("flash_recording").getAsString());
        assertEquals(model.getVideoModel().getToken(),
                syrovik.apiRx().streams().create(model.getVideoModel().getToken()).blockingGet().getVideoToken());
    }

    @Test
    public void reportsTheCompletedUploadOnceAndRefusedOrUnreadableOnesAsErrors() throws Exception {
        List<String> completed = new java.util.ArrayList<>();
        ((VideosService) syrovik.api().videos()).setUploadCompleteDelegate((token, path) -> completed.add(token));
        IVideosServiceRx videos = syrovik.apiRx().videos();
        videos.create(randomFile(2 * 5242880 + 1000), null).blockingLast();
        // The delegate runs once per completed upload.
        assertEquals(1, completed.size());

        assertError(FileNotFoundException.class, videos.create(new File("missing.mp4"), null).test());
        server.refuse(".*/video-upload-urls", 503);
        // A refused request for upload URLs fails the upload with a ResponseException before any
        // part is sent.
        assertError(ResponseException.class, videos.create(randomFile(100), null).test());
        server.refuse("/uploads/.*/2", 503);
        TestObserver<MediaRequest> refusedPart = videos.create(randomFile(2 * 5242880), null).test();
        assertError(ResponseException.class, refusedPart);
        // The refused second part surfaces its 503 status code, and the delegate is not called for
        // the failed upload.
        assertEquals(503, ((ResponseException) refusedPart.errors().get(0)).getStatusCode());
        assertEquals(1, completed.size());

        MediaRequest last = refusedPart.values().get(refusedPart.values().size() - 1);
        // Continuing from part 1 with the last item's URIs and upload id still fails with
        // FileNotFoundException when the file does not exist.
        assertError(FileNotFoundException.class, videos.continueUploading(new File("missing.mp4"),
                last.getUploadingData().getUrisForUploading(), last.getUploadingData().getUploadId(), 1,
                last.getMedia().getToken(), (VideoModel) last.getMedia()).test());
    }

    /**
     * Waits up to 20 seconds for the upload to end, fails if it has not, then checks the error
     * type.
     */
    private static void assertError(Class<? extends Throwable> type, TestObserver<MediaRequest> upload) throws InterruptedException {
        assertTrue(upload.await(20, TimeUnit.SECONDS));
        upload.assertError(type);
    }

    @Test
    public void readsAVideoWithAProfileGivenAsTextAndWhatItWrites() {
        // The effect profile arrives as JSON text inside a string field, and the converter still
        // reads the video around it.
        VideoModel read = ZRecordingModelConverter.fromJson(
                "{\"video\":{\"token\":\"v1\",\"title\":\"first\"},\"effect_profile\":\"{\\\"name\\\":\\\"blur\\\"}\"}", VideoModel.class);
        assertEquals("v1", read.getToken());
        // Writing the model back to JSON and reading it again keeps its title.
        VideoModel again = ZRecordingModelConverter.fromJson(ZRecordingModelConverter.toJson(read), VideoModel.class);
        assertEquals("first", again.getTitle());
    }

    @Test
    public void givesAnAnswerAsAStreamToReadLaterOrAsAnObservableThatCompletes() throws Exception {
        String token = syrovik.apiRx().videos().create(null).blockingGet().getToken();
        // Asking for InputStream leaves the body unparsed for the caller to read, and the try
        // block closes it.
        InputStream answer = Single.<InputStream>create(emitter -> syrovik.api().videos().get(token,
                new SingleRequestCallback<>(emitter, new Gson(), InputStream.class))).blockingGet();
        try (InputStream in = answer) {
            assertTrue(Okio.buffer(Okio.source(in)).readUtf8().contains(token));
        }
        // The Observable callback parses the answer into a VideoModel; await returns true only
        // once it has terminated.
        TestObserver<VideoModel> observed = Observable.<VideoModel>create(emitter -> syrovik.api().videos().get(token,
                new ObservableRequestCallback<>(emitter, new Gson(), VideoModel.class))).test();
        assertTrue(observed.await(20, TimeUnit.SECONDS));
        observed.assertValue(video -> video.getToken().equals(token));
    }
}
