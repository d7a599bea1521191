/*
 * Subclass of the scanner fragment that opens the host activity's camera once permissions are
 * granted.
 */
package com.syrovik.androidsdk.ui.fragments;

import com.syrovik.androidsdk.ui.activities.QrScannerActivity;

public class QrScannerPermissionsFragment extends QrScannerFragment {

    public static QrScannerPermissionsFragment getInstance() {
        return new QrScannerPermissionsFragment();
    }

    @Override
    protected void onPermissionsGranted() {
        // Base handling runs first; the host must be a QrScannerActivity or the cast below throws
        // ClassCastException.
        super.onPermissionsGranted();
        ((QrScannerActivity) getActivity()).openCamera();
    }

}
