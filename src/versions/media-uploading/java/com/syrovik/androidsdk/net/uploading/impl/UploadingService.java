/*
 * Runs as a foreground service that mirrors the uploading handler's progress in notifications.
 * initService registers one callback with the handler, and each callback event picks a
 * notification: progress, verifying or processing, processed, or error. getIdForNotification maps
 * each recording token to one notification id. The first recording takes over the id of the
 * "preparing" foreground notification. On an error with the lost-connection code, the configured
 * action either cancels the media or waits for the network and retries. While waiting,
 * needToClearCallback stays false so an empty queue does not stop the service. Retry and try-later
 * buttons on error notifications send intents back to this service, and onStartCommand routes them
 * to the handler.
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
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig.LostConnectionAction;
import com.syrovik.androidsdk.utils.FileUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

import static com.syrovik.androidsdk.net.uploading.UploadingConfig.UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_MEDIA;
import static com.syrovik.androidsdk.net.uploading.UploadingConfig.UPLOADING_ERROR_ACTION_DELETE_MEDIA;
import static com.syrovik.androidsdk.net.uploading.UploadingConfig.UPLOADING_ERROR_ACTION_RELOAD_MEDIA;

/**
 * Service responsible for getting info about videos and uploading via {@link IUploadingHandler}
 */
public class UploadingService extends BaseForegroundService {
    /**
     * Key in idsMap for the foreground "preparing" notification. It is also used whenever a token
     * is null.
     */
    private static final String DEFAULT_NOTIFICATION_ID_KEY = "DEFAULT_NOTIFICATION_ID_KEY";
    private static final int CHANNEL_NAME_RES = R.string.notification_channel_uploader;

    public static final String ACTION_SERVICE_STARTED = "com.syrovik.intent.action.SERVICE_STARTED";
    public static final String ACTION_RETRY = "com.syrovik.intent.action.RETRY";
    public static final String ACTION_TRY_LATER = "com.syrovik.intent.action.TRY_LATER";

    /**
     * Formats progress text such as "42/100".
     */
    private static final String PROGRESS_PATTERN = "%s/%s";

    /**
     * Maps token to notification id. An id is reused until the processed notification removes its
     * entry.
     */
    private Map<String, Integer> idsMap;
    private IUploadingHandler uploadingHandler;
    /**
     * Rebuilt whenever progress arrives for a different token.
     */
    private PublishSubject<ProgressModel> progressSubject;
    /**
     * Token of the last recording shown in a progress or processing notification.
     */
    private String infoToken = "";
    /**
     * Checked by onEmptyQueue. When false, the service keeps running after the queue empties, for
     * example while it waits for the network to return.
     */
    private boolean needToClearCallback = true;

    public static void createChannel(@NonNull final Context context) {
        registerNotificationChannel(context, CHANNEL_NAME_RES);
    }

    /**
     * On Android O and later, a background start must use startForegroundService. The service then
     * has to call startForeground, which showDefaultNotification does during initService.
     */
    public static void runForeground(@NonNull final Context context) {
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, UploadingService.class)
                .setAction("com.syrovik.intent.action.RUN_FOREGROUND");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            appContext.startService(intent);
        } else {
            appContext.startForegroundService(intent);
        }
    }

    @Override
    protected void initService() {
        super.initService();
        // Must exist before showDefaultNotification, because getIdForNotification reads and writes
        // this map.
        idsMap = new HashMap<>();
        showDefaultNotification();
        Syrovik syrovik = Syrovik.getInstance(getApplicationContext());
        uploadingHandler = syrovik.getUploadingHandler();
        // This anonymous callback is the only link between handler events and notifications. It is
        // removed only from onEmptyQueue.
        final IUploadingHandler.Callback callback = new IUploadingHandler.Callback() {
            @Override
            public void onEmptyQueue() {
                ZLog.d("onEmptyQueue");
                // Ending here leaves the callback registered, so events after a lost connection
                // still update notifications.
                if (needToClearCallback) {
                    uploadingHandler.removeUploadingCallback(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // STOP_FOREGROUND_REMOVE exists from API 24. Older versions use the
                        // boolean overload with the same meaning.
                        stopForeground(STOP_FOREGROUND_REMOVE);
                    } else {
                        stopForeground(true);
                    }
                    stopSelf();
                }
            }

            @Override
            public void uploaded(@NonNull RecordingInfo recordingInfo) {
                showProcessingNotification(recordingInfo, getString(R.string.verifying));
                // Once an upload finishes, the cache is trimmed according to the recorder's cache
                // settings.
                FileUtils.clearCacheIfNeeded(syrovik.getRecorderConfig().getCacheConfig());
            }

            @Override
            public void uploadingStarted(@NonNull RecordingInfo recordingInfo) {
                showProgressNotification(recordingInfo, 0, true);
            }

            @Override
            public void uploadProgress(@NonNull RecordingInfo recordingInfo, long uploaded, long length) {
                // Percentage rounded to a whole number. For example, uploaded 512 of length 2048
                // gives 0.25 × 100 = 25.
                final int progress = Math.round((float) uploaded / (float) length * 100);
                showProgressNotification(recordingInfo, progress, false);
            }

            @Override
            public void processing(@NonNull RecordingInfo recordingInfo) {
                showProcessingNotification(recordingInfo, getString(R.string.processing));
            }

            @Override
            public void verified(@NonNull RecordingInfo recordingInfo) {
                // nothing
            }

            @Override
            public void processed(@NonNull RecordingInfo recordingInfo) {
                showRecordingSuccessfullyProcessedNotification(recordingInfo);
            }

            @Override
            public void error(@NonNull RecordingInfo recordingInfo, @NonNull Throwable throwable, int errorAction) {
                // A recording that failed before it got a token is reported under the token of the
                // last shown recording, so the error notification reuses that recording's id.
                if (recordingInfo.getToken() == null) {
                    recordingInfo.setToken(infoToken);
                }
                // -999 marks a lost connection
                if (throwable instanceof ResponseException
                        && ((ResponseException) throwable).getStatusCode() == -999) {
                    // Kept false so the service survives an empty queue while lostConnectionAction
                    // waits for the network. Some actions set it back to true.
                    needToClearCallback = false;
                    lostConnectionAction(errorAction, recordingInfo);
                } else {
                    needToClearCallback = true;
                    showErrorNotification(recordingInfo);
                }
            }
        };
        uploadingHandler.addUploadingCallback(callback);
    }

    @Override
    protected int getNotificationChannelName() {
        return CHANNEL_NAME_RES;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class runs first and its result is always returned, even when the action is
        // missing or unknown.
        final int result = super.onStartCommand(intent, flags, startId);
        if (intent == null || intent.getAction() == null) {
            return result;
        }
        ZLog.d("OnStartCommand:%s", intent.getAction());
        RecordingInfo recordingInfo = null;
        // The extra is read only when it is a RecordingInfo. Otherwise try-later and retry do
        // nothing.
        if (intent.getSerializableExtra("ARG_DATA") instanceof RecordingInfo) {
            recordingInfo = ((RecordingInfo) intent.getSerializableExtra("ARG_DATA"));
        }
        switch (intent.getAction()) {
            case "com.syrovik.intent.action.RUN_FOREGROUND":
                sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
                break;
            case ACTION_TRY_LATER:
                if (recordingInfo != null) {
                    uploadingHandler.schedule(recordingInfo);
                }
                break;
            case ACTION_RETRY:
                if (recordingInfo != null) {
                    // A recording that has already uploaded only needs its status checked.
                    // Otherwise the whole upload starts again.
                    if (recordingInfo.isUploaded()) {
                        uploadingHandler.checkStatusNow(recordingInfo);
                    } else {
                        uploadingHandler.uploadNow(recordingInfo);
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Ongoing notification with an indeterminate bar. It satisfies the startForeground requirement
     * before any recording is known.
     */
    private void showDefaultNotification() {
        final Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, FOREGROUND_SERVICE_IMMEDIATE shows the notification right
            // away instead of deferring it.
            notification = new Notification.Builder(this, "syrovik")
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(getString(R.string.preparing_for_upload))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, "syrovik")
                    .setContentTitle(getString(R.string.preparing_for_upload))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .build();
        }
        // Added to the flags the builder set, so the ongoing flag stays.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // Registers the default key in idsMap, so the first real recording can take over this id.
        startForeground(getIdForNotification(DEFAULT_NOTIFICATION_ID_KEY), notification);
    }

    /**
     * Expects a non-null token, because equals is called on it.
     */
    private void showProgressNotification(@NonNull RecordingInfo recordingInfo, int progress, boolean indeterminate) {
        // A new recording gets a fresh subject for its percentages.
        if (progressSubject == null || !recordingInfo.getToken().equals(infoToken)) {
            initProgressPublishSubject();
        }
        infoToken = recordingInfo.getToken();
        // Progress values go through the subject rather than straight to notify, so repeated
        // percentages are filtered out.
        progressSubject.onNext(new ProgressModel(progress, recordingInfo, indeterminate));
    }

    private void showProcessingNotification(@NonNull RecordingInfo recordingInfo, @NonNull String statusText) {
        final Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, "syrovik")
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .setContentText(statusText)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, "syrovik")
                    .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .setContentText(statusText)
                    .build();
        }
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // Recorded so that a later error for a recording without a token can reuse this
        // recording's notification.
        infoToken = recordingInfo.getToken();
        notificationManager.notify(getIdForNotification(recordingInfo.getToken()), notification);
    }

    /**
     * This notification is not ongoing, so the user can dismiss it once the recording is
     * processed.
     */
    private void showRecordingSuccessfullyProcessedNotification(@NonNull RecordingInfo recordingInfo) {
        final Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, "syrovik")
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(String.format(getString(R.string.recording_name_prefix), recordingInfo.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setContentText(getString(R.string.processed))
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, "syrovik")
                    .setContentTitle(String.format(getString(R.string.recording_name_prefix), recordingInfo.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setContentText(getString(R.string.processed))
                    .build();
        }
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notificationManager.notify(getIdForNotification(recordingInfo.getToken()), notification);
        // The token's entry is dropped. Any later notification for the same token gets a new id,
        // and this one stays on screen.
        idsMap.remove(recordingInfo.getToken());
        // With the recording done, an empty queue may stop the service again.
        needToClearCallback = true;
    }

    /**
     * Not marked ongoing, so it can be swiped away. Its actions come back through onStartCommand.
     */
    private void showErrorNotification(@NonNull RecordingInfo recordingInfo) {
        final Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, "syrovik")
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
                    .setTicker(getString(R.string.error_occurred))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .addAction(R.drawable.ic_restart, getString(R.string.retry), preparePendingIntentForError(ACTION_RETRY, recordingInfo))
                    .addAction(R.drawable.ic_later, getString(R.string.try_later), preparePendingIntentForError(ACTION_TRY_LATER, recordingInfo))
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, "syrovik")
                    .setContentTitle(String.format(getString(R.string.uploading), recordingInfo.getRecording().getName()))
                    .setTicker(getString(R.string.error_occurred))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .addAction(R.drawable.ic_restart, getString(R.string.retry), preparePendingIntentForError(ACTION_RETRY, recordingInfo))
                    .addAction(R.drawable.ic_later, getString(R.string.try_later), preparePendingIntentForError(ACTION_TRY_LATER, recordingInfo))
                    .build();
        }
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notificationManager.notify(getIdForNotification(recordingInfo.getToken()), notification);
    }

    private PendingIntent preparePendingIntentForError(@NonNull final String action,
                                                       @NonNull final RecordingInfo recordingInfo) {
        // The request code comes from the recording's file, so each recording's retry and try-later
        // intents keep their own recording, updated to its latest state; FLAG_ONE_SHOT lets each be
        // used once.
        return PendingIntent.getService(this, recordingInfo.getRecording().getAbsolutePath().hashCode(), new Intent(this, UploadingService.class).setAction(action).putExtra("ARG_DATA", recordingInfo),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | getPendingIntentFlag());
    }

    /**
     * From Android 12, a PendingIntent must declare whether it is mutable. These intents use
     * FLAG_IMMUTABLE, and older versions add no flag.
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
        // The previous subject is replaced and its subscription is never disposed.
        progressSubject = PublishSubject.create();
        // Only a change of percentage or of indicator mode is shown.
        progressSubject.distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ProgressModel progress) -> {
                    // Always built with NotificationCompat, unlike the other notifications, which
                    // switch builders by API level.
                    final Notification notification = new NotificationCompat.Builder(UploadingService.this, "syrovik")
                            .setContentTitle(String.format(getString(R.string.uploading), progress.info.getRecording().getName()))
                            .setContentText(String.format(PROGRESS_PATTERN, progress.progress, 100))
                            .setSmallIcon(R.drawable.ic_syrovik)
                            .setOngoing(true)
                            .setProgress(100, progress.progress, progress.indeterminate)
                            .build();
                    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                    notificationManager.notify(getIdForNotification(progress.info.getToken()), notification);
                }, ZLog::e);
    }

    /**
     * Example: at start the default key gets id 5 from the counter. Token "A" finds no entry,
     * takes 5 and removes the default key. Token "B" then gets 6 from the counter. Asking again
     * for "A" returns 5.
     */
    private int getIdForNotification(@Nullable String token) {
        if (token == null) {
            token = DEFAULT_NOTIFICATION_ID_KEY;
        }
        Integer id = idsMap.get(token);
        if (id == null) {
            if (idsMap.containsKey(DEFAULT_NOTIFICATION_ID_KEY)) {
                id = idsMap.remove(DEFAULT_NOTIFICATION_ID_KEY);
            } else {
                id = NOTIFICATION_ID_COUNTER.incrementAndGet();
            }
        }
        // Written even when the id was already present, so the lookup always leaves the token
        // mapped.
        idsMap.put(token, id);
        return id;
    }

    private void lostConnectionAction(@LostConnectionAction int errorAction, RecordingInfo info) {
        // Cancels the media by path and does not wait for the network. With info null, nothing is
        // cancelled.
        if (errorAction == UPLOADING_ERROR_ACTION_DELETE_MEDIA) {
            needToClearCallback = true;
            if (info != null) {
                uploadingHandler.cancel(info.getRecording().getPath(), true);
            }
        } else if (errorAction == UPLOADING_ERROR_ACTION_RELOAD_MEDIA) {
            showErrorNotification(info);
            startConnectionListener(errorAction, info);
        } else if (errorAction == UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_MEDIA) {
            showErrorNotification(info);
            startConnectionListener(errorAction, info);
        } else {
            needToClearCallback = true;
            showErrorNotification(info);
        }
    }

    private void startConnectionListener(@LostConnectionAction int errorAction, RecordingInfo info) {
        // A new LiveData is created for each lost connection, so several waits can run at once.
        NetworkConnectionLiveData netLiveData = new NetworkConnectionLiveData(this);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // LiveData.observe must run on the main thread. The service itself is the lifecycle owner,
        // so observers also go away when it is destroyed.
        mainHandler.post(() -> netLiveData.observe(UploadingService.this, aBoolean -> {
            if (aBoolean) {
                retryUploading(errorAction, info);
                // The first reported connection triggers one retry. After that, every observer
                // this service has on that LiveData is removed.
                stopConnectionListener(netLiveData);
            }
        }));
    }

    private void stopConnectionListener(NetworkConnectionLiveData netLiveData) {
        netLiveData.removeObservers(this);
    }

    private void retryUploading(@LostConnectionAction int errorAction, RecordingInfo info) {
        if (info != null) {
            // Status check for a recording that already uploaded. CONTINUE resumes the upload, and
            // every other action restarts it from the beginning.
            if (info.isUploaded()) {
                uploadingHandler.checkStatusNow(info);
            } else if (errorAction == UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_MEDIA) {
                uploadingHandler.continueUploadingNow(info);
            } else {
                uploadingHandler.uploadNow(info);
            }
        }
    }

    /**
     * Item sent through progressSubject. Its equals decides what distinctUntilChanged suppresses.
     */
    private static class ProgressModel {
        int progress;
        RecordingInfo info;
        boolean indeterminate;

        ProgressModel(int progress, RecordingInfo info, boolean isIndeterminate) {
            this.progress = progress;
            this.info = info;
            this.indeterminate = isIndeterminate;
        }

        /**
         * Equality uses progress and the indeterminate flag, which is what distinctUntilChanged()
         * relies on; the recording is ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProgressModel that = (ProgressModel) o;

            return progress == that.progress && indeterminate == that.indeterminate;
        }

        @Override
        public int hashCode() {
            // Uses only progress, which is consistent with equals because equal models have equal
            // progress.
            return progress;
        }
    }
}
