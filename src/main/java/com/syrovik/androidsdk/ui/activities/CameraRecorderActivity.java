/*
 * Hosts the camera recorder in two steps in one container. onCreate adds the permissions fragment,
 * and openCamera, called after access is granted, adds the recorder fragment on top of it. The
 * image-only flag is read once from the intent, falls back to the recorder config, and is passed
 * to both fragments. Back presses go to the top fragment first.
 */
package com.syrovik.androidsdk.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.ui.fragments.BaseActionFragment;
import com.syrovik.androidsdk.ui.fragments.CameraPermissionsFragment;
import com.syrovik.androidsdk.ui.fragments.CameraRecorderFragment;

/**
 * The camera recorder screen: asks for the permissions first, then shows the recorder, for photos
 * only when the intent or the recorder config asks for image mode.
 */
public class CameraRecorderActivity extends AppCompatActivity {
    public static final String ARG_IMAGE_MODE_ONLY = "ARG_IMAGE_MODE_ONLY";

    private boolean imageMode;

    @NonNull
    public static Intent getIntent(@NonNull Context context, boolean imageMode) {
        return new Intent(context, CameraRecorderActivity.class).putExtra(ARG_IMAGE_MODE_ONLY, imageMode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageMode = getIntent().getBooleanExtra(ARG_IMAGE_MODE_ONLY, Syrovik.getInstance(this).getRecorderConfig().isImageOnlyMode());
        // Only on a fresh start; after recreation the fragment manager restores the fragments
        // itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, CameraPermissionsFragment.getInstance(imageMode))
                    .commit();
        }
    }

    /**
     * Shows the recorder; called once the permissions are granted.
     */
    public void openCamera() {
        // Uses add, not replace, so the permissions fragment stays beneath the recorder.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CameraRecorderFragment.getInstance(imageMode))
                .commit();
    }

    @Override
    public void onBackPressed() {
        // A BaseActionFragment on top can keep the screen open by returning false; any other
        // fragment lets the default back handling run.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (!(fragment instanceof BaseActionFragment) || ((BaseActionFragment<?>) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
