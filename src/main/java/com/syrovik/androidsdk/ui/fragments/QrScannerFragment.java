/*
 * Shows a camera view in QR-scanning mode behind a camera-permission step, and forwards every
 * scanner event to the callback held by the SDK's QR scanner config. initViews wires a scanner
 * callback that passes each event on, onPermissionsGranted starts the camera only when a camera is
 * present, and onPause and onDestroyView stop it. The config read in loadConfigs decides whether a
 * successful decode closes the activity. A flag set on the first decode means a later back press
 * is not reported as a cancel.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.qr.IQrScanner;
import com.syrovik.androidsdk.qr.QrScannerCallback;
import com.syrovik.androidsdk.qr.QrScannerConfig;

import java.util.List;

public class QrScannerFragment extends BaseActionFragment<IQrScanner.Callback> {

    public static final String TAG = QrScannerFragment.class.getSimpleName();
    private QrScannerConfig config;
    /**
     * Set on the first decode and never cleared, so onBackPressed reports canceledByUser only when
     * no code was read at all.
     */
    private boolean somethingScanned;

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[]{Manifest.permission.CAMERA};
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.qr_permission_rationale;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_qr_scanner;
    }

    @Override
    protected IQrScanner.Callback getCallback() {
        // Fetched from the SDK config on each call rather than from the config field, so it can be
        // used before loadConfigs has run.
        return syrovik.getQrScannerConfig().getCallback();
    }

    @Override
    protected void loadConfigs(@Nullable Bundle savedInstanceState) {
        super.loadConfigs(savedInstanceState);
        config = syrovik.getQrScannerConfig();
    }

    @Override
    protected void initViews() {
        super.initViews();
        cvCamera = root.findViewById(R.id.cv_qr_scanner);
        cvCamera.setQrScannerEnabled(true);
        // Each override calls the base QrScannerCallback method first and then forwards to the
        // external callback; the null checks make that callback optional.
        cvCamera.setQrScannerCallback(new QrScannerCallback(){
            @Override
            public void onDecoded(@NonNull String decoded) {
                super.onDecoded(decoded);
                somethingScanned = true;
                if(getCallback() != null){
                    getCallback().onDecoded(decoded);
                }
                if(config.getShouldCloseAfterSuccessfulScan()){
                    // The view's callback is cleared before finishing, so codes decoded while the
                    // activity closes are not forwarded again and finish is not called again.
                    cvCamera.setQrScannerCallback(null);
                    getActivity().finish();
                }
            }

            @Override
            public void loaded() {
                super.loaded();
                if(getCallback() != null){
                    getCallback().loaded();
                }
            }

            @Override
            public void error(@NonNull Throwable t) {
                super.error(t);
                if(getCallback() != null){
                    getCallback().error(t);
                }
            }

            @Override
            public void accessForbidden(@NonNull List<String> permissions) {
                super.accessForbidden(permissions);
                if(getCallback() != null){
                    getCallback().accessForbidden(permissions);
                }
            }

            @Override
            public void accessGranted() {
                super.accessGranted();
                if(getCallback() != null){
                    getCallback().accessGranted();
                }
            }

            @Override
            public void noCamera() {
                super.noCamera();
                if(getCallback() != null){
                    getCallback().noCamera();
                }
            }

            @Override
            public void noMicrophone() {
                super.noMicrophone();
                if(getCallback() != null){
                    getCallback().noMicrophone();
                }
            }

            @Override
            public void hasCamera() {
                super.hasCamera();
                if(getCallback() != null){
                    getCallback().hasCamera();
                }
            }

            @Override
            public void hasMicrophone() {
                super.hasMicrophone();
                if(getCallback() != null){
                    getCallback().hasMicrophone();
                }
            }
        });
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // The camera starts only after the permissions are granted and a camera is found. Without
        // a camera, noCamera is reported and the view is never started.
        if(hasCamera()){
            if(getCallback() != null){
                getCallback().hasCamera();
            }
            cvCamera.start();
        }
        else{
            if(getCallback() != null){
                getCallback().noCamera();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cvCamera is assigned only in initViews, so a pause that comes before the views exist
        // must not touch it.
        if (cvCamera != null) {
            cvCamera.stop();
        }
    }

    /**
     * Also stops the camera when the view goes without a pause first, as when the permission step
     * is replaced by the scanner before it was ever resumed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cvCamera != null) {
            cvCamera.stop();
        }
    }

    @Override
    public boolean onBackPressed() {
        // A back press after any decode returns the base result without reporting a cancel.
        if(!somethingScanned){
            if(getCallback() != null){
                getCallback().canceledByUser();
            }
        }
        return super.onBackPressed();
    }
}
