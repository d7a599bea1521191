/*
 * Subclass of the recorder fragment that opens the host activity's camera once permissions are
 * granted.
 */
package com.syrovik.androidsdk.ui.fragments;

import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;

public class CameraPermissionsFragment extends CameraRecorderFragment {

    public static CameraPermissionsFragment getInstance() {
        CameraPermissionsFragment cameraFragment = new CameraPermissionsFragment();
        return cameraFragment;
    }

    @Override
    protected void onPermissionsGranted() {
        // Base handling runs first; the host must be a CameraRecorderActivity or the cast below
        // throws ClassCastException.
        super.onPermissionsGranted();
        ((CameraRecorderActivity) getActivity()).openCamera();
    }

}
