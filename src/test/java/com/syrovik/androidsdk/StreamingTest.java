/*
 * Drives the recorder screen and the live streamer under Robolectric, against the test server,
 * with one back camera and the camera and microphone permissions in place before each test. Most
 * tests build a recorder config, host the recorder fragment, wait for it to report it is ready,
 * then press its start/stop and send-and-close views. They then check the camera view, the RTMP
 * muxer and the server's video records. The muxer and other inner objects are reached by
 * reflection through fixed field names, so renaming those fields breaks these tests. The streamer
 * test uses LiveStreamer directly and counts the video samples its muxer got.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.callbacks.ILiveStreamingCallback;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.livestreaming.LiveStreamer;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.shadows.DeviceMediaRecorder;
import com.syrovik.androidsdk.ui.fragments.CameraRecorderFragment;
import com.syrovik.androidsdk.widgets.cameraview.BaseCameraView;
import com.syrovik.androidsdk.widgets.cameraview.BlurCameraView;

import net.ossrs.rtmp.SrsFlvMuxer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Every test in the class runs with the DeviceMediaRecorder shadow in place of the platform media
 * recorder.
 */
@Config(shadows = DeviceMediaRecorder.class)
public class StreamingTest extends ScreenTest {

    /**
     * Runs before each test, so the fragment finds camera "0", the any-camera system feature and
     * both permissions already granted when it opens.
     */
    @Before
    public void addCamera() {
        addCamera(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class), "0", CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Gives every config a zero start delay and a callback from record, whose calls wasHeard looks
     * up by name. It hosts the fragment, shows the preview of the camera view with the given id,
     * and returns only after readyToRecord was heard.
     */
    private CameraRecorderFragment recorder(RecorderConfig.Builder config, int cameraId) throws Exception {
        syrovik.setRecorderConfig(config.callback(record(IRecorderCallback.class)).startDelay(0).build());
        CameraRecorderFragment fragment = CameraRecorderFragment.getInstance(false);
        host(fragment);
        showPreview(fragment.requireView().findViewById(cameraId));
        awaitMain(() -> wasHeard("readyToRecord"));
        // Runs the main looper's tasks due within one second, then pauses real time briefly, so
        // work posted after the ready callback is done before the caller starts pressing views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        return fragment;
    }

    private static View view(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    /**
     * Follows camera.impl.liveStreamer.srsFlvMuxer by reflection, so the camera must be in
     * live-streaming mode, with a live streamer in its impl.
     */
    private static SrsFlvMuxer muxer(BaseCameraView camera) {
        Object liveStreamer = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "impl"), "liveStreamer");
        return ReflectionHelpers.getField(liveStreamer, "srsFlvMuxer");
    }

    @Test
    public void streamsToTheServersStreamPausesResumesAndBindsItOnStop() throws Exception {
        CameraRecorderFragment fragment = recorder(new RecorderConfig.Builder(RuntimeEnvironment.getApplication()).isLiveStreaming(true),
                R.id.cv_camera);
        BaseCameraView camera = (BaseCameraView) view(fragment, R.id.cv_camera);
        view(fragment, R.id.v_start_stop).performClick();
        awaitMain(() -> wasHeard("streamingStarted"));
        // "video1" is the token the server gave the video created for this stream; a
        // live-streaming video is stored with flash_recording set.
        JsonObject video = server.item("videos", "video1");
        assertEquals("true", video.get("flash_recording").getAsString());
        String stream = video.getAsJsonObject("original_stream").get("token").getAsString();
        SrsFlvMuxer muxer = muxer(camera);
        // The muxer's URL joins the app token, the video token and the token of the video's
        // original stream.
        assertEquals("rtmp://stream.example/record/_definst_/applications/" + APP_TOKEN + "/videos/video1/streams/" + stream + "/video.mp4",
                muxer.getUrl());
        assertTrue(muxer.isConnected() && camera.isStreaming());

        // With the default config a second click pauses: the same muxer object disconnects, and
        // the third click reconnects it rather than making a new one.
        view(fragment, R.id.v_start_stop).performClick();
        assertFalse(muxer.isConnected() || camera.isStreaming());
        view(fragment, R.id.v_start_stop).performClick();
        assertTrue(muxer.isConnected() && camera.isStreaming());

        // Send-and-close disconnects the muxer, moves the server's video to PROCESSING and
        // finishes the hosting activity.
        view(fragment, R.id.v_send_and_close).performClick();
        assertFalse(muxer.isConnected());
        awaitMain(() -> "PROCESSING".equals(server.item("videos", "video1").get("state_string").getAsString()));
        assertTrue(fragment.requireActivity().isFinishing());
    }

    @Test
    public void reportsAnErrorOfTheMuxer() throws Exception {
        CameraRecorderFragment fragment = recorder(new RecorderConfig.Builder(RuntimeEnvironment.getApplication()).isLiveStreaming(true),
                R.id.cv_camera);
        view(fragment, R.id.v_start_stop).performClick();
        awaitMain(() -> wasHeard("streamingStarted"));
        // A failure injected into the muxer reaches the recorder callback as an IOException
        // carrying the same message; heard.toString() becomes the failure message, listing every
        // call heard.
        muxer((BaseCameraView) view(fragment, R.id.cv_camera)).fail("connection reset");
        assertTrue(heard.toString(), wasHeard("error [java.io.IOException: connection reset]"));
    }

    @Test
    public void recordsThroughTheBlurringPreviewInBlurMode() throws Exception {
        CameraRecorderFragment fragment = recorder(new RecorderConfig.Builder(RuntimeEnvironment.getApplication()).blurMode(true),
                R.id.cv_blur_camera);
        BaseCameraView camera = (BaseCameraView) view(fragment, R.id.cv_blur_camera);
        assertTrue(camera instanceof BlurCameraView && camera.getVisibility() == View.VISIBLE);
        // Blur mode puts a BlurCameraView on screen whose impl previews through the
        // background-blurring preview.
        assertEquals("BackgroundBlurringPreview",
                ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "impl"), "preview").getClass().getSimpleName());
        view(fragment, R.id.v_start_stop).performClick();
        awaitMain(camera::isRecording);
        // The record graph gets each camera frame once.
        Object preview = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "impl"), "preview");
        // The converter's consumer list must hold the record processor exactly once while
        // recording.
        List<?> consumers = ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "converter"), "consumers");
        assertEquals(1, Collections.frequency(consumers, ReflectionHelpers.getField(preview, "recordProcessor")));
        view(fragment, R.id.v_send_and_close).performClick();
        // Waits for recording to end, so no recording is left running after the test.
        awaitMain(() -> !camera.isRecording());
    }

    @Test
    public void feedsTheStreamAndTheRecordingUntilEachOfThemStops() throws Exception {
        LiveStreamer streamer = new LiveStreamer(FormatVideoEncoder.SURFACE, record(ILiveStreamingCallback.class));
        streamer.configure(new LiveStreamer.Config(1280, 720, 1, 2000000, 0, false, 128000, 44100, false, false));
        // prepare must succeed before startStream; the config's figures are passed to the
        // constructor as they stand.
        assertTrue(streamer.prepare());
        SrsFlvMuxer muxer = ReflectionHelpers.getField(streamer, "srsFlvMuxer");
        // The encoders gave their parameter sets before the stream started.
        streamer.startStream("rtmp://stream.example/live");
        streamer.postCamera1Frame(new byte[16]);
        // Each posted frame becomes one video sample in the muxer while the stream runs.
        assertEquals(1, muxer.getVideoSamples());

        streamer.startRecording(File.createTempFile("live", ".mp4").getPath());
        streamer.postCamera1Frame(new byte[16]);
        assertTrue(streamer.isRecording());
        streamer.stopRecording();
        streamer.postCamera1Frame(new byte[16]);
        // Three frames, three samples: one before recording, one during it and one after it
        // stopped, so ending the recording leaves the stream fed.
        assertEquals(3, muxer.getVideoSamples());

        streamer.startRecording(File.createTempFile("live", ".mp4").getPath());
        streamer.postCamera1Frame(new byte[16]);
        streamer.stopStream();
        // With a recording still open, stopping the stream leaves the video encoder running;
        // stopRecording then ends it.
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(streamer, "videoEncoder"), "running"));
        streamer.stopRecording();
    }

    @Test
    public void aStreamStoppedByHandDoesNotStopTheNextOneAtItsMaximumDuration() throws Exception {
        CameraRecorderFragment fragment = recorder(new RecorderConfig.Builder(RuntimeEnvironment.getApplication())
                .isLiveStreaming(true).maxDuration(10000), R.id.cv_camera);
        // Paused mode is switched off after the config is built, so the clicks below stop one
        // stream and start a separate one.
        syrovik.getRecorderConfig().setIsPausedMode(false);
        BaseCameraView camera = (BaseCameraView) view(fragment, R.id.cv_camera);
        view(fragment, R.id.v_start_stop).performClick();
        awaitMain(() -> wasHeard("streamingStarted"));
        long started = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        view(fragment, R.id.v_start_stop).performClick();
        assertFalse(camera.isStreaming());
        view(fragment, R.id.v_start_stop).performClick();
        awaitMain(camera::isStreaming);
        // Past the first stream's maximum, within the second's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 11000 - SystemClock.uptimeMillis()));
        assertTrue(camera.isStreaming());
    }
}
