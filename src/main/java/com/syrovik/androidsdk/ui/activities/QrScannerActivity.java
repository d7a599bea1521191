/*
 * Hosts the QR flow in one container. The permissions fragment comes first, then openCamera
 * replaces it with the scanner fragment, tagged so it can be found later. Back presses go to the
 * current fragment first when it is a BaseActionFragment.
 */
package com.syrovik.androidsdk.ui.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.ui.fragments.BaseActionFragment;
import com.syrovik.androidsdk.ui.fragments.QrScannerFragment;
import com.syrovik.androidsdk.ui.fragments.QrScannerPermissionsFragment;

/**
 * The QR scanner screen: asks for the camera first, then shows the scanner.
 */
public class QrScannerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, when the fragment manager restores the current fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, QrScannerPermissionsFragment.getInstance())
                    .commit();
        }
    }

    /**
     * Shows the scanner; called once the camera is allowed.
     */
    public void openCamera() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new QrScannerFragment(), QrScannerFragment.TAG)
                .commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A false answer from the fragment keeps the screen open.
        if (!(fragment instanceof BaseActionFragment) || ((BaseActionFragment<?>) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
