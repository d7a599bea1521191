/*
 * Reads the ARG_IMAGE_MODE_ONLY argument to choose between still-image capture and video
 * recording, and uses that choice to pick the layout, the rationale text and the runtime
 * permissions to request. These overrides feed the inherited permission handling. Once
 * onPermissionsGranted runs, the host activity opens the camera and this fragment removes itself.
 * Only getLayoutId reads the flag from the arguments, so the other hooks see image mode only after
 * it has run.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * CameraPermissionsFragment requests the permissions needed for recording.
 * Once they are granted it lets CameraRecorderActivity open the camera and removes itself.
 */
public class CameraPermissionsFragment extends BaseActionFragment<IRecorderCallback> {

    /**
     * Stays false until getLayoutId finds the image-mode argument set to true.
     */
    protected boolean imageOnlyMode = false;

    @NonNull
    public static CameraPermissionsFragment getInstance(@NonNull final Boolean imageMode) {
        // The mode is passed through the arguments Bundle so that it is restored with the
        // fragment, rather than set on a field after construction.
        final CameraPermissionsFragment fragment = new CameraPermissionsFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("ARG_IMAGE_MODE_ONLY", imageMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        Bundle args = getArguments();
        // A missing Bundle or a false flag both fall through to the video layout and leave
        // imageOnlyMode false.
        if (args != null && args.getBoolean("ARG_IMAGE_MODE_ONLY")) {
            imageOnlyMode = args.getBoolean("ARG_IMAGE_MODE_ONLY");
            return R.layout.fragment_camera_image_capture;
        }
        return R.layout.fragment_camera_recorder;
    }

    @Nullable
    @Override
    protected IRecorderCallback getCallback() {
        return syrovik.getRecorderConfig().getCallback();
    }

    @Override
    protected int getRationaleMessageId() {
        if (imageOnlyMode) {
            return R.string.image_permission_rationale;
        }
        return R.string.camera_permission_rationale;
    }

    @NonNull
    @Override
    protected String[] getNeededPermissionsList() {
        // The double-brace initializer is an anonymous ArrayList subclass. Its body runs at
        // construction, so it reads imageOnlyMode as it is at call time.
        List<String> items = new ArrayList<String>() {{
            add(Manifest.permission.CAMERA);
            // The storage permission is only requested up to Android 10 (Q). On newer releases the
            // list holds CAMERA alone, or CAMERA plus RECORD_AUDIO.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!imageOnlyMode) {
                add(Manifest.permission.RECORD_AUDIO);
            }
        }};
        return items.toArray(new String[0]);
    }

    @Override
    protected void onPermissionsGranted() {
        // Precondition: the host must be a CameraRecorderActivity, or the cast throws
        // ClassCastException.
        super.onPermissionsGranted();
        ((CameraRecorderActivity) getActivity()).openCamera();
        getActivity().getSupportFragmentManager().beginTransaction()
                .remove(this)
                .commit();
    }
}
