/*
 * Robolectric tests that drive the camera recorder screen. Before each test, two cameras ("0"
 * facing back, "1" facing front) and the camera and microphone features are registered. A test
 * either opens CameraRecorderActivity through open(), which grants permissions and installs a
 * RecorderConfig whose callback is recorded, or hosts CameraRecorderFragment directly. It then
 * shows the preview, waits for "readyToRecord" in the recorded callbacks, and clicks the
 * fragment's views to record, pause, zoom, switch camera, take photos and send. Upload tests then
 * start the uploading service and check the item the test server stored.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.view.ContextThemeWrapper;
import android.graphics.ImageFormat;
import android.graphics.Bitmap;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.util.HashMap;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import org.robolectric.shadows.ShadowCamera;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.callbacks.IUploadingCallback;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.shadows.DeviceMediaRecorder;
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;
import com.syrovik.androidsdk.ui.fragments.CameraRecorderFragment;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.widgets.cameraview.BaseCameraView;
import com.syrovik.androidsdk.widgets.cameraview.BlurCameraView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Every test in this class runs with DeviceMediaRecorder registered as a Robolectric shadow.
 */
@Config(shadows = DeviceMediaRecorder.class)
public class CameraRecorderTest extends ScreenTest {

    /**
     * Runs before each test, so every test starts with one back and one front camera.
     * legacyCamera() replaces these cameras where a test needs the old API.
     */
    @Before
    public void addCameras() {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        addCamera(manager, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(manager, "1", CameraCharacteristics.LENS_FACING_FRONT);
        // Both features are switched on, so the recorder does not stop for lack of a camera or
        // microphone before it asks for permissions.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    /**
     * Opens the recorder in video mode, that is, with imageMode false.
     */
    private CameraRecorderActivity open(RecorderConfig.Builder config) {
        return open(config, false);
    }

    private CameraRecorderActivity open(RecorderConfig.Builder config, boolean imageMode) {
        // The permissions are granted before the activity starts, so the screen gets past its
        // permission request without an answer from the test.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The recorded callback and a zero start delay are set on the caller's builder, which is
        // why callers pass a builder and not a built config.
        syrovik.setRecorderConfig(config.callback(record(IRecorderCallback.class)).startDelay(0).build());
        ActivityController<CameraRecorderActivity> controller = Robolectric.buildActivity(CameraRecorderActivity.class,
                CameraRecorderActivity.getIntent(RuntimeEnvironment.getApplication(), imageMode));
        // setup() takes the activity through create, start and resume, but the recorder fragment's
        // view may only appear later, hence the wait below.
        CameraRecorderActivity activity = controller.setup().get();
        awaitMain(() -> recorder(activity) != null);
        return activity;
    }

    /**
     * Returns the first fragment whose class is exactly CameraRecorderFragment, not a subclass,
     * and whose view exists; otherwise it returns null, which the refused-permission test relies
     * on.
     */
    private static CameraRecorderFragment recorder(CameraRecorderActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == CameraRecorderFragment.class && fragment.getView() != null) {
                return (CameraRecorderFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Each pass advances the main looper's clock by 500 ms and then sleeps 50 ms of real time so
     * other threads can progress. For example, idle(2) makes 4 passes, which is 2000 ms of looper
     * time.
     */
    private static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    private static View view(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    /**
     * Shows the preview and then waits for the recorded "readyToRecord" callback, so a test can
     * click record straight away.
     */
    private BaseCameraView openCamera(CameraRecorderFragment fragment, int id) {
        BaseCameraView camera = (BaseCameraView) view(fragment, id);
        showPreview(camera);
        awaitMain(() -> wasHeard("readyToRecord"));
        return camera;
    }

    @Test
    public void reportsARefusedPermission() {
        // No permission is granted here, unlike in open(), so the activity has to ask for it.
        syrovik.setRecorderConfig(new RecorderConfig.Builder(RuntimeEnvironment.getApplication())
                .callback(record(IRecorderCallback.class)).build());
        CameraRecorderActivity activity = Robolectric.buildActivity(CameraRecorderActivity.class).setup().get();
        answerPermissions(activity, Manifest.permission.RECORD_AUDIO);
        // The callback must name only RECORD_AUDIO, the single permission the answer above leaves
        // refused.
        assertTrue(heard.toString(), wasHeard("accessForbidden [[" + Manifest.permission.RECORD_AUDIO + "]]"));
        // After the refusal, no recorder fragment with a view exists.
        assertEquals(null, recorder(activity));
    }

    @Test
    public void recordsPausesResumesAndStopsAtTheMaximumDuration() throws Exception {
        // The limit is 4000 ms, which the status shows as "0:04".
        CameraRecorderFragment fragment = recorder(open(new RecorderConfig.Builder(RuntimeEnvironment.getApplication()).maxDuration(4000)));
        BaseCameraView camera = openCamera(fragment, R.id.cv_camera);
        view(fragment, R.id.v_start_stop).performClick();
        awaitMain(camera::isRecording);
        idle(1);
        // In the default paused mode a second click pauses instead of stopping.
        view(fragment, R.id.v_start_stop).performClick();
        assertTrue(camera.isRecordingPaused());
        idle(2);
        // A third click resumes. The two seconds spent paused are not counted, so the status can
        // still pass through "0:02 / 0:04" afterwards.
        view(fragment, R.id.v_start_stop).performClick();
        assertTrue(camera.isRecordingResumed());
        TextView status = (TextView) view(fragment, R.id.tv_time_status);
        awaitMain(() -> status.getText().toString().equals("0:02 / 0:04"));
        // The recorder stops itself at the 4000 ms limit, and the play button then becomes
        // visible.
        awaitMain(() -> view(fragment, R.id.v_play).getVisibility() == View.VISIBLE);
        assertFalse(camera.isRecording());
        assertEquals("0:04 / 0:04", status.getText().toString());
    }

    @Test
    public void switchesCameraAndZoomsWithTheButtonsAndByPinching() throws Exception {
        CameraRecorderFragment fragment = recorder(open(new RecorderConfig.Builder(RuntimeEnvironment.getApplication())));
        BaseCameraView camera = openCamera(fragment, R.id.cv_camera);
        // Each tap moves the bar by a tenth of the maximum zoom, 10, above the minimum zoom, 1.
        view(fragment, R.id.tv_zoom_more).performClick();
        view(fragment, R.id.tv_zoom_more).performClick();
        // Starting from 1, two taps give 1 + 1 + 1 = 3.
        assertEquals(3f, syrovik.getCamera("0").getCharacteristics().getCurrentZoom(), 0.01);
        view(fragment, R.id.tv_zoom_less).performClick();
        // One tap back gives 3 - 1 = 2.
        assertEquals(2f, syrovik.getCamera("0").getCharacteristics().getCurrentZoom(), 0.01);

        // The finger span widens from 100 to 900 pixels, which must raise the zoom above the 2
        // reached by the buttons.
        pinch(camera, 100, 900);
        assertTrue(syrovik.getCamera("0").getCharacteristics().getCurrentZoom() > 2);

        ((CompoundButton) view(fragment, R.id.v_switch_camera)).toggle();
        // The facing changes asynchronously, so the test waits for it instead of asserting at
        // once.
        awaitMain(() -> camera.getFacing() == BaseCameraView.FACING_FRONT);
    }

    /** Two fingers spreading from span from to span to across the view. */
    private static void pinch(View view, int from, int to) {
        // Both pointers keep ids 0 and 1 through all events, as the gesture detector matches
        // pointers by id.
        long time = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The first finger goes down alone at 500 - from / 2; for from = 100, that is x = 450.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords(500 - from / 2), 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger's pointer index 1 is packed into the action bits. The two fingers then
        // sit symmetrically around x = 500, for example at 450 and 550.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties,
                coords(500 - from / 2, 500 + from / 2), 0, 0, 1, 1, 0, 0, 0, 0));
        // Each move widens the span by 100 pixels, 20 ms apart. For 100 to 900, that is 9 moves,
        // ending with the fingers at 50 and 950. No up event is sent.
        for (int span = from; span <= to; span += 100) {
            time += 20;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 2, properties,
                    coords(500 - span / 2, 500 + span / 2), 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Every pointer gets y = 800 and a pressure and size of 1, so only the x positions differ
     * between the fingers.
     */
    private static MotionEvent.PointerCoords[] coords(float... xs) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 800;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return coords;
    }

    /** A device whose camera offers only the legacy level: the view falls back to the old API. */
    private static void legacyCamera() {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // The two cameras added before each test are removed, leaving only the legacy one.
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).removeCamera("1");
        // The camera2 characteristics report the legacy hardware level for camera "0".
        addCamera(manager, "0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // The old android.hardware.Camera API needs its own camera info at index 0 with back
        // facing; without it, that API would see no camera.
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void opensThePreviewOfALegacyCameraWithThePermissionsAlreadyGranted() {
        legacyCamera();
        CameraRecorderFragment fragment = recorder(open(new RecorderConfig.Builder(RuntimeEnvironment.getApplication())));
        BaseCameraView camera = (BaseCameraView) view(fragment, R.id.cv_camera);
        // Calls the preview's surface listener directly with a 1080 by 1920 surface, as the view
        // system would when the surface becomes available.
        find(camera, TextureView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        awaitMain(() -> wasHeard("readyToRecord"));
        // Reads the private "impl" field of the camera view and then the old-API device it holds
        // in "camera", to check through its shadow that the preview runs.
        android.hardware.Camera device = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "impl"), "camera");
        assertTrue(shadowOf(device).isPreviewing());
    }

    @Test
    public void takesAPhotoIntoTheCacheWithTheChosenFlashAndSendsIt() throws Exception {
        legacyCamera();
        syrovik.setRecorderConfig(new RecorderConfig.Builder(RuntimeEnvironment.getApplication())
                .callback(record(IRecorderCallback.class)).build());
        syrovik.setUploadingConfig(new UploadingConfig.Builder().callback(record(IUploadingCallback.class)).build());
        // getInstance(true) builds the fragment whose start button takes a picture, as the steps
        // below show.
        CameraRecorderFragment fragment = CameraRecorderFragment.getInstance(true);
        AppCompatActivity activity = host(fragment);
        showPreview((BaseCameraView) view(fragment, R.id.cv_camera));
        answerPermissions(activity);
        BaseCameraView camera = (BaseCameraView) view(fragment, R.id.cv_camera);
        TextureView texture = find(camera, TextureView.class);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        // Opening the camera happens during the surface callback, so it is already true on return.
        assertTrue(camera.isCameraOpened());

        // The flash button cycles the mode: the first click gives FLASH_ON and the next gives
        // FLASH_OFF.
        view(fragment, R.id.btn_flash_mode).performClick();
        assertEquals(BaseCameraView.FLASH_ON, camera.getFlash());
        view(fragment, R.id.btn_flash_mode).performClick();
        assertEquals(BaseCameraView.FLASH_OFF, camera.getFlash());

        // The photo is written while the click is handled, so the cache root must hold exactly one
        // .jpg right after it.
        view(fragment, R.id.v_start_stop).performClick();
        File cache = syrovik.getRecorderConfig().getCacheConfig().getCacheRoot();
        File[] photos = cache.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        // The picture callback must report the absolute path of that same file.
        assertTrue(heard.toString(), wasHeard("onPictureTaken [" + photos[0].getAbsolutePath() + "]"));

        // Robolectric's camera gives an empty JPEG; a device's has bytes.
        java.nio.file.Files.write(photos[0].toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        view(fragment, R.id.iv_preview).performClick();
        view(fragment, R.id.v_send_and_close).performClick();
        // Sending closes the screen by finishing the activity.
        assertTrue(activity.isFinishing());
        startUploadingService();
        // The test server must hold the uploaded image under the token that the uploading callback
        // reported, in the READY state.
        assertEquals("READY", server.item("images", processedToken()).get("state_string").getAsString());
    }

    @Test
    public void confirmsTheStopPlaysBackAndSendsTheVideoWithItsCoverAndExtraArgs() throws Exception {
        // Extra args are passed through the config, and the title must reach the server's video
        // item.
        HashMap<String, String> extraArgs = new HashMap<>();
        extraArgs.put("title", "camera take");
        syrovik.setUploadingConfig(new UploadingConfig.Builder().callback(record(IUploadingCallback.class)).build());
        CameraRecorderActivity activity = open(new RecorderConfig.Builder(RuntimeEnvironment.getApplication())
                .shouldConfirmStopRecording(true).shouldEnableCoverShot(true).extraArgs(extraArgs));
        // Turning paused mode off after the config is built makes the second start/stop click stop
        // the recording instead of pausing it.
        syrovik.getRecorderConfig().setIsPausedMode(false);
        CameraRecorderFragment fragment = recorder(activity);
        BaseCameraView camera = openCamera(fragment, R.id.cv_camera);
        idle(1);
        view(fragment, R.id.v_start_stop).performClick();
        awaitMain(camera::isRecording);
        idle(1);

        // With confirmation on, the click only opens a dialog, and the recording keeps running
        // until its positive button is clicked.
        view(fragment, R.id.v_start_stop).performClick();
        assertTrue(camera.isRecording());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitMain(() -> view(fragment, R.id.v_play).getVisibility() == View.VISIBLE);
        // The private recordedFile field of BaseRecorderFragment holds the output path, so the
        // test reads it to fill in the file's bytes and metadata.
        java.lang.reflect.Field recorded = com.syrovik.androidsdk.ui.fragments.BaseRecorderFragment.class.getDeclaredField("recordedFile");
        recorded.setAccessible(true);
        File video = (File) recorded.get(fragment);
        // What the device's recorder would have written, and its frames.
        java.nio.file.Files.write(video.toPath(), new byte[3000]);
        DataSource source = DataSource.toDataSource(video.getPath());
        // The duration is 4000 ms, matching the frames registered at 0, 1, 2 and 4 seconds.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // Frame times are in microseconds, so 1000000 is 1 second; the cover dialog reads its
        // thumbnails from these frames.
        for (long time : new long[]{0, 1000000, 2000000, 4000000}) {
            ShadowMediaMetadataRetriever.addFrame(source, time, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }

        // The play button opens the video player, whose first ARG_PATH entry must be the recorded
        // file's Uri. Popping the back stack then returns to the recorder.
        view(fragment, R.id.v_play).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        VideoPlayerFragment player = (VideoPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag(VideoPlayerFragment.TAG);
        assertEquals(Uri.fromFile(video), player.requireArguments().getParcelableArray("ARG_PATH")[0]);
        activity.getSupportFragmentManager().popBackStackImmediate();

        // Sending again asks for confirmation. After the positive answer, the callback reports
        // "manuallySubmitted" and the cover dialog opens.
        view(fragment, R.id.v_send_and_close).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitMain(() -> wasHeard("manuallySubmitted"));
        awaitMain(() -> activity.getSupportFragmentManager().findFragmentByTag(SelectCoverShotDialog.TAG) != null);
        View cover = ((SelectCoverShotDialog) activity.getSupportFragmentManager().findFragmentByTag(SelectCoverShotDialog.TAG))
                .requireView().findViewById(R.id.iv_cover2);
        // A cover gets its click listener only once its frame has loaded, so the test waits for
        // the listener before clicking.
        awaitMain(cover::hasOnClickListeners);
        cover.performClick();
        assertTrue(activity.isFinishing());

        startUploadingService();
        String token = processedToken();
        // The test server's video item must carry the extra arg's title.
        assertEquals("camera take", server.item("videos", token).get("title").getAsString());
        String stream = server.item("videos", token).getAsJsonObject("original_stream").get("token").getAsString();
        // The cover is saved next to the video as "<video path>_cover.jpg". Its bytes must match
        // the image the server returns for the video's original stream.
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(video.getPath() + "_cover.jpg").toPath()),
                new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(server.url() + "v1/applications/" + APP_TOKEN
                        + "/videos/" + token + "/streams/" + stream + "/image").build()).execute().body().bytes());
    }

    /** Waits until the uploader has finished a recording, and gives its token. */
    private String processedToken() {
        // The uploader reports "processed" from its own flow, so the test waits for it on the main
        // looper first.
        awaitMain(() -> wasHeard("processed"));
        // heard is read while holding its own monitor.
        synchronized (heard) {
            String processed = heard.stream().filter(c -> c.startsWith("processed")).findFirst().get();
            // Takes the text between the first '[' and the first ']'; for "processed [abc]", that
            // is "abc".
            return processed.substring(processed.indexOf('[') + 1, processed.indexOf(']'));
        }
    }



    @Test
    public void keepsAnOpenCameraWhenThePreviewChangesReopensItFacingTheOtherWayAndFreesTheScreenWhenStopped() throws Exception {
        CameraRecorderFragment fragment = recorder(open(new RecorderConfig.Builder(RuntimeEnvironment.getApplication())));
        BaseCameraView camera = openCamera(fragment, R.id.cv_camera);
        // The private "impl" field and the device object in its "camera" field are kept, so later
        // steps can compare the device by identity.
        Object impl = ReflectionHelpers.getField(camera, "impl");
        Object device = ReflectionHelpers.getField(impl, "camera");
        // Showing the preview again must not reopen the camera: after a second, the same device
        // object is still there.
        showPreview(camera);
        idle(1);
        assertTrue(device == ReflectionHelpers.getField(impl, "camera"));

        // Changing the facing reopens the camera, so the test waits until a different device
        // object is open.
        camera.setFacing(BaseCameraView.FACING_FRONT);
        awaitMain(() -> camera.isCameraOpened() && ReflectionHelpers.getField(impl, "camera") != device);

        camera.startRecording(new File(syrovik.getRecorderConfig().getCacheConfig().getCacheRoot(), "take.mp4").getPath(), 0);
        // A wake lock is held while recording and is released by stop().
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        camera.stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void fallsBackToTheLegacyCameraWithoutBlurWhereBlurWasNotAskedFor() {
        legacyCamera();
        // The view is built outside any fragment, with a themed context so that its layout can be
        // inflated.
        BlurCameraView camera = new BlurCameraView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Syrovik));
        assertTrue(camera.start());
        Object impl = ReflectionHelpers.getField(camera, "impl");
        // With only a legacy camera, start() picks the implementation class named Camera1, and its
        // blurMode field stays false.
        assertEquals("Camera1", impl.getClass().getSimpleName());
        assertFalse(ReflectionHelpers.<Boolean>getField(impl, "blurMode"));
    }

    @Test
    public void buildsAVideoRecorderWithTheProfilesBitrateWhenNoneIsGiven() throws Exception {
        // The fifth argument, 3000000, is the profile's video bit rate, and the builder below is
        // given no bit rate of its own.
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 3000000, 30, 1280, 720, 3, 128000, 44100, 2);
        ZRecorder recorder = new ZRecorder.Builder().setCamcorderProfile(profile)
                .setVideoSize(new com.syrovik.androidsdk.widgets.cameraview.Size(1280, 720))
                .setOutputPath(File.createTempFile("take", ".mp4").getPath()).build();
        // The recorder is checked through its MediaRecorder shadow, which must have received the
        // profile's 3000000.
        assertEquals(profile.videoBitRate, ((ShadowMediaRecorder) Shadow.extract(recorder)).getVideoEncodingBitRate());
    }

    @Test
    public void theCoverDialogIgnoresAFrameThatDidNotLoadAndCanBeClosedAfterItWasRecreated() throws Exception {
        // The temp file is empty and has no metadata or frames registered, so no cover frame can
        // load.
        File video = File.createTempFile("take", ".mp4");
        AppCompatActivity activity = host(new Fragment());
        // The cover callback adds "cover <path>" to heard, so heard staying empty shows that no
        // cover was chosen.
        SelectCoverShotDialog dialog = SelectCoverShotDialog.getInstance(path -> heard.add("cover " + path), video);
        dialog.show(activity.getSupportFragmentManager(), SelectCoverShotDialog.TAG);
        activity.getSupportFragmentManager().executePendingTransactions();
        View cover = dialog.requireView().findViewById(R.id.iv_cover1);
        awaitMain(cover::hasOnClickListeners);
        // Clicking a cover whose frame did not load must neither pick it nor close the dialog.
        cover.performClick();
        assertTrue(dialog.isAdded() && heard.isEmpty());

        // As the system makes it again after a configuration change: with its arguments only.
        SelectCoverShotDialog recreated = new SelectCoverShotDialog();
        // Only the arguments are carried over, so the recreated dialog has no callback.
        recreated.setArguments(dialog.getArguments());
        recreated.show(activity.getSupportFragmentManager(), "recreated");
        activity.getSupportFragmentManager().executePendingTransactions();
        // Cancelling the recreated dialog must still report no cover.
        recreated.onCancel(recreated.requireDialog());
        assertTrue(heard.isEmpty());
    }
}
