/*
 * Runs the uploading handler end to end against the test server, with WorkManager replaced before
 * each test by one on a single-thread executor. Each test queues RecordingInfo items, starts the
 * uploading service where needed and polls two event lists until the expected events appear. The
 * handler callback writes "kind message token" strings to events, and the config callback writes
 * "kind token" strings to configEvents. Helpers count events by prefix or list one token's kinds
 * in order. The tests cover multipart uploads, offline storage with the sync worker, resuming
 * after a stopped server or a refused part, cancelling, error notifications and a refused status
 * check.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.syrovik.androidsdk.callbacks.IUploadingCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.net.uploading.impl.SyncWorker;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;
import com.syrovik.androidsdk.net.uploading.impl.UploadingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

public class UploadingTest extends ServerTest {
    /**
     * 5 MiB (5 × 1024 × 1024 bytes), the size the file lengths below are built from; 2 * PART + n
     * bytes is the two-part case.
     */
    private static final int PART = 5242880;

    /**
     * Callbacks may arrive on other threads, so both lists are synchronized, and the helpers hold
     * the list's lock while streaming over it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> configEvents = Collections.synchronizedList(new ArrayList<>());
    private IUploadingHandler handler;

    @Before
    public void setUpUploader() throws Exception {
        // WorkManager set up as the app's manifest would.
        Context context = RuntimeEnvironment.getApplication();
        // The delegate makes WorkManager.getInstance return this instance, whose work runs on one
        // background thread; it must be set before the handler is fetched.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, new Configuration.Builder().build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));
        // Setting the config before getUploadingHandler lets the config callback fill configEvents
        // for the handler's uploads.
        syrovik.setUploadingConfig(new UploadingConfig.Builder().callback(new RecordingCallback()).build());
        handler = syrovik.getUploadingHandler();
        handler.addUploadingCallback(new RecordingHandlerCallback());
    }

    @After
    public void tearDownUploader() {
        // Clears the delegate so the next test installs its own WorkManager.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void uploadsAVideoAnAudioAndAnImageAndFollowsThemUntilReady() throws Exception {
        File video = randomFile(PART + 100);
        File audio = randomFile(2000);
        File image = randomFile(3000);
        // The last argument is the file type, 1, 2 and 4 here, which the kinds array below pairs
        // with videos, audios and images.
        List<RecordingInfo> infos = Arrays.asList(new RecordingInfo(video, null, new HashMap<>(), 1),
                new RecordingInfo(audio, null, null, 2), new RecordingInfo(image, null, null, 4));
        handler.uploadNow(infos);
        startUploadingService();
        Notification shown = shadowOf(uploadingService).getLastForegroundNotification();
        // The service's foreground notification is up as soon as it starts, before any upload has
        // run.
        assertEquals("Preparing for upload", shadowOf(shown).getContentTitle());

        awaitMain(() -> count(events, "processed") == 3);
        String[] kinds = {"videos", "audios", "images"};
        for (int i = 0; i < 3; i++) {
            RecordingInfo info = infos.get(i);
            // Each item's server record is READY and its stored bytes equal the local file.
            assertEquals("READY", server.item(kinds[i], info.getToken()).get("state_string").getAsString());
            assertArrayEquals(Files.readAllBytes(info.getRecording().toPath()), server.file(info.getToken()));
            assertTrue(info.isUploaded() && info.isVerified() && info.isProcessed());
        }
        String token = infos.get(0).getToken();
        // Runs of progress events collapse to one kind, so a video sent in several parts still
        // yields this exact sequence.
        assertEquals(Arrays.asList("started", "progress", "uploaded", "verified", "processing", "processed"), of(events, token));
        // The handler callback adds this marker if uploaded or processing arrives on a thread
        // other than the main one.
        assertFalse(heard(events, "off the main thread"));
        // The config callback must see the same sequence for the same token.
        assertEquals(of(events, token), of(configEvents, token));
    }

    @Test
    public void storesARecordingWhileOfflineAndTheSyncWorkerUploadsItOnceTheNetworkIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the recording is stored in the database and no video is created
        // on the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        handler.uploadNow(new RecordingInfo(randomFile(1000), null, null, 1));
        awaitMain(() -> stored().size() == 1);
        assertTrue(syrovik.apiRx().videos().index(null).blockingGet().isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, one run of the sync worker uploads the stored recording and
        // removes it from the database.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(OneTimeWorkRequest.from(SyncWorker.class));
        startUploadingService();
        awaitMain(() -> heard(events, "processed"));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void storesEveryQueuedRecordingWhenTheConnectionDropsBeforeTheirTurn() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        handler.uploadNow(Arrays.asList(new RecordingInfo(randomFile(100), null, null, 1),
                new RecordingInfo(randomFile(200), null, null, 1), new RecordingInfo(randomFile(300), null, null, 1)));
        // The network drops after the three are queued but before the service starts, so each is
        // stored instead of uploaded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startUploadingService();
        awaitMain(() -> stored().size() == 3);
    }

    @Test
    public void resumesAVideoAnAudioAndAnImageFromTheirStoredPartAfterTheConnectionIsLost() throws Exception {
        for (int fileType : new int[]{1, 2, 4}) {
            // Each type gets a slightly different length, 2 * PART plus its type number in bytes.
            File file = randomFile(2 * PART + fileType);
            RecordingInfo info = new RecordingInfo(file, null, null, fileType);
            // A one-element array so the anonymous callback can set the flag; callbacks from
            // earlier rounds stay registered, and the flag and the identity check keep each one
            // acting once, for its own item.
            boolean[] stopped = {false};
            events.clear();
            handler.addUploadingCallback(new RecordingHandlerCallback() {
                @Override
                public void uploadProgress(@NonNull RecordingInfo progressed, long bytesWritten, long totalSize) {
                    // Images report progress once, as they start; the others are stopped in their second part.
                    if (progressed == info && !stopped[0] && (fileType == 4 || progressed.getUploadedParts() == 1)) {
                        stopped[0] = true;
                        server.stop();
                    }
                }
            });
            handler.uploadNow(info);
            // Each poll starts the uploading service if one is pending, so retries the handler
            // schedules can run.
            awaitMain(() -> {
                startPendingUploadingService();
                return heard(events, "error 551 -999");
            });
            // Videos and audios kept their one finished part; the image kept none.
            assertEquals(fileType == 4 ? 0 : 1, info.getUploadedParts());
            server.start();

            // With the server back, the upload resumes from the stored part, and the server's
            // bytes must equal the whole file.
            awaitMain(() -> {
                startPendingUploadingService();
                return events.contains("processed " + info.getToken());
            });
            assertArrayEquals(Files.readAllBytes(file.toPath()), server.file(info.getToken()));
        }
    }

    @Test
    public void resumesARefusedUploadInANewProcess() throws Exception {
        for (int fileType : new int[]{1, 2, 4}) {
            File file = randomFile(2 * PART + fileType);
            RecordingInfo info = new RecordingInfo(file, null, null, fileType);
            events.clear();
            // The server refuses the request for the second part with 503, so the first part is
            // the only one uploaded.
            server.refuse("/uploads/.*/2", 503);
            handler.uploadNow(info);
            awaitMain(() -> {
                startPendingUploadingService();
                return heard(events, "error");
            });
            assertEquals(1, info.getUploadedParts());

            // A new process: a new uploader and new services, which know nothing of the upload.
            Field instance = UploadingHandler.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clearing the static instance makes getUploadingHandler build a new handler, which
            // gets a fresh event callback before resuming.
            instance.set(null, null);
            syrovik.setAppToken(APP_TOKEN);
            handler = syrovik.getUploadingHandler();
            handler.addUploadingCallback(new RecordingHandlerCallback());
            // Resumes from the part count stored in info; the server's bytes must end up equal to
            // the whole file.
            handler.continueUploadingNow(info);
            awaitMain(() -> {
                startPendingUploadingService();
                return events.contains("processed " + info.getToken());
            });
            assertArrayEquals(Files.readAllBytes(file.toPath()), server.file(info.getToken()));
        }
    }

    @Test
    public void cancelsTheRunningUploadAndQueuedOnesKeepingOrDeletingTheirFiles() throws Exception {
        RecordingInfo running = new RecordingInfo(randomFile(PART + 1), null, null, 1);
        RecordingInfo queued = new RecordingInfo(randomFile(100), null, null, 1);
        // Cancels everything without deleting files as soon as any upload starts.
        handler.addUploadingCallback(new RecordingHandlerCallback() {
            @Override
            public void uploadingStarted(@NonNull RecordingInfo info) {
                handler.cancel(false);
            }
        });
        handler.uploadNow(Arrays.asList(running, queued));
        // Cancels the queued item by its path and deletes its file, before the service is started.
        handler.cancel(queued.getRecording().getPath(), true);
        startUploadingService();

        awaitMain(() -> heard(events, "started"));
        awaitMain(() -> shadowOf(uploadingService).isStoppedBySelf());
        assertTrue(running.getRecording().exists());
        assertFalse(queued.getRecording().exists());
        assertFalse(heard(events, "uploaded"));
        // The running upload never finished, so the server's video stays EMPTY and no uploaded
        // event is heard.
        assertEquals("EMPTY", server.item("videos", running.getToken()).get("state_string").getAsString());
    }

    @Test
    public void reportsARefusedUploadWithTheConfiguredErrorAction() throws Exception {
        syrovik.setUploadingConfig(new UploadingConfig.Builder().callback(new RecordingCallback())
                .lostConnectionAction(UploadingConfig.UPLOADING_ERROR_ACTION_ERROR_NOTIFICATION).build());
        // An app token the server does not know makes each request fail with 404 Not Found, so
        // both recordings end in errors.
        syrovik.setAppToken("unknown-app");
        File second = randomFile(200);
        syrovik.getUploadingHandler().uploadNow(Arrays.asList(new RecordingInfo(randomFile(100), null, null, 1),
                new RecordingInfo(second, null, null, 1)));
        startUploadingService();

        awaitMain(() -> count(configEvents, "error") == 2);
        // Error events start with "error", the error action and the exception message; the last
        // one must begin with action 553 and the 404.
        assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).startsWith("error 553 404 Not Found"));
        awaitMain(() -> !shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        Notification error = shown.get(shown.size() - 1);
        assertEquals("An error occurred", error.tickerText);
        assertEquals("Retry", error.actions[0].title);
        // The last error's buttons act on the last recording.
        RecordingInfo retried = (RecordingInfo) shadowOf(error.actions[0].actionIntent).getSavedIntent().getSerializableExtra("ARG_DATA");
        assertEquals(second, retried.getRecording());
    }

    @Test
    public void aRefusedStatusCheckKeepsTheRecordingsToken() throws Exception {
        RecordingInfo info = new RecordingInfo(randomFile(100), null, null, 1);
        handler.uploadNow(Arrays.asList(info, new RecordingInfo(randomFile(200), null, null, 1)));
        startUploadingService();
        awaitMain(() -> count(events, "processed") == 2);
        String token = info.getToken();

        // After both are processed, the server refuses this video's status request with 404.
        server.refuse(".*/videos/" + token, 404);
        handler.checkStatusNow(info);
        awaitMain(() -> {
            startPendingUploadingService();
            return heard(events, "error");
        });
        // A failed status check must not clear or replace the token.
        assertEquals(token, info.getToken());
    }

    /**
     * Every RecordingInfo row in the uploader's database.
     */
    private List<RecordingInfo> stored() {
        return syrovik.getDb().recordingInfoDao().getAll().toList().blockingGet();
    }

    private static boolean heard(List<String> events, String prefix) {
        return count(events, prefix) > 0;
    }

    /**
     * Counts events that start with the prefix, so "error" matches every error event whatever
     * action or message follows.
     */
    private static long count(List<String> events, String prefix) {
        synchronized (events) {
            return events.stream().filter(e -> e.startsWith(prefix)).count();
        }
    }

    /** The kinds of event heard for a token, in order, each run of progress counted once. */
    private static List<String> of(List<String> events, String token) {
        List<String> kinds = new ArrayList<>();
        synchronized (events) {
            for (String event : events) {
                // The kind is the text up to the first space. A run is only cut by a different
                // kind for the same token, so "progress a", "progress b", "progress a" gives
                // ["progress"] for token a.
                String kind = event.substring(0, event.indexOf(' '));
                if (event.endsWith(" " + token) && (kinds.isEmpty() || !kinds.get(kinds.size() - 1).equals(kind))) {
                    kinds.add(kind);
                }
            }
        }
        return kinds;
    }

    /**
     * Records each handler event as its kind followed by the token; uploaded and processing also
     * add a marker when they run off the main thread.
     */
    private class RecordingHandlerCallback implements IUploadingHandler.Callback {
        @Override
        public void uploaded(@NonNull RecordingInfo info) {
            events.add("uploaded " + info.getToken());
            if (Looper.myLooper() != Looper.getMainLooper()) {
                events.add("off the main thread uploaded");
            }
        }

        @Override
        public void uploadingStarted(@NonNull RecordingInfo info) {
            events.add("started " + info.getToken());
        }

        @Override
        public void uploadProgress(@NonNull RecordingInfo info, long bytesWritten, long totalSize) {
            events.add("progress " + info.getToken());
        }

        @Override
        public void processing(@NonNull RecordingInfo info) {
            events.add("processing " + info.getToken());
            if (Looper.myLooper() != Looper.getMainLooper()) {
                events.add("off the main thread processing");
            }
        }

        @Override
        public void processed(@NonNull RecordingInfo info) {
            events.add("processed " + info.getToken());
        }

        @Override
        public void verified(@NonNull RecordingInfo info) {
            events.add("verified " + info.getToken());
        }

        @Override
        public void error(@NonNull RecordingInfo info, @NonNull Throwable e, int errorAction) {
            // The message and action come before the token, so a prefix such as "error 551 -999"
            // matches an action and a message together.
            events.add("error " + errorAction + " " + e.getMessage() + " " + info.getToken());
        }

        @Override
        public void onEmptyQueue() {
        }
    }

    /**
     * Records the config callback's events keyed by token; errors carry only the action and the
     * token.
     */
    private class RecordingCallback implements IUploadingCallback {
        @Override
        public void uploadingStarted(String token) {
            configEvents.add("started " + token);
        }

        @Override
        public void uploadProgress(String token, String absolutePath, long uploaded, long total) {
            configEvents.add("progress " + token);
        }

        @Override
        public void uploaded(String absolutePath, String token) {
            configEvents.add("uploaded " + token);
        }

        @Override
        public void verified(String token) {
            configEvents.add("verified " + token);
        }

        @Override
        public void processing(String token) {
            configEvents.add("processing " + token);
        }

        @Override
        public void processed(String token) {
            configEvents.add("processed " + token);
        }

        @Override
        public void error(@NonNull RecordingInfo info, @NonNull Throwable throwable, int errorAction) {
            configEvents.add("error " + errorAction + " " + info.getToken());
        }
    }
}
