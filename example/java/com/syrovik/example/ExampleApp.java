/*
 * Runs the SDK end to end inside one Robolectric test. It starts a local API server with the app
 * token registered and points the SDK at it through a system property. It then uploads a 64 KiB
 * file as a video, printing progress, and lists the account's videos. The finally block clears the
 * property and stops the server, so a failed step leaves neither behind.
 */
package com.syrovik.example;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;

/**
 * A host app's use of the SDK, run under Robolectric against the API server stand-in: set the app
 * token, upload a small file, list the videos.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private static final String APP_TOKEN = "example-app";

    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer().addApplication(APP_TOKEN).start();
        System.setProperty(Syrovik.API_URL_PROPERTY, server.url());
        try {
            Syrovik syrovik = Syrovik.getInstance(RuntimeEnvironment.getApplication());
            // This must come before apiRx(), because setting the token rebuilds the REST services
            // and any services fetched earlier keep the old token.
            syrovik.setAppToken(APP_TOKEN);

            File file = File.createTempFile("example", ".mp4");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[64 * 1024]);
            }
            // create emits one MediaRequest per progress step, and blockingLast waits for the
            // final one, whose media carries the new token.
            MediaRequest uploaded = syrovik.apiRx().videos()
                    .create(file, new HashMap<>(Collections.singletonMap("title", "Example")))
                    .doOnNext(request -> System.out.println("uploaded " + request.getProgress() + " of " + file.length() + " bytes"))
                    .blockingLast();
            System.out.println("created video " + uploaded.getMedia().getToken());

            for (ContentModel video : syrovik.apiRx().videos().index(null).blockingGet()) {
                System.out.println("video " + video.getToken() + ": " + video.getTitle() + ", " + video.getStateString());
            }
        } finally {
            // Cleared so that later code in the same JVM sends its requests to the real hosts
            // again.
            System.clearProperty(Syrovik.API_URL_PROPERTY);
            server.stop();
        }
    }
}
