/*
 * Runs the audio API against the ServerTest server: uploads of small and large files, reading,
 * renaming, listing and deleting, and the errors for an unreadable file or refused requests. Large
 * files are 2 × 5242880 bytes or a little more, so they go out in parts. One test refuses a part
 * to check that an upload can be carried on from the parts already stored. Each finished upload is
 * checked by comparing the bytes the server holds for the token with the file.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.audios.Audio;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.services.audios.IAudiosServiceRX;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;

public class AudiosTest extends ServerTest {

    @Test
    public void uploadsInOnePostOrInPartsAndConfirms() throws Exception {
        IAudiosServiceRX audios = syrovik.apiRx().audios();
        // As the refusal test below shows, a small file goes through the forms post and a 2 ×
        // 5242880-byte file through part URLs; 10485767 bytes is seven bytes past two such parts.
        for (File file : new File[]{randomFile(30000), randomFile(2 * 5242880 + 7)}) {
            // blockingLast waits for the final progress item, which carries the media token.
            MediaRequest last = audios.create(file, new HashMap<>(Collections.singletonMap("title", "voice"))).blockingLast();
            String token = last.getMedia().getToken();
            assertArrayEquals(Files.readAllBytes(file.toPath()), server.file(token));
            // Two reads in a row must see PROCESSING and then READY, so the server's state moves
            // on between reads.
            assertEquals("PROCESSING", audios.get(token).blockingGet().getAudio().getStateString());
            assertEquals("READY", audios.get(token).blockingGet().getAudio().getStateString());
        }
    }

    @Test
    public void listsUpdatesAndDestroys() throws Exception {
        IAudiosServiceRX audios = syrovik.apiRx().audios();
        String token = audios.create(randomFile(100), null).blockingLast().getMedia().getToken();

        AudioDetails details = audios.get(token).blockingGet();
        details.getAudio().setTitle("renamed");
        assertEquals("renamed", audios.update(details).blockingGet().getAudio().getTitle());
        // The renamed title must show up in the index, not just in the update reply.
        assertEquals("renamed", audios.index(null).blockingGet().get(0).getTitle());

        audios.destroy(token).blockingAwait();
        // Zero after one delete holds only because the server has no other audio in this test.
        assertEquals(0, audios.index(null).blockingGet().size());
    }

    @Test
    public void reportsAFileThatCannotBeReadAndRefusedRequests() throws Exception {
        IAudiosServiceRX audios = syrovik.apiRx().audios();
        TestObserver<MediaRequest> unreadable = audios.create(new File("missing.aac"), null).test();
        // Waits up to 20 seconds for the upload to end; the missing file must fail with
        // FileNotFoundException.
        assertTrue(unreadable.await(20, TimeUnit.SECONDS));
        unreadable.assertError(FileNotFoundException.class);

        // The storage refuses the one-post upload: that refusal is reported, and nothing confirmed.
        server.refuse("/forms/.*", 503);
        assertRefused(audios.create(randomFile(100), null).test());
        server.refuse(".*/audio-upload-urls", 503);
        assertRefused(audios.create(randomFile(2 * 5242880), null).test());
    }

    private static void assertRefused(TestObserver<MediaRequest> upload) throws InterruptedException {
        assertTrue(upload.await(20, TimeUnit.SECONDS));
        // The error must be a ResponseException carrying 503.
        upload.assertError(e -> ((ResponseException) e).getStatusCode() == 503);
    }

    @Test
    public void resumesAnUploadWhosePartWasRefusedAndJoinsEveryPart() throws Exception {
        IAudiosServiceRX audios = syrovik.apiRx().audios();
        File file = randomFile(2 * 5242880 + 7);
        // Part URLs ending in /2 are refused, so the second part fails after the first was stored.
        server.refuse("/uploads/.*/2", 503);
        TestObserver<MediaRequest> first = audios.create(file, null).test();
        assertRefused(first);

        // values holds the progress items sent before the error, and the last one records how far
        // the upload got.
        List<MediaRequest> sent = first.values();
        MediaRequest last = sent.get(sent.size() - 1);
        assertEquals(1, last.getUploadingData().getUploadedParts());
        String token = last.getMedia().getToken();
        // Carries on from one uploaded part with the same part URLs, upload id, token and media.
        audios.continueUploading(file, last.getUploadingData().getUrisForUploading(), last.getUploadingData().getUploadId(),
                1, token, (Audio) last.getMedia()).blockingLast();
        // The stored file matching byte for byte shows every part was joined in order.
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.file(token));
    }
}
