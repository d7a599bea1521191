package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.services.audios.IAudiosServiceRX;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

public class AudiosTest extends ServerTest {

    @Test
    public void uploadsInOnePostOrInPartsAndConfirms() throws Exception {
        IAudiosServiceRX audios = syrovik.apiRx().audios();
        for (File file : new File[]{randomFile(30000), randomFile(2 * 5242880 + 7)}) {
            MediaRequest last = audios.create(file, new HashMap<>(Collections.singletonMap("title", "voice"))).blockingLast();
            String token = last.getMedia().getToken();
            assertArrayEquals(Files.readAllBytes(file.toPath()), server.file(token));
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
        assertEquals("renamed", audios.index(null).blockingGet().get(0).getTitle());

        audios.destroy(token).blockingAwait();
        assertEquals(0, audios.index(null).blockingGet().size());
    }
}
