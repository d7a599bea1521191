package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.videos.VideoModel;
import com.syrovik.androidsdk.net.services.videos.IVideosServiceRx;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideosTest extends ServerTest {

    @Test
    public void createsListsUpdatesAndDestroys() {
        IVideosServiceRx videos = syrovik.apiRx().videos();
        VideoModel created = videos.create(new HashMap<>(Collections.singletonMap("title", "first"))).blockingGet();
        videos.create(new HashMap<>(Collections.singletonMap("title", "second"))).blockingGet();

        List<ContentModel> found = videos.index(Collections.singletonMap("title", "first")).blockingGet();
        assertEquals(1, found.size());
        assertEquals(created.getToken(), found.get(0).getToken());

        assertEquals("renamed", videos.update(created.getToken(), Collections.singletonMap("title", "renamed")).blockingGet().getTitle());
        created.setDescription("described");
        videos.update(created).blockingGet();
        assertEquals("described", videos.get(created.getToken()).blockingGet().getDescription());
        String raw = syrovik.apiRawRx().videos().update(created.getToken(), "{\"title\":\"raw\"}").blockingGet();
        assertTrue(raw, raw.contains("\"title\":\"raw\""));

        videos.destroy(created.getToken()).blockingAwait();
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
        syrovik.apiRx().streams().bind(video, stream, tags, last.getUploadingData().getUploadId()).blockingAwait();

        assertArrayEquals(Files.readAllBytes(file.toPath()), server.file(stream));
        assertEquals("PROCESSING", syrovik.apiRx().videos().get(video).blockingGet().getStateString());
        assertEquals("READY", syrovik.apiRx().videos().get(video).blockingGet().getStateString());
    }

    @Test
    public void createsAVideoReadyForStreaming() {
        VideoReadyForStreamingModel model = syrovik.apiRx().videos().createReadyForStreaming(null).blockingGet();
        assertEquals("true", server.item("videos", model.getVideoModel().getToken()).get("flash_recording").getAsString());
        assertEquals(model.getVideoModel().getToken(),
                syrovik.apiRx().streams().create(model.getVideoModel().getToken()).blockingGet().getVideoToken());
    }
}
