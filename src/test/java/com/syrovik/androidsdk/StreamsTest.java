/*
 * Exercises the stream endpoints of one video through both the Rx and the callback APIs against
 * the test server. A bare stream and one carrying a file and a kind are created; an image and a
 * video are attached to the bare stream, and each file is downloaded back. The streams are then
 * read, listed by kind and destroyed. body turns a callback answer into its text.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrovik.androidsdk.net.models.videos.StreamModel;
import com.syrovik.androidsdk.net.services.streams.IStreamsService;
import com.syrovik.androidsdk.net.services.streams.IStreamsServiceRx;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

public class StreamsTest extends ServerTest {

    @Test
    public void createsAttachesDownloadsListsAndDestroysStreams() throws Exception {
        IStreamsServiceRx streams = syrovik.apiRx().streams();
        IStreamsService callbacks = syrovik.api().streams();
        // A video created with no fields, on which every stream below is made.
        String video = syrovik.apiRx().videos().create(null).blockingGet().getToken();

        StreamModel empty = streams.create(video).blockingGet();
        StreamModel withFile = streams.create(video, textFile("recorded video"), Collections.singletonMap("kind", "camera")).blockingGet();
        assertEquals("recorded video", body(cb -> callbacks.downloadVideo(video, withFile.getToken(), cb)));

        // attachImage emits the bytes sent so far; the last value is 5, the length of "cover".
        List<Long> sent = streams.attachImage(video, empty.getToken(), textFile("cover")).toList().blockingGet();
        assertEquals(Long.valueOf(5), sent.get(sent.size() - 1));
        streams.attachVideo(video, empty.getToken(), textFile("attached video")).blockingLast();
        assertEquals("cover", body(cb -> callbacks.downloadImage(video, empty.getToken(), cb)));
        assertEquals("attached video", body(cb -> callbacks.downloadVideo(video, empty.getToken(), cb)));

        assertTrue(body(cb -> callbacks.get(video, empty.getToken(), cb)).contains(empty.getToken()));
        String camera = body(cb -> callbacks.index(video, Collections.singletonMap("kind", "camera"), cb));
        assertTrue(camera.contains(withFile.getToken()) && !camera.contains(empty.getToken()));
        streams.destroy(video, empty.getToken()).blockingAwait();
        // The video's own stream and the one with the file are left.
        assertEquals(2, body(cb -> callbacks.index(video, null, cb)).split("\"token\"").length - 1);
    }

    /**
     * Writes the text as UTF-8 to a temp file that is deleted when the JVM exits.
     */
    private static File textFile(String text) throws Exception {
        File file = File.createTempFile("stream", ".txt");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }
}
