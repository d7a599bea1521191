/*
 * Base for tests that show an SDK screen: it hosts fragments in a themed activity laid out at
 * 1080x1920, answers permission requests, fakes camera hardware and preview surfaces, and records
 * callback calls. record() builds a dynamic proxy that appends each interface call to heard.
 * wasHeard() searches that synchronized list by prefix while holding its lock.
 */
package com.syrovik.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.syrovik.androidsdk.widgets.cameraview.BaseCameraView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs a screen of the SDK in an activity, with a callback that records what it hears.
 */
public abstract class ScreenTest extends ServerTest {
    /** The calls heard by callbacks made with record(), as "method [args]". */
    protected final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /** A callback of the given interface that notes each call in heard. */
    protected <T> T record(Class<T> type) {
        // Object's own methods are answered here rather than recorded: equals is identity,
        // hashCode is 0 and toString is "callback", so only interface calls reach heard.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "callback";
            }
            // Arguments are printed with deepToString, so arrays nest: a call with a one-element
            // String array reads "accessForbidden [[x]]", and a call with no arguments is just its
            // name.
            heard.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
            // Every recorded call returns null to its caller.
            return null;
        }));
    }

    protected boolean wasHeard(String call) {
        // Streaming a synchronized list is not locked by the list itself, so the list is held
        // while searched. Matching is by prefix, so "onDecoded" matches "onDecoded [text]".
        synchronized (heard) {
            return heard.stream().anyMatch(c -> c.startsWith(call));
        }
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** An activity with the SDK's theme showing the fragment. */
    protected static AppCompatActivity host(Fragment fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so the activity's views are created with the SDK's theme.
        controller.get().setTheme(R.style.Theme_Syrovik);
        AppCompatActivity activity = controller.setup().get();
        // commitNow adds the fragment at once, so its view exists when host returns, and layout
        // then gives it a size.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        layout(activity.findViewById(android.R.id.content));
        return activity;
    }

    /** Answers the activity's last permission request, refusing the given permissions. */
    protected static void answerPermissions(Activity activity, String... refused) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Results use 0 for granted and -1 for refused, PackageManager's values; any
            // permission not named in refused is granted, so passing none grants all.
            results[i] = Arrays.asList(refused).contains(request.requestedPermissions[i]) ? -1 : 0;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Measures and lays out the view at a phone's size. */
    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // After this, views under the content have non-zero bounds.
        view.layout(0, 0, 1080, 1920);
    }
    protected static void addCamera(CameraManager manager, String id, int facing) {
        // Defaults to the FULL hardware level.
        addCamera(manager, id, facing, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    }

    protected static void addCamera(CameraManager manager, String id, int facing, int level) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        // Fixed values: orientation 90, 10x digital zoom, a 4000x2250 active array (16:9),
        // continuous-picture autofocus only, and 1280x720 and 1920x1080 outputs.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 10f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 2250));
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080))
                .addOutputSize(0x21, new Size(1920, 1080)).build());
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** Tells the camera's preview that its surface is ready, as the display would. */
    protected static void showPreview(BaseCameraView camera) {
        SurfaceView surface = find(camera, SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes one while handling
        // doesn't disturb the loop; each is told the surface was created, then changed to
        // 1080x1920, the size layout() uses.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
    }

    /**
     * Depth-first search, parent before children, with the given view itself included; it returns
     * the first view of the type, or null if there is none.
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
