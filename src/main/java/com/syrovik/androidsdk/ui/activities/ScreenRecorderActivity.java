package com.syrovik.androidsdk.ui.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.syrovik.androidsdk.ui.fragments.ScreenRecorderFragment;

/**
 * The see-through screen that ScreenRecorderFragment works in: the capture consent, and the
 * dialogs that ScreenRecordingService opens it for.
 */
public class ScreenRecorderActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added once; after recreation the restored ScreenRecorderFragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ScreenRecorderFragment())
                    .commit();
        }
    }
}
