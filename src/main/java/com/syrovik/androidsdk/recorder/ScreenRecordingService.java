/*
 * Runs a foreground screen capture driven by the intents sent to onStartCommand. An intent
 * carrying ARG_RESULT_DATA builds the MediaProjection and starts recording, either at once or
 * after the start delay. ACTION_STOP either stops or asks for confirmation, ACTION_DIALOG stops,
 * and ACTION_COVER_SELECTED uploads with the chosen cover. startRecording feeds a MediaRecorder
 * surface from a virtual display of the projection, and release frees the recorder, then the
 * display, then the projection. The recording file outlives release so that the cover dialog and
 * the upload can still use it.
 */
package com.syrovik.androidsdk.recorder;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.syrovik.androidsdk.BaseForegroundService;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.uploading.impl.UploadingService;
import com.syrovik.androidsdk.ui.activities.ScreenRecorderActivity;
import com.syrovik.androidsdk.ui.dialogs.CountDownDialog;
import com.syrovik.androidsdk.ui.fragments.ScreenRecorderFragment;
import com.syrovik.androidsdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Records the screen, in the foreground, from the capture consent that ScreenRecorderFragment
 * hands it: after the configured start delay (a countdown shown meanwhile), until the stop action
 * of its notification (confirmed when the recorder config asks), then uploads the recording, with
 * a cover frame chosen by the user when the config enables it. It opens ScreenRecorderActivity for
 * each dialog and sends ACTION_DISMISS to close it.
 */
public class ScreenRecordingService extends BaseForegroundService {
    /**
     * Actions received by onStartCommand, except DISMISS, which is broadcast only within this
     * package so that the open ScreenRecorderActivity closes.
     */
    public static final String ACTION_STOP = "com.syrovik.intent.action.STOP";
    public static final String ACTION_DIALOG = "com.syrovik.intent.action.DIALOG";
    public static final String ACTION_COVER_SELECTED = "com.syrovik.intent.action.COVER_SELECTED";
    public static final String ACTION_DISMISS = "com.syrovik.intent.action.DISMISS";
    /**
     * Requested encoder frame rate, in frames per second.
     */
    private static final int FRAME_RATE = 30;
    private static final int NOTIFICATION_ID = 7301;

    /**
     * Main-looper handler that holds the delayed start; onDestroy clears it so a pending start
     * cannot run after the service is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The projection is set in onStartCommand and the display and recorder in startRecording;
     * release nulls each one, so repeating release or stopRecording does nothing.
     */
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder recorder;
    /**
     * Kept after release so that the cover dialog or the upload can still name the file.
     */
    private File recording;

    @Override
    protected int getNotificationChannelName() {
        return R.string.notification_channel_uploader;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Without an intent there is no action to handle.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // The capture consent result; startForeground runs first because recent Android versions
        // require a foreground service before getMediaProjection may be called.
        if (intent.hasExtra("ARG_RESULT_DATA")) {
            startForeground(NOTIFICATION_ID, buildNotification());
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The result code falls back to RESULT_CANCELED when the extra is absent.
            projection = manager.getMediaProjection(intent.getIntExtra("ARG_RESULT_CODE", Activity.RESULT_CANCELED),
                    intent.getParcelableExtra("ARG_RESULT_DATA"));
            // The delay is in seconds. With 3, the countdown dialog shows 3 and startRecording is
            // posted 3 * 1000 = 3000 ms later; the dialog and this timer run separately. With 0 or
            // less, recording begins at once.
            int delay = Syrovik.getInstance(this).getRecorderConfig().getStartDelay();
            if (delay > 0) {
                openDialog(new Intent().putExtra(ScreenRecorderFragment.ARG_SHOW_COUNTDOWN, true).putExtra(CountDownDialog.ARG_SECONDS, delay));
                handler.postDelayed(this::startRecording, delay * 1000L);
            } else {
                startRecording();
            }
        } else if (ACTION_STOP.equals(intent.getAction())) {
            // Shows the confirmation in ScreenRecorderActivity, or stops right away.
            if (Syrovik.getInstance(this).getRecorderConfig().getShouldConfirmStopRecording()) {
                openDialog(new Intent().putExtra("ARG_SHOW_STOP_RECORDING_CONFIRMATION", true));
            } else {
                stopRecording();
            }
        } else if (ACTION_DIALOG.equals(intent.getAction())) {
            // Handled the same way as an unconfirmed stop.
            stopRecording();
        } else if (ACTION_COVER_SELECTED.equals(intent.getAction())) {
            // The cover path arrives as a string and may be null; the video is the File that
            // stopRecording sent with ARG_PATH.
            String cover = intent.getStringExtra("ARG_COVER_SHOT_PATH");
            upload((File) intent.getSerializableExtra("ARG_PATH"), cover == null ? null : new File(cover));
        }
        return START_NOT_STICKY;
    }

    private void startRecording() {
        // The display's pixel size is used for both the encoder and the virtual display, so
        // captured frames match the screen size.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        RecorderConfig config = Syrovik.getInstance(this).getRecorderConfig();
        // Each start writes a new file in the cache root.
        recording = new File(config.getCacheConfig().getCacheRoot(), FileUtils.getVideoFileName());
        recorder = new MediaRecorder();
        // MediaRecorder setters must follow this order: sources, output format, encoders, size,
        // rate and file, then prepare. Any other order throws IllegalStateException.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
            recorder.setVideoFrameRate(FRAME_RATE);
            recorder.setOutputFile(recording.getPath());
            recorder.prepare();
            // The recorder's surface exists only after prepare, so the virtual display is created
            // between prepare and start.
            virtualDisplay = projection.createVirtualDisplay("syrovik-screen", metrics.widthPixels, metrics.heightPixels,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
            Syrovik.getInstance(this).analyticsManager().addRecordStartEvent();
        } catch (IOException | RuntimeException e) {
            ZLog.e(e, "startRecording");
            if (config.getCallback() != null) {
                config.getCallback().error(e);
            }
            release();
            stopSelf();
        }
    }

    private void stopRecording() {
        // Nothing is recording yet, for example when stop arrives before a delayed start has run
        // or after a failed start.
        if (recorder == null) {
            return;
        }
        // The recorder is stopped before release so the file is finished first.
        recorder.stop();
        Syrovik.getInstance(this).analyticsManager().addRecordEndEvent();
        release();
        // Closes the open ScreenRecorderActivity before a cover selection opens a new one.
        sendBroadcast(new Intent(ACTION_DISMISS).setPackage(getPackageName()));
        if (Syrovik.getInstance(this).getRecorderConfig().getShouldEnableCoverShot()) {
            // The video travels with the dialog and comes back with ACTION_COVER_SELECTED.
            openDialog(new Intent().putExtra("ARG_SHOW_COVER_SHOT_SELECTION_POPUP", true).putExtra("ARG_PATH", recording));
        } else {
            upload(recording, null);
        }
    }

    private void upload(File video, @Nullable File cover) {
        // The extra args are copied so that later config changes do not reach the queued upload;
        // type 1 marks a video.
        HashMap<String, String> extraArgs = Syrovik.getInstance(this).getRecorderConfig().getExtraArgs();
        Syrovik.getInstance(this).getUploadingHandler().uploadNow(
                new RecordingInfo(video, cover, extraArgs == null ? null : new HashMap<>(extraArgs), 1));
        sendBroadcast(new Intent(ACTION_DISMISS).setPackage(getPackageName()));
        // Removes the notification and ends the service once the upload has been handed off.
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    private void openDialog(Intent extras) {
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(extras.setClass(this, ScreenRecorderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private Notification buildNotification() {
        // The notification's stop button sends ACTION_STOP back to this service;
        // FLAG_UPDATE_CURRENT is combined with the flag from
        // UploadingService.getPendingIntentFlag().
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, ScreenRecordingService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | UploadingService.getPendingIntentFlag());
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.screen_recording))
                .setSmallIcon(R.drawable.ic_syrovik)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop, getString(R.string.stop), stop)
                .build();
    }

    @Override
    public void onDestroy() {
        // Cancels a delayed start that has not run yet, then frees anything still held.
        handler.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }
}
