/*
 * Shows a camera preview in a CameraView, records video into a new file under the default path,
 * and handles the start/stop toggle and the play, send-and-close and switch-camera buttons.
 * onResume checks the camera, audio and storage permissions in that order before it starts the
 * preview. Once the camera opens, an optional delayed handler presses the toggle to start
 * recording. CameraView callbacks start the time updater and a once-a-second voice-level task when
 * recording starts. When recording stops they reset the buttons and, unless the fragment is
 * paused, may create the video through base-class state. The toggle's listener is detached while a
 * press is handled, which blocks repeated presses.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.io.IOUtils;
import com.syrovik.androidsdk.widgets.cameraview.CameraView;

import io.reactivex.functions.Action;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecorderFragment extends BaseRecorderFragment implements View.OnClickListener {

    /**
     * Also used as the back stack name when the player fragment is pushed in play().
     */
    public static final String TAG = VideoRecorderFragment.class.getSimpleName();
    /**
     * In milliseconds: VoiceCheckerTask runs once a second, and TIMER_DELAY of 0 makes its first
     * run immediate.
     */
    private static final int TIMER_PERIOD = 1000;
    private static final int TIMER_DELAY = 0;
    private View mVgRecorder;

    /**
     * Created only after the camera opens and only when mAutoStartDelay is not negative; its
     * pending message is removed in onPause.
     */
    protected Handler mAutoStartHandler;
    private CameraView mCvCamera;
    /**
     * A new Timer is created on each recording start and cancelled in onRecordingStopped.
     */
    private Timer timer;
    /**
     * Set true in onPause before the camera stops and false in onResume; onRecordingStopped
     * creates or sends nothing while it is true.
     */
    private boolean isPaused;

    /**
     * Puts the duration limit and target file into the argument bundle under string keys; no
     * extra-arguments entry is added.
     */
    public static VideoRecorderFragment getInstance(File videoFile, long maxVideoDurationLimit) {
        VideoRecorderFragment fragment = new VideoRecorderFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MAX_VIDEO_DURATION", maxVideoDurationLimit);
        args.putSerializable("ARG_PATH", videoFile);
        fragment.setArguments(args);
        return fragment;
    }

    public static VideoRecorderFragment getInstance(File videoFile,
                                                    long maxVideoDurationLimit,
                                                    Map<String, String> extraArgs) {
        VideoRecorderFragment fragment = new VideoRecorderFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MAX_VIDEO_DURATION", maxVideoDurationLimit);
        args.putSerializable("ARG_PATH", videoFile);
        // Bundle.putSerializable needs a Serializable value, so a map that is not one is copied
        // into a HashMap. A null extraArgs fails the instanceof test, and the HashMap copy
        // constructor then throws NullPointerException.
        Map<String, String> safeMap = extraArgs instanceof Serializable
                ? extraArgs
                : new HashMap<>(extraArgs);
        args.putSerializable("ARG_EXTRA_ARGS", (Serializable) safeMap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // An analytics event is logged every time the view is created, including after recreation.
        Syrovik.getInstance(getContext()).analytics().addEmbeddingRecorderLoadedEvent();
        // container must be non-null here; play() later adds the player fragment into this same
        // container id.
        mContainerId = container.getId();
        View root = inflater.inflate(R.layout.fragment_video_recorder, container, false);

        mTvTimeStatus = (TextView) root.findViewById(R.id.tv_time_status);
        mVStartStop = (ToggleButton) root.findViewById(R.id.v_start_stop);
        setBtnStartListener();
        mVPlay = root.findViewById(R.id.v_play);
        if (mVPlay != null) {
            mVPlay.setOnClickListener(this);
        }
        mVSendAndClose = root.findViewById(R.id.v_send_and_close);
        if (mVSendAndClose != null) {
            mVSendAndClose.setOnClickListener(this);
        }

        mVSwitchCamera = root.findViewById(R.id.v_switch_camera);
        if (mVSwitchCamera != null) {
            // When switching is disabled the button stays in the layout as INVISIBLE and gets no
            // click listener.
            if (mDisableCameraSwitching) {
                mVSwitchCamera.setVisibility(View.INVISIBLE);
            } else {
                mVSwitchCamera.setOnClickListener(this);
            }
        }
        mVgRecorder = root.findViewById(R.id.vg_recorder);
        mIvVoiceIndicator = (ImageView) root.findViewById(R.id.iv_voice_indicator);

        mCvCamera = (CameraView) root.findViewById(R.id.sv_video);
        // Quality and facing come from base-class fields and are applied before the preview starts
        // in onResume.
        mCvCamera.setQuality(mQuality);
        mCvCamera.setFacing(mSelectedCameraFacing);
        mCvCamera.addCallback(new CameraView.Callback() {
            @Override
            public void onCameraOpened(@NonNull CameraView cameraView) {
                super.onCameraOpened(cameraView);
                // Auto-start is scheduled only from here, so it can never fire before the camera
                // has opened.
                launchAutoStartHandler();
            }

            @Override
            public void onCameraClosed(@NonNull CameraView cameraView) {
                super.onCameraClosed(cameraView);
            }

            @Override
            public void onPictureTaken(@NonNull CameraView cameraView, byte[] data) {
                super.onPictureTaken(cameraView, data);
            }

            @Override
            public void onRecodingStarted() {
                super.onRecodingStarted();

                if (Syrovik.getVideoRecordingProcessCallback() != null) {
                    Syrovik.getVideoRecordingProcessCallback().onStarted();
                }

                if (mIvVoiceIndicator != null) {
                    mIvVoiceIndicator.setVisibility(View.VISIBLE);
                }

                if (mVPlay != null) {
                    mVPlay.setVisibility(View.INVISIBLE);
                }

                // The first elapsed-time update is sent one second after recording starts;
                // onRecordingStopped clears any pending ones.
                mTimeStatusUpdater.sendEmptyMessageDelayed(0, 1000);
                if (mVPlay != null) {
                    mVPlay.setVisibility(View.INVISIBLE);
                }

                if (mVSwitchCamera != null) {
                    mVSwitchCamera.setVisibility(View.INVISIBLE);
                }

                if (mVSendAndClose != null) {
                    mVSendAndClose.setVisibility(View.VISIBLE);
                }

                // The voice task first runs at once and then every TIMER_PERIOD ms until
                // onRecordingStopped cancels this timer.
                timer = new Timer();
                timer.scheduleAtFixedRate(new VoiceCheckerTask(), TIMER_DELAY, TIMER_PERIOD);
            }

            @Override
            public void onRecodingStopped() {
                super.onRecodingStopped();
                // The UI is reset and any send happens before the external callback receives the
                // file path.
                onRecordingStopped();

                if (Syrovik.getVideoRecordingProcessCallback() != null) {
                    Syrovik.getVideoRecordingProcessCallback().onStopped(mVideoFile.getAbsolutePath());
                }
            }

            @Override
            public void onRecodingError(@NonNull Throwable error) {
                super.onRecodingError(error);
                if (Syrovik.getVideoRecordingProcessCallback() != null) {
                    Syrovik.getVideoRecordingProcessCallback().onError(error);
                }
            }
        });
        return root;
    }

    // region Override fragment events
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.v_start_stop) {
            try {
                // The toggle is disabled and loses its listener while this press is handled; the
                // runnable posted below restores both 1500 ms later.
                removeBtnStartListener();

                if (isRecording()) {
                    // confirmStop returns true only when no dialog config is set, and then the
                    // recording stops at once. Otherwise a dialog is shown, and its positive
                    // action checks isRecording again because recording may have ended while the
                    // dialog was open.
                    if (confirmStop(new Action() {
                        @Override
                        public void run() throws Exception {
                            if (isRecording()) {
                                onStopClicked();
                            }
                        }
                    })) {
                        onStopClicked();
                    }
                    // Clicking flips the toggle, so it is set back to checked and stays in the
                    // recording state until the stop callback unchecks it in onRecordingStopped.
                    mVStartStop.setChecked(true);
                } else {
                    startRecording();
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBtnStartListener();
                    }
                }, 1500);
            } catch (InterruptedException e) {
                // InterruptedException can come only from startRecording; it is logged and the
                // listener runnable has not been posted.
                Log.e(TAG, e.toString());
            }
        } else if (vId == R.id.v_play) {
            play();
        } else if (vId == R.id.v_send_and_close) {
            // Same confirmation pattern as stopping: it acts directly without a dialog config, or
            // from the dialog's positive button with one.
            if (confirmStop(new Action() {
                @Override
                public void run() throws Exception {
                    onSendAndCloseClicked();
                }
            })) {
                onSendAndCloseClicked();
            }
        } else if (vId == R.id.v_switch_camera) {
            switchCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // Runs on every resume. Only the first missing permission is requested, and the preview
        // starts only when camera, audio and storage are all granted.
        checkPermissionsAndStartPreview();
    }

    private void checkPermissionsAndStartPreview() {
        if (!isCameraAccessGranted()) {
            requestCameraPermissions();
        } else if (!isRecordAudioGranted()) {
            requestAudioPermissions();
        } else if (!isWriteStorageGranted()) {
            requestStoragePermissions();
        } else {
            mCvCamera.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mVStartStop != null && isRecording()) {
            removeBtnStartListener();
            mVStartStop.performClick();
            setBtnStartListener();
        }
        // Set here so that a stop callback arriving after this point skips creating or sending the
        // video.
        isPaused = true;
        mCvCamera.stop();
        if (mAutoStartHandler != null) {
            // Removes a pending auto-start so it cannot press the toggle while the fragment is
            // paused.
            mAutoStartHandler.removeCallbacksAndMessages(null);
        }
    }
    // endregion

    @Override
    public void sendAndClose() {
        // While recording, justSend makes onRecordingStopped call createVideo once the camera
        // reports the stop; the activity is finished without waiting for that.
        if (isRecording()) {
            justSend = true;
            mCvCamera.stopRecording();
            mActivity.finish();
        } else {
            // When not recording, nothing happens if the current file was already sent. Otherwise
            // the user either picks a cover shot, or the skip is logged and the video is created
            // before finishing.
            if (!isSent) {
                if (mShowCoverShotSelectedPopup) {
                    showCoverShotSelectionDialog(mVideoFile.getPath());
                    resetUI();
                } else {
                    Syrovik.getInstance(getContext()).analytics().addCoverSkipEvent();
                    createVideo();
                    mActivity.finish();
                }
            }
        }
    }

    private void resetUI() {
        // The dialog is hidden rather than dismissed, so the instance remains referenced in the
        // field.
        if (stopRecordingConfirmationDialog != null) {
            stopRecordingConfirmationDialog.hide();
        }

        if (mVSendAndClose != null) {
            mVSendAndClose.setVisibility(View.INVISIBLE);
        }

        if (mVPlay != null) {
            mVPlay.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    @UiThread
    public void stopCameraPreview() {
        // Does nothing once the fragment is detached from its activity.
        if (getActivity() == null) {
            return;
        }
        Log.d(TAG, "stopCameraPreview()");
        if (mCvCamera != null) {
            mCvCamera.setVisibility(View.GONE);
        }
        if (mVgRecorder != null) {
            // Both calls replace the view's background, so the drawable resource set second is the
            // one that shows.
            mVgRecorder.setBackgroundColor(mColorForStoppedCameraOverlay);
            mVgRecorder.setBackgroundResource(mDrawableForStoppedCameraOverlay);
        }
    }

    @Override
    @UiThread
    public void startCameraPreview() {
        if (getActivity() == null) {
            return;
        }
        Log.d(TAG, "startCameraPreview()");
        if (mCvCamera != null) {
            mCvCamera.setVisibility(View.VISIBLE);
        }
        if (mVgRecorder != null) {
            mVgRecorder.setBackgroundColor(mColorForStoppedCameraOverlayDefault);
        }
    }

    @Override
    protected void startRecording() throws InterruptedException {
        super.startRecording();
        // Restores preview visibility in case stopCameraPreview had hidden the camera view.
        startCameraPreview();
        File cacheFolder = Syrovik.getCacheFolder();
        // The loop deletes cached files while the cache is full and each deletion succeeds. If the
        // cache is not full, freeSpace stays true. If it is still full and a deletion fails,
        // freeSpace becomes false and the toast is shown instead of recording.
        boolean freeSpace = true;
        // Delete old cached files until there is room or nothing more can be deleted
        while (IOUtils.isCacheFilled(cacheFolder) && freeSpace) {
            freeSpace = IOUtils.deleteLastFile(cacheFolder);
        }

        if (freeSpace) {
            mElapsedTime = 0;
            updateTimeStatus();
            // Each recording gets a freshly named file, and mVideoFile is replaced before
            // recording starts. The int cast makes an mMaxDuration outside int range wrap around.
            mVideoFile = new File(mDefaultPath, IOUtils.getVideoFileName());
            mCvCamera.startRecording(mVideoFile.getPath(), (int) mMaxDuration);
        } else {
            Toast.makeText(mActivity, R.string.no_free_space_left, Toast.LENGTH_SHORT).show();
        }
    }

    void onSendAndCloseClicked() {
        if (mVStartStop != null && isRecording()) {
            removeBtnStartListener();
            mVStartStop.performClick();
            setBtnStartListener();
        }

        sendAndClose();
    }

    void onStopClicked() {
        // Only asks the camera to stop; the UI updates come later through the onRecodingStopped
        // callback.
        mCvCamera.stopRecording();
    }

    private void play() {
        FragmentManager fragmentManager = getFragmentManager();

        // Returns when a VideoPlayerFragment is already registered under its tag, so repeated taps
        // do not stack players.
        if (fragmentManager.findFragmentByTag(VideoPlayerFragment.TAG) != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(VideoPlayerFragment.TAG);
            if (fragment instanceof VideoPlayerFragment) {
                return;
            }
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The player is added over the recorder and put on the back stack, so Back removes it and
        // shows the recorder again.
        fragmentTransaction.add(mContainerId, VideoPlayerFragment.getInstance(mVideoFile.getPath()),
                VideoPlayerFragment.TAG)
                .addToBackStack(TAG).commit();
    }

    public void onRecordingStopped() {
        // Clearing isSent lets sendAndClose act on the newly recorded file.
        isSent = false;
        if (timer != null) {
            timer.cancel();
        }

        if (mIvVoiceIndicator != null) {
            mIvVoiceIndicator.setVisibility(View.INVISIBLE);
        }

        if (mVPlay != null) {
            mVPlay.setVisibility(View.VISIBLE);
        }

        mTimeStatusUpdater.removeCallbacksAndMessages(null);

        if (!mDisableCameraSwitching && mVSwitchCamera != null) {
            mVSwitchCamera.setVisibility(View.VISIBLE);
        }

        removeBtnStartListener();
        // The toggle is unchecked to match the stopped state, and setBtnStartListener re-enables
        // it with its listener.
        mVStartStop.setChecked(false);
        setBtnStartListener();

        // When paused, nothing is sent. A send-and-close during recording creates the video.
        // mSendImmediately either opens cover-shot selection or logs the skip and creates the
        // video. Otherwise the file is left for playback.
        if (!isPaused) {
            if (justSend) {
                createVideo();
            } else if (mSendImmediately) {
                if (mShowCoverShotSelectedPopup) {
                    showCoverShotSelectionDialog(mVideoFile.getPath());
                    resetUI();
                } else {
                    Syrovik.getInstance(getContext()).analytics().addCoverSkipEvent();
                    createVideo();
                }
            }
        }
    }

    public void switchCamera() {
        // Flips between facing values 0 and 1; any value other than 0 becomes 0.
        mCvCamera.setFacing((mCvCamera.getFacing() == 0) ? 1 : 0);
    }

    public boolean isRecording() {
        // Recording state is read from the CameraView each time rather than stored in this
        // fragment.
        return mCvCamera.isRecording();
    }

    // region BtnStartListener
    void setBtnStartListener() {
        // Both null checks cover layouts that lack the toggle.
        if (mVStartStop != null) {
            mVStartStop.setOnClickListener(this);
            mVStartStop.setEnabled(true);
        }
    }

    private void removeBtnStartListener() {
        if (mVStartStop != null) {
            mVStartStop.setOnClickListener(null);
            mVStartStop.setEnabled(false);
        }
    }
    // endregion

    private boolean confirmStop(@NonNull final Action positiveAction) {
        // With a config, the dialog includes only the message, title and buttons whose resource
        // ids are nonzero, and it cannot be cancelled. The method then returns false, so the
        // action runs only if a positive button was configured and pressed.
        if (stopRecordingConfirmationDialogConfig != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (stopRecordingConfirmationDialogConfig.getMesResId() != 0) {
                builder.setMessage(stopRecordingConfirmationDialogConfig.getMesResId());
            }
            if (stopRecordingConfirmationDialogConfig.getTitleResId() != 0) {
                builder.setTitle(stopRecordingConfirmationDialogConfig.getTitleResId());
            }
            if (stopRecordingConfirmationDialogConfig.getPosBtnResId() != 0) {
                builder.setPositiveButton(stopRecordingConfirmationDialogConfig.getPosBtnResId()
                        , new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Exceptions thrown by the Action are logged rather than
                                    // propagated into the dialog click.
                                    positiveAction.run();
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        });
            }
            if (stopRecordingConfirmationDialogConfig.getNegBtnResId() != 0) {
                builder.setNegativeButton(stopRecordingConfirmationDialogConfig.getNegBtnResId()
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            builder.setCancelable(false);

            stopRecordingConfirmationDialog = builder.create();
            stopRecordingConfirmationDialog.show();
        } else {
            return true;
        }
        return false;
    }

    private boolean isCameraAccessGranted() {
        return isPermissionGranted(Manifest.permission.CAMERA);
    }

    private boolean isRecordAudioGranted() {
        return isPermissionGranted(Manifest.permission.RECORD_AUDIO);
    }

    private boolean isWriteStorageGranted() {
        return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean isPermissionGranted(@NonNull String permission) {
        return ActivityCompat.checkSelfPermission(getActivity(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void launchAutoStartHandler() {
        // A negative delay disables auto-start, and 0 presses the toggle as soon as the main
        // looper handles the message.
        if (mAutoStartDelay >= 0) {
            mAutoStartHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // The click is skipped while recording, because pressing the toggle then would
                    // stop the recording.
                    if (!isRecording()) {
                        mVStartStop.performClick();
                    }
                }
            };

            mAutoStartHandler.sendEmptyMessageDelayed(0, mAutoStartDelay);
        }
    }

    /**
     * Runs on the Timer's thread and posts its work to the main looper, where it reads the
     * recorder and updates the indicator. Each tick divides MediaRecorder.getMaxAmplitude, the
     * peak since the previous call, by 100. A value above 50 shows green. The first quiet tick
     * shows yellow, and further quiet ticks show red. For example, 6000 gives 60 and green, while
     * 3000 gives 30 and yellow, then red on the next quiet tick.
     */
    class VoiceCheckerTask extends TimerTask {
        private static final int DEFAULT_AMPLITUDE = 50;

        final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Holds the indicator state between ticks: 0 before the first tick, 1 green, 2 yellow, 3
         * red. Yellow and red both lead to red on a quiet tick.
         */
        private int volumeValue;

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIvVoiceIndicator != null) {
                        MediaRecorder recorder = mCvCamera.getRecorder();
                        if (recorder != null) {
                            int amplitude = recorder.getMaxAmplitude() / 100;
                            if (amplitude > DEFAULT_AMPLITUDE) {
                                volumeValue = 1;
                                mIvVoiceIndicator.setImageResource(R.drawable.ic_voice_indicator_green);
                            } else if (amplitude <= DEFAULT_AMPLITUDE && volumeValue >= 2) {
                                volumeValue = 3;
                                mIvVoiceIndicator.setImageResource(R.drawable.ic_voice_indicator_red);
                            } else if (amplitude <= DEFAULT_AMPLITUDE) {
                                volumeValue = 2;
                                mIvVoiceIndicator.setImageResource(R.drawable.ic_voice_indicator_yellow);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Posts to the main-looper handler, so the action always runs on the UI thread whatever
         * thread calls this.
         */
        final void runOnUiThread(Runnable action) {
            mHandler.post(action);
        }
    }
}
