/*
 * Drives the QR scanner fragment and activity on a simulated back camera, feeding it NV21 frames
 * drawn in memory and checking the callback calls recorded in heard. scanner() sets the config,
 * hosts the fragment, grants its permission request and reports the preview surfaces ready. show()
 * then pushes a frame through the old camera API's preview callback and runs the main looper, so
 * results land before the assertions. The tests cover decoding with and without closeAfterScan,
 * back-press as cancel, a refused camera permission, and camera release when the activity is left.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrovik.androidsdk.qr.IQrScanner;
import com.syrovik.androidsdk.qr.QrScannerConfig;
import com.syrovik.androidsdk.ui.activities.QrScannerActivity;
import com.syrovik.androidsdk.ui.fragments.QrScannerFragment;
import com.syrovik.androidsdk.widgets.cameraview.BaseCameraView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QrScannerTest extends ScreenTest {
    /**
     * Shared by the size reported for the texture and by frame(), so the frames handed over match
     * the preview's size.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Before
    public void addCamera() {
        // A device whose camera offers only the legacy level, so the view uses the old camera API,
        // which lets a test hand frames to the preview.
        addCamera(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class), "0",
                CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // The old camera API keeps its own list of cameras, so the same back camera is also
        // registered there at index 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** A scanner whose camera runs, in an activity, with closeAfterScan configured. */
    private QrScannerFragment scanner(boolean closeAfterScan) {
        // The config carries a recording callback, so every scanner event lands in heard for
        // wasHeard to check.
        syrovik.setQrScannerConfig(new QrScannerConfig(record(IQrScanner.Callback.class), closeAfterScan));
        QrScannerFragment fragment = new QrScannerFragment();
        AppCompatActivity activity = host(fragment);
        // Fakes the SurfaceView's creation at 1080x1920, then grants every permission the fragment
        // asked for, since no permission is passed as refused.
        showPreview(fragment.requireView().findViewById(R.id.cv_qr_scanner));
        answerPermissions(activity);
        TextureView texture = find(fragment.requireView(), TextureView.class);
        // Reports the texture ready at 640x480, the same size frame() draws.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
        return fragment;
    }

    /** An NV21 camera frame: white, with the QR code of text in its middle, or blank. */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution:
        // 640*480 = 307200 luma bytes plus 153600 chroma bytes, 460800 in total.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // Luma 0xFF makes every pixel white; chroma 128 from byte 307200 on is neutral, so the
        // image has no colour.
        Arrays.fill(nv21, (byte) 0xFF);
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Dark modules set luma to 0 in the luma plane only. The offsets centre
                        // the 300x300 code: (640-300)/2 = 170 and (480-300)/2 = 90.
                        nv21[(y + 90) * WIDTH + x + 170] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /** The old-API camera that the scanner view in this screen's view holds. */
    private static Camera camera(View screen) {
        // Reaches the camera through the view's private impl field and that object's camera field,
        // so renaming either field breaks every test that uses this.
        Object impl = ReflectionHelpers.getField(screen.findViewById(R.id.cv_qr_scanner), "impl");
        return ReflectionHelpers.getField(impl, "camera");
    }

    /** Hands the frame to the preview of the fragment's camera, as the device would. */
    private static void show(QrScannerFragment fragment, byte[] frame) {
        shadowOf(camera(fragment.requireView())).invokePreviewCallback(frame);
        // Runs what the preview callback posted to the main looper, so callbacks and finishing
        // have happened before the test checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void decodesAFrameHoldingACodeAndClosesWhenConfigured() throws Exception {
        QrScannerFragment fragment = scanner(true);
        // A blank white frame holds no code, so nothing may be decoded from it.
        show(fragment, frame(null));
        assertFalse(wasHeard("onDecoded"));
        show(fragment, frame("https://example.org/q?id=42"));
        assertTrue(heard.toString(), wasHeard("onDecoded [https://example.org/q?id=42]"));
        // closeAfterScan was true, so the hosting activity is finishing after the decode.
        assertTrue(fragment.requireActivity().isFinishing());
    }

    @Test
    public void keepsScanningWithoutCloseAfterScanAndReportsBackAsCancelOnlyBeforeAScan() throws Exception {
        QrScannerFragment fragment = scanner(false);
        // Before any scan, back is consumed (true) and reported as a cancel by the user.
        assertTrue(fragment.onBackPressed());
        assertTrue(wasHeard("canceledByUser"));
        // Clears earlier calls so the later check sees only what follows the scan.
        heard.clear();
        show(fragment, frame("first"));
        assertFalse(fragment.requireActivity().isFinishing());
        fragment.onBackPressed();
        // After a scan, back no longer reports canceledByUser.
        assertFalse(wasHeard("canceledByUser"));
    }

    @Test
    public void reportsARefusedPermission() {
        syrovik.setQrScannerConfig(new QrScannerConfig(record(IQrScanner.Callback.class), false));
        QrScannerActivity refused = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        // The refused permissions arrive as an array argument, so the recorded call reads
        // "accessForbidden [[android.permission.CAMERA]]".
        answerPermissions(refused, Manifest.permission.CAMERA);
        assertTrue(heard.toString(), wasHeard("accessForbidden [[" + Manifest.permission.CAMERA + "]]"));
    }

    @Test
    public void decodesOnALegacyCameraWithThePermissionAlreadyGrantedAndClosesItWhenLeft() throws Exception {
        // With CAMERA granted up front, this test answers no permission request before scanning.
        grant(Manifest.permission.CAMERA);
        syrovik.setQrScannerConfig(new QrScannerConfig(record(IQrScanner.Callback.class), false));
        ActivityController<QrScannerActivity> controller = Robolectric.buildActivity(QrScannerActivity.class).create();
        // Every camera a screen's view opened: the permission step's, then the scanner's.
        List<Camera> opened = new ArrayList<>();
        // Registered after create but before start, so the views of fragments added later are
        // seen; false leaves child fragments unwatched.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(@NonNull FragmentManager manager, @NonNull Fragment created,
                                                      @NonNull View view, Bundle state) {
                        opened.add(camera(view));
                    }
                }, false);
        controller.start().postCreate(null).resume().visible();
        // Runs pending fragment transactions and posted work, so the scanner fragment can be found
        // by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        QrScannerFragment fragment = (QrScannerFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(QrScannerFragment.TAG);
        find(fragment.requireView(), TextureView.class).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
        show(fragment, frame("https://example.org/q?id=7"));
        assertTrue(heard.toString(), wasHeard("onDecoded [https://example.org/q?id=7]"));
        Camera scanning = camera(fragment.requireView());
        assertEquals(2, opened.size());
        for (Camera camera : opened) {
            // Every camera except the one the scanner holds must be released, and the scanner's
            // stays open while scanning.
            assertEquals(camera != scanning, shadowOf(camera).isReleased());
        }
        controller.pause();
        // Pausing the activity closes the scanner view's camera.
        assertFalse(((BaseCameraView) fragment.requireView().findViewById(R.id.cv_qr_scanner)).isCameraOpened());
    }
}
