/*
 * Template for the SDK's screens. onCreateView merges the arguments and saved state into one
 * bundle for loadConfigs, then runs initViews. onViewCreated checks getNeededPermissionsList and
 * either goes straight to the granted path or requests the missing permissions, possibly after a
 * rationale dialog. The result reports the denied list through accessForbidden or, when all are
 * granted, calls accessGranted and then the onPermissionsGranted hook. syrovik and root are set
 * before loadConfigs, so both hooks may use them.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IActionCallback;
import com.syrovik.androidsdk.widgets.cameraview.BaseCameraView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A screen of the SDK: inflates getLayoutId(), loads its configs from the arguments and the saved
 * state, sets up its views, then asks for getNeededPermissionsList() (with the rationale when the
 * system advises it) and tells the callback whether access was granted.
 */
public abstract class BaseActionFragment<T extends IActionCallback> extends Fragment {
    protected Syrovik syrovik;
    protected View root;
    /**
     * Not assigned here; subclasses with a camera view set it.
     */
    protected BaseCameraView cvCamera;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created.
     */
    private final ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract String[] getNeededPermissionsList();

    @StringRes
    protected abstract int getRationaleMessageId();

    @Nullable
    protected abstract T getCallback();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        syrovik = Syrovik.getInstance(requireContext());
        root = inflater.inflate(getLayoutId(), container, false);
        // Saved state is put after the arguments, so for a key in both the saved value wins; for
        // example, an argument false with a saved true reads as true.
        Bundle args = new Bundle();
        if (getArguments() != null) {
            args.putAll(getArguments());
        }
        if (savedInstanceState != null) {
            args.putAll(savedInstanceState);
        }
        loadConfigs(args);
        initViews();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<String> missing = new ArrayList<>();
        boolean showRationale = false;
        // Collects only the permissions not yet granted; the rationale is shown if the system
        // advises it for any one of them.
        for (String permission : getNeededPermissionsList()) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                showRationale |= shouldShowRequestPermissionRationale(permission);
            }
        }
        String[] request = missing.toArray(new String[0]);
        // With nothing missing, no request is made and the granted path runs at once, inside
        // onViewCreated.
        if (missing.isEmpty()) {
            permissionsGranted();
        } else if (showRationale) {
            // The request is launched only from the OK button; if the dialog is dismissed another
            // way, nothing is requested and no callback is told.
            new AlertDialog.Builder(requireContext())
                    .setMessage(getRationaleMessageId())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> permissionsLauncher.launch(request))
                    .show();
        } else {
            permissionsLauncher.launch(request);
        }
    }

    /**
     * Any false entry counts as denied; the denied list goes to the callback.
     */
    private void onPermissionsResult(Map<String, Boolean> results) {
        List<String> denied = new ArrayList<>();
        for (Map.Entry<String, Boolean> result : results.entrySet()) {
            if (!result.getValue()) {
                denied.add(result.getKey());
            }
        }
        if (denied.isEmpty()) {
            permissionsGranted();
        } else if (getCallback() != null) {
            // On a denial onPermissionsGranted never runs, and with no callback nothing else
            // happens.
            getCallback().accessForbidden(denied);
        }
    }

    /**
     * The callback is told first, then the subclass hook runs.
     */
    private void permissionsGranted() {
        if (getCallback() != null) {
            getCallback().accessGranted();
        }
        onPermissionsGranted();
    }

    /**
     * Reads the screen's settings; args holds the arguments and, over them, the saved state.
     */
    protected void loadConfigs(@Nullable Bundle args) {
    }

    protected void initViews() {
    }

    protected void onPermissionsGranted() {
    }

    /**
     * Whether the host may close the screen on a back press.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * True when the device reports any camera, front or back.
     */
    protected boolean hasCamera() {
        return requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    protected boolean hasMicrophone() {
        return requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
