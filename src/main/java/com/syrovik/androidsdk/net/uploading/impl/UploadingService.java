/*
 * Foreground service that turns the shared uploading handler's events into per-recording
 * notifications. During init it posts a placeholder foreground notification and registers a
 * callback; each event (started, progress, uploaded, processing, processed, error) replaces the
 * notification tied to that recording's token. Tokens map to notification ids through idsMap, and
 * the first recording inherits the placeholder's id. Error notifications carry Retry and Try later
 * buttons that come back through onStartCommand, while lost-connection errors may instead wait for
 * the network and retry. When the handler reports an empty queue and needToClearCallback is set,
 * the service unregisters, drops its foreground notification and stops.
 */
package com.syrovik.androidsdk.net.uploading.impl;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.syrovik.androidsdk.BaseForegroundService;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.NetworkConnectionLiveData;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.services.BaseService;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.utils.FileUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public class UploadingService extends BaseForegroundService {

    /**
     * Actions handled in onStartCommand: RETRY and TRY_LATER come from error-notification buttons,
     * and SERVICE_STARTED is broadcast when a RUN_FOREGROUND start arrives.
     */
    public static final String ACTION_RETRY = "com.syrovik.intent.action.RETRY";
    public static final String ACTION_TRY_LATER = "com.syrovik.intent.action.TRY_LATER";
    public static final String ACTION_SERVICE_STARTED = "com.syrovik.intent.action.SERVICE_STARTED";

    /**
     * Progress text as current/total, e.g. 42/100.
     */
    private static final String PROGRESS_PATTERN = "%s/%s";
    /**
     * idsMap key for the placeholder notification, also used for any null token.
     */
    private static final String DEFAULT_NOTIFICATION_ID_KEY = "DEFAULT_NOTIFICATION_ID_KEY";

    private IUploadingHandler uploadingHandler;

    /**
     * Carries progress updates to the notification builder; replaced whenever a different token
     * starts reporting progress.
     */
    private PublishSubject<ProgressModel> progressSubject;

    /**
     * Token of the recording shown most recently; a token-less error borrows it, and a change in
     * it triggers a new progress subject.
     */
    private String infoToken = "";
    /**
     * Token (or the default key) to notification id, filled and read by getIdForNotification.
     */
    private Map<String, Integer> idsMap;

    /**
     * Whether an empty queue may stop the service; false while a lost-connection retry may still
     * be pending, set again when a recording is processed or an error needs no retry.
     */
    private boolean needToClearCallback = true;


    public UploadingService() {
    }

    /**
     * Starts the service with the RUN_FOREGROUND action through the application context; from
     * Android O a foreground-service start is needed, and showDefaultNotification's
     * startForeground call answers it.
     */
    public static void runForeground(@NonNull Context context) {
        context = context.getApplicationContext();

        Intent intent = new Intent(context, UploadingService.class)
                .setAction("com.syrovik.intent.action.RUN_FOREGROUND");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    protected void initService() {
        super.initService();

        // Must exist before showDefaultNotification, which reads and writes this map through
        // getIdForNotification.
        idsMap = new HashMap<>();

        showDefaultNotification();

        Syrovik syrovik = Syrovik.getInstance(getApplicationContext());
        uploadingHandler = syrovik.getUploadingHandler();
        // The handler is shared, so the callback has to remove itself, which it does only in
        // onEmptyQueue.
        uploadingHandler.addUploadingCallback(new IUploadingHandler.Callback() {
            @Override
            public void onEmptyQueue() {
                ZLog.d("onEmptyQueue");
                // Skipped while a lost-connection error waits for the network, so the service and
                // its network listener stay alive for the retry.
                if (needToClearCallback) {
                    uploadingHandler.removeUploadingCallback(this);

                    // STOP_FOREGROUND_REMOVE is the API 24+ form of stopForeground(true); both
                    // remove the foreground notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_REMOVE);
                    } else {
                        stopForeground(true);
                    }
                    stopSelf();
                }
            }

            @Override
            public void uploaded(@NonNull RecordingInfo info) {
                showProcessingNotification(info, getString(R.string.verifying));
                FileUtils.clearCacheIfNeeded(syrovik.getRecorderConfig().getCacheConfig());
            }

            @Override
            public void uploadingStarted(@NonNull RecordingInfo info) {
                showProgressNotification(info, 0, true);
            }

            @Override
            public void uploadProgress(@NonNull RecordingInfo info, long bytesCount, long totalBytes) {
                // Rounded percentage, e.g. 512 of 2048 bytes gives 25; with totalBytes 0, a count
                // of 0 gives NaN, which rounds to 0, and a positive count gives infinity, which
                // rounds to Integer.MAX_VALUE.
                int progress = Math.round((float) bytesCount / totalBytes * 100.0F);
                showProgressNotification(info, progress, false);
            }

            @Override
            public void verified(@NonNull RecordingInfo info) {
            }

            @Override
            public void processing(@NonNull RecordingInfo info) {
                showProcessingNotification(info, getString(R.string.processing));
            }

            @Override
            public void processed(@NonNull RecordingInfo info) {
                showRecordingSuccessfullyProcessedNotification(info);
            }

            @Override
            public void error(@NonNull RecordingInfo info, @NonNull Throwable throwable, int errorAction) {
                // A recording that failed before it got a token is shown under the last one.
                if (info.getToken() == null) {
                    info.setToken(infoToken);
                }
                // Only a ResponseException with the LOST_CONNECTION status takes the recovery
                // path; any other failure shows the Retry/Try later notification and lets an empty
                // queue stop the service.
                if (throwable instanceof ResponseException && ((ResponseException) throwable).getStatusCode() == BaseService.LOST_CONNECTION) {
                    needToClearCallback = false;
                    lostConnectionAction(errorAction, info);
                } else {
                    needToClearCallback = true;
                    showErrorNotification(info);
                }
            }
        });
    }

    @Override
    protected int getNotificationChannelName() {
        return R.string.notification_channel_uploader;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class picks the start mode; this method only adds action handling.
        int startMode = super.onStartCommand(intent, flags, startId);

        if (intent != null && intent.getAction() != null) {
            ZLog.d("OnStartCommand:%s", intent.getAction());

            RecordingInfo recordingInfo = null;

            // Check if we have any data input from intent
            if (intent.getSerializableExtra("ARG_DATA") instanceof RecordingInfo) {
                // Present only when the intent came from an error-notification button; otherwise
                // it stays null and both button branches do nothing.
                recordingInfo = (RecordingInfo) intent.getSerializableExtra("ARG_DATA");
            }

            switch (intent.getAction()) {
                case "com.syrovik.intent.action.RUN_FOREGROUND":
                    // The placeholder notification was already posted in init, so this action only
                    // announces the start.
                    sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
                    break;
                case ACTION_TRY_LATER:
                    if (recordingInfo != null) {
                        // Passed to the handler's schedule instead of being started now.
                        uploadingHandler.schedule(recordingInfo);
                    }
                    break;

                case ACTION_RETRY:
                    if (recordingInfo != null) {

                        //If the upload was interrupted while checking the status, then run the status check again.
                        if (recordingInfo.isUploaded()) {
                            uploadingHandler.checkStatusNow(recordingInfo);
                        } else {
                            uploadingHandler.uploadNow(recordingInfo);
                        }
                    }
                    break;
            }
        }
        return startMode;
    }

    /**
     * Posts an indeterminate "preparing" notification under the default id and makes the service
     * foreground with it. On API 31+ the platform builder sets FOREGROUND_SERVICE_IMMEDIATE so it
     * shows without delay; older versions use NotificationCompat.
     */
    private void showDefaultNotification() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(getString(R.string.preparing_for_upload))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.preparing_for_upload))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .build();
        }
        // Keeps later updates posted under the same id from sounding or vibrating again.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        // With idsMap still empty, this takes a new counter id and stores it under the default
        // key, where the first recording token can claim it.
        startForeground(getIdForNotification(DEFAULT_NOTIFICATION_ID_KEY), notification);
    }

    private void showProgressNotification(@NonNull RecordingInfo recordingInfo, int progress, boolean isShowIndeterminate) {
        // The token is dereferenced, so it must be non-null here. A new token (or the first call)
        // gets a new subject, so distinctUntilChanged never compares progress across two
        // recordings.
        if (progressSubject == null || !recordingInfo.getToken().equals(infoToken)) {
            initProgressPublishSubject();
        }
        infoToken = recordingInfo.getToken();
        progressSubject.onNext(new ProgressModel(progress, recordingInfo, isShowIndeterminate));
    }

    /**
     * Replaces a recording's notification with an ongoing, indeterminate one whose text is the
     * given stage message (verifying or processing). It is keyed by the recording's token, so it
     * overwrites that recording's progress notification.
     */
    private void showProcessingNotification(@NonNull RecordingInfo recording, @NonNull String message) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(String.format(getString(R.string.uploading), recording.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .setContentText(message)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(String.format(getString(R.string.uploading), recording.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .setContentText(message)
                    .build();
        }
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        // Remembered so a later token-less error is shown under this recording.
        infoToken = recording.getToken();

        notificationManager.notify(getIdForNotification(recording.getToken()), notification);
    }

    /**
     * Final notification for a processed recording: not ongoing and without a progress bar, so the
     * user can dismiss it.
     */
    private void showRecordingSuccessfullyProcessedNotification(@NonNull RecordingInfo recording) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)   // immediately shown
                    .setContentTitle(String.format(getString(R.string.recording_name_prefix), recording.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setContentText(getString(R.string.processed))
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(String.format(getString(R.string.recording_name_prefix), recording.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setContentText(getString(R.string.processed))
                    .build();
        }

        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        notificationManager.notify(getIdForNotification(recording.getToken()), notification);

        // Drops the token's entry; the notification keeps its id, but a later lookup for this
        // token gets a reused default id or a new counter id.
        idsMap.remove(recording.getToken());

        // A finished recording lets the next empty queue stop the service again.
        needToClearCallback = true;
    }

    /**
     * Posts a non-ongoing notification with Retry and Try later buttons under the recording's id,
     * replacing its progress or processing notification.
     */
    private void showErrorNotification(@NonNull RecordingInfo recordingInfo) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
                    .setTicker(getString(R.string.error_occurred))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .addAction(R.drawable.ic_restart, getString(R.string.retry),
                            preparePendingIntentForError(ACTION_RETRY, recordingInfo))
                    .addAction(R.drawable.ic_later, getString(R.string.try_later),
                            preparePendingIntentForError(ACTION_TRY_LATER, recordingInfo))
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
                    .setTicker(getString(R.string.error_occurred))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    // Add actions
                    .addAction(R.drawable.ic_restart, getString(R.string.retry),
                            preparePendingIntentForError(ACTION_RETRY, recordingInfo))
                    .addAction(R.drawable.ic_later, getString(R.string.try_later),
                            preparePendingIntentForError(ACTION_TRY_LATER, recordingInfo))
                    .build();
        }

        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        notificationManager.notify(getIdForNotification(recordingInfo.getToken()), notification);
    }

    /**
     * Both buttons share one request code but differ in action, so they stay separate
     * PendingIntents, and FLAG_ONE_SHOT lets each fire only once.
     */
    private PendingIntent preparePendingIntentForError(@NonNull String action,
                                                       @NonNull RecordingInfo recordingInfo) {
        // The request code comes from the recording's file, so each recording's buttons keep their
        // own recording, updated to its latest state.
        return PendingIntent.getService(
                this,
                recordingInfo.getRecording().getAbsolutePath().hashCode(),
                new Intent(this, UploadingService.class)
                        .setAction(action)
                        .putExtra("ARG_DATA", recordingInfo),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | getPendingIntentFlag()
        );
    }

    /**
     * Android 12 (S) and later need PendingIntents to declare mutability, so FLAG_IMMUTABLE is
     * returned there; earlier versions get 0, which changes nothing when OR-ed into other flags.
     */
    public static int getPendingIntentFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_IMMUTABLE;
        } else {
            return 0;
        }
    }

    @SuppressLint("CheckResult")
    private void initProgressPublishSubject() {
        progressSubject = PublishSubject.create();
        progressSubject
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progressModel -> {
                    Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(String.format(getString(R.string.uploading), progressModel.info.getRecording().getName()))
                            .setContentText(String.format(PROGRESS_PATTERN, progressModel.progress, 100))
                            .setSmallIcon(R.drawable.ic_syrovik)
                            .setOngoing(true)
                            .setProgress(100, progressModel.progress, progressModel.indeterminate)
                            .build();
                    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                    notificationManager.notify(getIdForNotification(progressModel.info.getToken()), notification);
                }, throwable -> {
                    ZLog.e(throwable);
                });
    }

    /**
     * Returns a token's stored id or assigns one. Example: init stores counter id N under the
     * default key. The first recording token finds the key, takes N and removes the key, so its
     * notification replaces the placeholder. The next new token gets the next counter value. A
     * null token is looked up under the default key.
     */
    private int getIdForNotification(@Nullable String token) {
        if (token == null) {
            token = DEFAULT_NOTIFICATION_ID_KEY;
        }
        Integer id = idsMap.get(token);
        if (id == null) {   // there are no such id for token, now
            if (idsMap.containsKey(DEFAULT_NOTIFICATION_ID_KEY)) {    // if we use default id at the moment, or in other word default id is occupied
                // that why give default id to new token from the list
                id = idsMap.remove(DEFAULT_NOTIFICATION_ID_KEY);
            } else {    // if we don't use default id in order to this time
                // we should increment id, to don't use the same id for different notifications
                id = NOTIFICATION_ID_COUNTER.incrementAndGet();
            }
        }
        // put token and id in the list
        idsMap.put(token, id);
        return id;
    }

    /**
     * Picks the lost-connection response from the configured error action. DELETE cancels the
     * recording and allows stopping. RELOAD and CONTINUE show the error and wait for the network
     * while needToClearCallback stays false. Any other value shows the error and allows stopping.
     */
    private void lostConnectionAction(int errorAction, RecordingInfo info) {
        if (errorAction == UploadingConfig.UPLOADING_ERROR_ACTION_DELETE_VIDEO) {
            needToClearCallback = true;
            if (info != null) {
                uploadingHandler.cancel(info.getRecording().getPath(), true);
            }
        } else if (errorAction == UploadingConfig.UPLOADING_ERROR_ACTION_RELOAD_VIDEO) {
            showErrorNotification(info);
            startConnectionListener(errorAction, info);
        } else if (errorAction == UploadingConfig.UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_VIDEO) {
            showErrorNotification(info);
            startConnectionListener(errorAction, info);
        } else {
            needToClearCallback = true;
            showErrorNotification(info);
        }
    }

    /**
     * Uses this service as lifecycle owner. observe is posted to the main looper because
     * LiveData.observe must be called on the main thread. Each state change reaches the observer,
     * and the first connected one retries once, then removes the observers.
     */
    private void startConnectionListener(int errorAction, RecordingInfo info) {
        NetworkConnectionLiveData netLiveData = new NetworkConnectionLiveData(this);
        new Handler(Looper.getMainLooper()).post(() -> netLiveData.observe(
                this, isNetworkConnected -> {
                    if (isNetworkConnected) {
                        retryUploading(errorAction, info);
                        stopConnectionListener(netLiveData);
                    }
                }));
    }

    private void stopConnectionListener(NetworkConnectionLiveData netLiveData) {
        // Removes every observer this service registered on that LiveData instance.
        netLiveData.removeObservers(this);
    }

    /**
     * A null info does nothing. An uploaded recording only has its status checked again; otherwise
     * CONTINUE resumes with continueUploadingNow, and RELOAD or any other action restarts with
     * uploadNow.
     */
    private void retryUploading(int errorAction, RecordingInfo info) {
        if (info != null) {
            if (info.isUploaded()) {
                uploadingHandler.checkStatusNow(info);
            } else {
                if (errorAction == UploadingConfig.UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_VIDEO) {
                    uploadingHandler.continueUploadingNow(info);
                } else {
                    uploadingHandler.uploadNow(info);
                }
            }
        }
    }

    /**
     * Value sent through the progress subject. equals and hashCode ignore info, so
     * distinctUntilChanged drops a repeat of the same percent and mode; this holds per recording
     * because a token change brings a new subject.
     */
    private static class ProgressModel {
        int progress;
        RecordingInfo info;
        boolean indeterminate;   // true - play dummy animation, false - show determinate progress indicator

        ProgressModel(int progress, RecordingInfo info, boolean indeterminate) {
            this.progress = progress;
            this.info = info;
            this.indeterminate = indeterminate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProgressModel that = (ProgressModel) o;
            return progress == that.progress && indeterminate == that.indeterminate;
        }

        @Override
        public int hashCode() {
            return progress;
        }
    }
}
