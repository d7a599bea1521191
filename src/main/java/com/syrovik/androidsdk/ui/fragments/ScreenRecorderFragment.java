/*
 * Acts as a short-lived front for the screen-recording service, driven by boolean extras on the
 * hosting activity's intent. loadConfigs shows one of four screens for the first flag that is set:
 * stop confirmation, cover-shot picker, countdown or stream-preparation progress. When none is
 * set, onPermissionsGranted asks the system for screen-capture consent. onActivityResult hands the
 * result to ScreenRecordingService with the launching intent's action and always finishes the
 * activity. While the fragment is resumed, a receiver closes the activity on a DISMISS broadcast.
 * The fragment holds no recorder of its own and always reports that it is not recording.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.StopRecordingConfirmationDialogConfig;
import com.syrovik.androidsdk.recorder.ScreenRecordingService;
import com.syrovik.androidsdk.ui.dialogs.CountDownDialog;
import com.syrovik.androidsdk.ui.dialogs.SelectCoverShotDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorderFragment extends BaseRecorderFragment {

    // A pseudo-permission name passed to accessForbidden when capture consent is refused, so
    // callers see it the same way as a denied manifest permission.
    private static final String PROJECTION_PERM_NAME = "MEDIA_PROJECTION";
    // The key ends with a space, so senders must use this constant rather than retyping the
    // string.
    public static final String ARG_SHOW_COUNTDOWN  = "ARG_SHOW_COUNTDOWN ";
    public static final String ARG_SHOW_STREAM_CREATING_PROGRESS = "ARG_SHOW_STREAM_CREATING_PROGRESS";
    private MediaProjectionManager mProjectionManager;
    private BroadcastReceiver receiver;
    // Taken from the launching intent and set on the service intent that carries the capture
    // result.
    private String action;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_screen_recorder;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.screen_record_permission_rationale;
    }

    @Override
    protected void onPermissionsGranted() {
        Intent recordIntent = getActivity().getIntent();
        if(recordIntent != null){
            boolean showConfirmStopRecording = recordIntent.getBooleanExtra("ARG_SHOW_STOP_RECORDING_CONFIRMATION", false);
            boolean showCoverShotSelectionPopup = recordIntent.getBooleanExtra("ARG_SHOW_COVER_SHOT_SELECTION_POPUP", false);
            boolean showCountdown = recordIntent.getBooleanExtra(ARG_SHOW_COUNTDOWN, false);
            boolean showProgress = recordIntent.getBooleanExtra(ARG_SHOW_STREAM_CREATING_PROGRESS, false);
            // For example, an intent with only ARG_SHOW_COUNTDOWN set gives false here, so only
            // the countdown from loadConfigs appears and no capture consent is requested.
            boolean shouldInitRecorder = (!showConfirmStopRecording && !showCoverShotSelectionPopup && !showCountdown && !showProgress);
            if(shouldInitRecorder){
                // Microphone presence is only reported to the callback; consent is requested
                // either way.
                if(hasMicrophone()){
                    if(getCallback() != null){
                        getCallback().hasMicrophone();
                    }
                }
                else{
                    if(getCallback() != null){
                        getCallback().noMicrophone();
                    }
                }
                action = recordIntent.getAction();
                mProjectionManager = (MediaProjectionManager) getActivity().getSystemService
                        (Context.MEDIA_PROJECTION_SERVICE);
                // The result comes back through onActivityResult, which does not check request
                // code 0.
                requestMediaProjectionPermission();
            }
        }
    }

    @Override
    protected void loadConfigs(@Nullable Bundle savedInstanceState) {
        super.loadConfigs(savedInstanceState);
        Intent recordIntent = getActivity().getIntent();
        if(recordIntent != null){
            // The flags are checked in a fixed order, so when several are set only the first one
            // takes effect.
            if(recordIntent.getBooleanExtra("ARG_SHOW_STOP_RECORDING_CONFIRMATION", false)) {
                StopRecordingConfirmationDialogConfig stopRecordingConfirmationDialogConfig = syrovik.getRecorderConfig().getStopRecordingConfirmationDialogConfig();
                boolean forceSend = recordIntent.getBooleanExtra("ARG_FORCE_SEND", false);

                // Confirming sends the DIALOG action to the service and then finishes; the second
                // action only finishes.
                StopRecordingConfirmationDialogConfig.buildDialog(getContext(), stopRecordingConfirmationDialogConfig, () -> {
                    Intent serviceIntent = new Intent(getActivity().getApplicationContext(), ScreenRecordingService.class);
                    serviceIntent.setAction("com.syrovik.intent.action.DIALOG");
                    getActivity().startService(serviceIntent);
                    getActivity().finish();
                }, () -> {
                    getActivity().finish();
                }, false).show();
            }
            else if(recordIntent.getBooleanExtra("ARG_SHOW_COVER_SHOT_SELECTION_POPUP", false)){
                // The recorded file travels as a Serializable File under ARG_PATH and is passed on
                // unchanged to the cover-shot dialog and then the service.
                File video = (File) recordIntent.getSerializableExtra("ARG_PATH");
                showCoverShotSelectionDialog(video);
            }
            else if(recordIntent.getBooleanExtra(ARG_SHOW_COUNTDOWN, false)){
                CountDownDialog countDownDialog = new CountDownDialog();
                countDownDialog.setArguments(recordIntent.getExtras());
                // When the countdown's listener fires, the activity closes.
                countDownDialog.setListener(getActivity()::finish);
                countDownDialog.show(getFragmentManager(), null);
            }
            else if(recordIntent.getBooleanExtra(ARG_SHOW_STREAM_CREATING_PROGRESS, false)){
                // Nothing in this class hides the progress layout again; the screen stays until
                // the activity is finished, for example by the DISMISS receiver.
                root.findViewById(R.id.ll_preparing_stream_progress).setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected boolean isRecording() {
        return false;
    }

    @Override
    protected boolean isRecordingPaused() {
        return false;
    }

    @Override
    protected boolean isRecordingResumed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A DISMISS broadcast closes this screen; the receiver is made anew on each resume, and
        // one left from a resume without a stop is unregistered first.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getActivity().finish();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syrovik.intent.action.DISMISS");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Registered in onResume and removed here, or by the next resume.
        getActivity().unregisterReceiver(receiver);
        // Cleared so that the next onResume does not unregister a receiver that was already
        // removed.
        receiver = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including the user backing out, counts as a denied
        // MEDIA_PROJECTION permission plus a toast, and no service is started.
        if(resultCode != Activity.RESULT_OK){
            if(getCallback() != null){
                List<String> fakeManifestPermsList = new ArrayList<>();
                fakeManifestPermsList.add(PROJECTION_PERM_NAME);
                getCallback().accessForbidden(fakeManifestPermsList);
            }
            Toast.makeText(getActivity(), R.string.err_permission_denied_screen_cast, Toast.LENGTH_SHORT).show();
        }
        else{
            if(getCallback() != null){
                getCallback().accessGranted();
                getCallback().readyToRecord();
            }

            // The result code and data intent from the consent screen are what
            // MediaProjectionManager needs to create a projection, so both are passed to the
            // service.
            Intent screenRecorderServiceIntent = new Intent(getActivity(), ScreenRecordingService.class)
                    .putExtra("ARG_RESULT_CODE", resultCode)
                    .putExtra("ARG_RESULT_DATA", data)
                    .setAction(action);
            getActivity().startService(screenRecorderServiceIntent);

        }
        // The activity closes on either outcome; the recording itself continues only if the
        // service was started.
        getActivity().finish();
    }

    @Nullable
    @Override
    protected MediaRecorder getRecorder() {
        return null;
    }

    private void requestMediaProjectionPermission() {
        startActivityForResult(
                mProjectionManager.createScreenCaptureIntent(), 0);
    }

    public void showCoverShotSelectionDialog(File video) {
        // The chosen cover path and the original video go to the service with the COVER_SELECTED
        // action, and the activity then closes.
        DialogFragment selectCoverShotDialog = SelectCoverShotDialog.getInstance(path -> {
            Intent serviceIntent = new Intent(getActivity(), ScreenRecordingService.class)
                    .putExtra("ARG_COVER_SHOT_PATH", path)
                    .putExtra("ARG_PATH", video)
                    .setAction("com.syrovik.intent.action.COVER_SELECTED");
            getActivity().startService(serviceIntent);
            getActivity().finish();
        }, video);
        selectCoverShotDialog.show(getFragmentManager(), SelectCoverShotDialog.TAG);
    }
}
