package com.syrovik.androidsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;
import com.syrovik.androidsdk.net.uploading.impl.UploadingService;
import com.syrovik.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import io.reactivex.Single;
import okhttp3.Callback;

/**
 * Runs a test against the API server stand-in, with the SDK pointed at it and its app token set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static final String APP_TOKEN = "app-token";

    protected ApiServer server;
    protected Syrovik syrovik;
    /** The uploading service last started by startUploadingService. */
    protected UploadingService uploadingService;

    @Before
    public void startServer() throws Exception {
        // A new process: no uploader yet.
        Field instance = UploadingHandler.class.getDeclaredField("instance");
        // The field is static, hence the null target. Left set, the uploader of the previous test
        // would carry into this one.
        instance.setAccessible(true);
        instance.set(null, null);
        server = new ApiServer().addApplication(APP_TOKEN).start();
        // Set before the SDK is first used, so its calls reach this test's server.
        System.setProperty(Syrovik.API_URL_PROPERTY, server.url());
        syrovik = Syrovik.getInstance(RuntimeEnvironment.getApplication());
        syrovik.setAppToken(APP_TOKEN);
    }

    @After
    public void stopServer() {
        // Cleared so a later test cannot pick up the URL of a stopped server.
        System.clearProperty(Syrovik.API_URL_PROPERTY);
        server.stop();
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    protected static void awaitMain(BooleanSupplier condition) {
        // A wall-clock limit of 60 s, not looper time.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the main looper's clock 500 ms and runs what falls due; the 20 ms
            // sleep gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the uploading service that the uploader asked for, as the system would. */
    protected UploadingService startUploadingService() {
        awaitMain(this::startPendingUploadingService);
        return uploadingService;
    }

    /** Starts the uploading service if the uploader has asked for it; whether it did. */
    protected boolean startPendingUploadingService() {
        // Taking the intent removes it, so a started service of another class is dropped, not
        // retried.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent != null && intent.getComponent().getClassName().equals(UploadingService.class.getName())) {
            // Flags 0, start id 1.
            uploadingService = Robolectric.buildService(UploadingService.class, intent).create().startCommand(0, 1).get();
            return true;
        }
        return false;
    }

    /** The body of the answer to a callback-based service call. */
    protected static String body(Consumer<Callback> call) {
        // Blocks the calling thread until the callback answers; a failed call throws from
        // blockingGet.
        return Single.<String>create(emitter -> call.accept(new SingleRequestCallback<>(emitter, new Gson(), String.class)))
                .blockingGet();
    }

    protected static File randomFile(int size) throws IOException {
        byte[] data = new byte[size];
        // Seeded with the size, so files of equal size have equal bytes in every run.
        new Random(size).nextBytes(data);
        File file = File.createTempFile("media", ".bin");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
