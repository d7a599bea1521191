/*
 * Runs the screen recorder end to end under shadowed recorder and media-projection classes.
 * ScreenRecorderActivity screens ask for consent, count down and confirm, while
 * ScreenRecordingService records and finishes the flow. nextScreen() and deliverToService() take
 * the next activity or service intent Robolectric captured and run it, reusing one service
 * instance across starts; consent() answers the activity's pending for-result request. The main
 * test walks through consent, countdown, stop confirmation, cover choice and upload; the other
 * checks a refused consent.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.recorder.ScreenRecordingService;
import com.syrovik.androidsdk.shadows.DeviceMediaProjection;
import com.syrovik.androidsdk.shadows.DeviceMediaRecorder;
import com.syrovik.androidsdk.ui.activities.ScreenRecorderActivity;
import com.syrovik.androidsdk.ui.dialogs.CountDownDialog;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;
import com.syrovik.androidsdk.net.uploading.impl.UploadingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@Config(shadows = {DeviceMediaRecorder.class, DeviceMediaProjection.Manager.class, DeviceMediaProjection.Projection.class,
        DeviceMediaProjection.Display.class})
public class ScreenRecorderTest extends ScreenTest {
    // Action of the intent that opens the helper screen to begin recording.
    private static final String ACTION_RECORD = "com.syrovik.intent.action.SCREEN_RECORD";

    // Created on the first deliverToService call and kept, so every later start command reaches
    // the same service and its recorder.
    private ServiceController<ScreenRecordingService> service;

    @Before
    public void allowRecording() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void configure(RecorderConfig.Builder config) {
        syrovik.setRecorderConfig(config.callback(record(IRecorderCallback.class)).build());
    }

    /** The helper screen for the intent, as the system starts it. */
    private static ScreenRecorderActivity screen(Intent intent) {
        return Robolectric.buildActivity(ScreenRecorderActivity.class, intent).setup().get();
    }

    /** Delivers the next start of the recording service to it, creating it the first time. */
    private void deliverToService() {
        // Fails unless the next captured service start is the recording service, so starts must be
        // delivered in the order the app makes them.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenRecordingService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(ScreenRecordingService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private static Intent nextScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScreenRecorderActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void consent(Activity activity, int result) {
        // The consent request is the next activity started for result; answering it with the given
        // code stands for the user's choice.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, result, new Intent());
    }

    @Test
    public void recordsAfterTheConsentAndTheCountdownThenStopsOnConfirmationAndUploadsWithTheChosenCover() throws Exception {
        // startDelay(2) gives a two-second countdown; stop confirmation and cover selection are
        // on, which adds a confirmation screen and a cover screen to the flow.
        configure(new RecorderConfig.Builder(RuntimeEnvironment.getApplication()).startDelay(2)
                .shouldConfirmStopRecording(true).shouldEnableCoverShot(true));
        ScreenRecorderActivity start = screen(new Intent(ACTION_RECORD));
        consent(start, Activity.RESULT_OK);
        assertTrue(wasHeard("accessGranted") && wasHeard("readyToRecord"));
        assertTrue(start.isFinishing());
        deliverToService();
        // The service runs in the foreground, shown by its notification.
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);

        ScreenRecorderActivity countdown = screen(nextScreen());
        CountDownDialog dialog = (CountDownDialog) countdown.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CountDownDialog).findFirst().get();
        assertEquals("2", dialog.requireView().<android.widget.TextView>findViewById(R.id.tv_count_down).getText().toString());
        // Moving the main looper's clock on by those two seconds ends the countdown, closes its
        // screen and starts recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(countdown.isFinishing());
        // The recorder is read from the service's private recorder field, and its output path is
        // where the video is later written.
        MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        File video = new File(shadow.getOutputPath());

        // A stop action sent to the running service; with confirmation on, it opens a confirmation
        // screen first.
        service.withIntent(new Intent(ScreenRecordingService.ACTION_STOP)).startCommand(0, 2);
        ScreenRecorderActivity confirm = screen(nextScreen());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.isFinishing());
        // What the device's recorder would have written, and its frames.
        Files.write(video.toPath(), new byte[2000]);
        DataSource source = DataSource.toDataSource(video.getPath());
        // The duration is 4000 ms, while frames are keyed in microseconds as
        // MediaMetadataRetriever uses them, so they sit at 0, 1, 2 and 4 seconds.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        for (long time : new long[]{0, 1000000, 2000000, 4000000}) {
            ShadowMediaMetadataRetriever.addFrame(source, time, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        // Delivers the start made after confirmation, which leaves the recorder released.
        deliverToService();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());

        ScreenRecorderActivity cover = screen(nextScreen());
        // The looper is run until the cover dialog is added, then until its third thumbnail takes
        // clicks.
        awaitMain(() -> cover.getSupportFragmentManager().findFragmentByTag(SelectCoverShotDialog.TAG) != null);
        View frame = ((SelectCoverShotDialog) cover.getSupportFragmentManager().findFragmentByTag(SelectCoverShotDialog.TAG))
                .requireView().findViewById(R.id.iv_cover3);
        awaitMain(frame::hasOnClickListeners);
        frame.performClick();
        deliverToService();
        // Choosing a cover ends the flow: the service stops itself, broadcasts ACTION_DISMISS,
        // starts the uploading service and writes the cover beside the video with "_cover.jpg"
        // appended.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ScreenRecordingService.ACTION_DISMISS.equals(i.getAction())));
        assertEquals(UploadingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(new File(video.getPath() + "_cover.jpg").exists());
    }

    @Test
    public void reportsARefusedConsent() {
        configure(new RecorderConfig.Builder(RuntimeEnvironment.getApplication()));
        ScreenRecorderActivity start = screen(new Intent(ACTION_RECORD));
        consent(start, Activity.RESULT_CANCELED);
        // A cancelled consent is reported as forbidden access to the media projection, with a
        // toast, and the screen closes.
        assertTrue(heard.toString(), wasHeard("accessForbidden [[MEDIA_PROJECTION]]"));
        assertEquals("Screen recording was not allowed.", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
    }
}
