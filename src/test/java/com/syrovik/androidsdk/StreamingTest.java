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
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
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

import java.time.Duration;

@Config(shadows = DeviceMediaRecorder.class)
public class StreamingTest extends ScreenTest {

    @Before
    public void addCamera() {
        addCamera(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class), "0", CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private CameraRecorderFragment recorder(RecorderConfig.Builder config, int cameraId) throws Exception {
        syrovik.setRecorderConfig(config.callback(record(IRecorderCallback.class)).startDelay(0).build());
        CameraRecorderFragment fragment = CameraRecorderFragment.getInstance(false);
        host(fragment);
        showPreview(fragment.requireView().findViewById(cameraId));
        awaitMain(() -> wasHeard("readyToRecord"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        return fragment;
    }

    private static View view(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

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
        JsonObject video = server.item("videos", "video1");
        assertEquals("true", video.get("flash_recording").getAsString());
        String stream = video.getAsJsonObject("original_stream").get("token").getAsString();
        SrsFlvMuxer muxer = muxer(camera);
        assertEquals("rtmp://stream.example/record/_definst_/applications/" + APP_TOKEN + "/videos/video1/streams/" + stream + "/video.mp4",
                muxer.getUrl());
        assertTrue(muxer.isConnected() && camera.isStreaming());

        view(fragment, R.id.v_start_stop).performClick();
        assertFalse(muxer.isConnected() || camera.isStreaming());
        view(fragment, R.id.v_start_stop).performClick();
        assertTrue(muxer.isConnected() && camera.isStreaming());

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
        muxer((BaseCameraView) view(fragment, R.id.cv_camera)).fail("connection reset");
        assertTrue(heard.toString(), wasHeard("error [java.io.IOException: connection reset]"));
    }

    @Test
    public void recordsThroughTheBlurringPreviewInBlurMode() throws Exception {
        CameraRecorderFragment fragment = recorder(new RecorderConfig.Builder(RuntimeEnvironment.getApplication()).blurMode(true),
                R.id.cv_blur_camera);
        BaseCameraView camera = (BaseCameraView) view(fragment, R.id.cv_blur_camera);
        assertTrue(camera instanceof BlurCameraView && camera.getVisibility() == View.VISIBLE);
        assertEquals("BackgroundBlurringPreview",
                ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "impl"), "preview").getClass().getSimpleName());
        view(fragment, R.id.v_start_stop).performClick();
        awaitMain(camera::isRecording);
        view(fragment, R.id.v_send_and_close).performClick();
        awaitMain(() -> !camera.isRecording());
    }
}
