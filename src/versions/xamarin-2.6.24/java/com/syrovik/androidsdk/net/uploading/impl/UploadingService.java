/*
 * Runs as a foreground service that shows the uploading handler's progress as notifications and
 * turns notification buttons back into handler calls. initService registers one callback on the
 * handler, and each callback event builds a notification keyed by the recording's token.
 * Percentages go through a PublishSubject, which drops repeated values and posts on the main
 * thread. onStartCommand receives the retry and try-later actions from error notifications and the
 * run-foreground action sent by runForeground. The shared state is idsMap, which maps tokens to
 * notification ids, infoToken, the token shown last, and needToClearCallback, which decides
 * whether an empty queue stops the service.
 */
package com.syrovik.androidsdk.net.uploading.impl;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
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
import com.syrovik.androidsdk.utils.FileUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public class UploadingService extends BaseForegroundService {

    /**
     * Both actions are attached to the error notification's buttons by
     * preparePendingIntentForError and handled in onStartCommand.
     */
    public static final String ACTION_RETRY = "com.syrovik.intent.action.RETRY";
    public static final String ACTION_TRY_LATER = "com.syrovik.intent.action.TRY_LATER";

    /**
     * Broadcast by onStartCommand once it receives the run-foreground action.
     */
    public static final String ACTION_SERVICE_STARTED = "com.syrovik.intent.action.SERVICE_STARTED";

    /**
     * One value pushed through progressSubject: the percentage, the recording it belongs to, and
     * whether the bar has no known length.
     */
    private static class ProgressModel {

        int progress;
        RecordingInfo info;
        boolean indeterminate;

        ProgressModel(int progress, RecordingInfo info, boolean indeterminate) {
            this.progress = progress;
            this.info = info;
            this.indeterminate = indeterminate;
        }


        /**
         * Equality uses progress and indeterminate, so distinctUntilChanged() drops a percentage
         * only when it repeats the one before; info is ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProgressModel that = (ProgressModel) o;
            return progress == that.progress && indeterminate == that.indeterminate;
        }
        /**
         * Uses progress only, which still gives equal objects equal hashes because equals also
         * compares progress.
         */
        @Override
        public int hashCode() {
            return progress;
        }

    }

    private static final int CHANNEL_NAME_RES = R.string.notification_channel_uploader;
    /**
     * Filled with the current percentage and 100, so 42 percent reads 42/100.
     */
    private static final String PROGRESS_PATTERN = "%s/%s";
    /**
     * Key of the placeholder notification shown before any recording has a token;
     * getIdForNotification hands its id to the first real token that asks.
     */
    private static final String DEFAULT_NOTIFICATION_ID_KEY = "DEFAULT_NOTIFICATION_ID_KEY";
    private IUploadingHandler uploadingHandler;
    private PublishSubject<ProgressModel> progressSubject;
    /**
     * Maps a token to its notification id; the entry stays until that recording is processed.
     */
    private Map<String, Integer> idsMap;
    /**
     * Token of the recording shown last; it stays empty until showProgressNotification or
     * showProcessingNotification stores one.
     */
    private String infoToken = "";

    /**
     * When true, an empty queue removes the callback and stops the service; the status code -999
     * path leaves it false for actions 551 and 552, so the service stays up while it waits for the
     * network.
     */
    private boolean needToClearCallback = true;

    public static void createChannel(@NonNull Context context) {
        registerNotificationChannel(context, CHANNEL_NAME_RES);
    }

    public static void runForeground(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, UploadingService.class)
                .setAction("com.syrovik.intent.action.RUN_FOREGROUND");
        // From API 26 a start that may come from the background uses startForegroundService, after
        // which the service must call startForeground; showDefaultNotification makes that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(intent);
        } else {
            applicationContext.startService(intent);
        }
    }

    @Override
    protected void initService() {
        super.initService();
        // Created before showDefaultNotification, which reads it through getIdForNotification to
        // pick the placeholder id.
        idsMap = new HashMap<>();
        showDefaultNotification();
        Syrovik syrovik = Syrovik.getInstance(getApplicationContext());
        uploadingHandler = syrovik.getUploadingHandler();
        // Kept in a local variable so that onEmptyQueue can remove itself by passing this.
        IUploadingHandler.Callback callback = new IUploadingHandler.Callback() {
            @Override
            public void onEmptyQueue() {
                ZLog.d("onEmptyQueue");
                // Skipped while a -999 error is waiting for the network, so the service keeps
                // running until the retry.
                if(needToClearCallback){
                    uploadingHandler.removeUploadingCallback(this);
                    // STOP_FOREGROUND_REMOVE exists from API 24; the boolean form is the older
                    // call that also removes the notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    } else {
                        stopForeground(true);
                    }
                    stopSelf();
                }
            }

            @Override
            public void uploadingStarted(@NonNull RecordingInfo info) {
                // Starts at 0 with an indeterminate bar until uploadProgress reports real numbers.
                showProgressNotification(info, 0, true);
            }

            @Override
            public void uploadProgress(@NonNull RecordingInfo info, long progress, long total) {
                // Example: 512 of 2048 gives 0.25 * 100 = 25; with a total of 0 the float division
                // gives infinity or NaN, which Math.round turns into Integer.MAX_VALUE or 0.
                int pr = Math.round(((float) progress) / total * 100);
                showProgressNotification(info, pr, false);
            }

            @Override
            public void uploaded(@NonNull RecordingInfo info) {
                showProcessingNotification(info, getString(R.string.verifying));
                // Runs after each finished upload, using the cache settings from the recorder
                // config.
                FileUtils.clearCacheIfNeeded(syrovik.getRecorderConfig().getCacheConfig());
            }

            @Override
            public void processing(@NonNull RecordingInfo info) {
                showProcessingNotification(info, getString(R.string.processing));
            }

            @Override
            public void verified(@NonNull RecordingInfo info) {
                // nothing to do
            }

            @Override
            public void processed(@NonNull RecordingInfo info) {
                showRecordingSuccessfullyProcessedNotification(info);
            }

            @Override
            public void error(@NonNull RecordingInfo info, @NonNull Throwable throwable) {
                // A recording that failed before it got a token uses the last shown token, so the
                // error notification replaces that recording's existing one.
                if (info.getToken() == null) {
                    info.setToken(infoToken);
                }
                // Only a ResponseException with status code -999 goes to the lost-connection
                // handling; every other error shows the retry and try-later notification and lets
                // an empty queue stop the service again.
                if (throwable instanceof ResponseException) {
                    if (((ResponseException) throwable).getStatusCode() == -999) {
                        needToClearCallback = false;
                        lostConnectionAction(syrovik.getUploadingConfig().getLostConnectionAction(), info);
                        return;
                    }
                }
                needToClearCallback = true;
                showErrorNotification(info);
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
        // The base class's return value is kept and returned unchanged, whatever action arrives.
        int onStartCommand = super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getAction() != null) {
            ZLog.d("OnStartCommand:%s", intent.getAction());
            RecordingInfo info = null;
            // Checked with instanceof, so a missing extra or one of another type leaves info null,
            // and the retry and try-later cases then do nothing.
            if (intent.getSerializableExtra("ARG_DATA") instanceof RecordingInfo) {
                info = (RecordingInfo) intent.getSerializableExtra("ARG_DATA");
            }
            switch (intent.getAction()) {
                case ACTION_RETRY:
                    if (info != null) {
                        // A recording that is already uploaded only needs its status checked
                        // again; otherwise the upload starts over.
                        if (info.isUploaded()) {
                            uploadingHandler.checkStatusNow(info);
                        } else {
                            uploadingHandler.uploadNow(info);
                        }
                    }
                    break;
                case ACTION_TRY_LATER:
                    if (info != null) {
                        uploadingHandler.schedule(info);
                    }
                    break;

                case "com.syrovik.intent.action.RUN_FOREGROUND":
                    // Tells listeners that the service is running; this action does nothing else.
                    sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
                    break;
            }
        }
        return onStartCommand;
    }

    @SuppressWarnings("deprecation")
    private void showDefaultNotification() {

        Notification notification;
        // From API 31 the platform builder is used so that setForegroundServiceBehavior can ask
        // for the notification to show at once; older versions build the same content with
        // NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, "syrovik").setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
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
        // Added to the flags set by the builder, so the ongoing flag stays.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // The id comes from the placeholder key, so the first recording that asks for an id takes
        // over this notification instead of adding a second one.
        startForeground(getIdForNotification(DEFAULT_NOTIFICATION_ID_KEY), notification);
    }

    private void showProgressNotification(@NonNull RecordingInfo info, int progress, boolean indeterminate) {
        // A new recording gets a new subject for its percentages.
        if (progressSubject == null || !info.getToken().equals(infoToken)) {
            initProgressPublishSubject();
        }
        // Stored after the check, so the next call compares against this recording.
        infoToken = info.getToken();
        progressSubject.onNext(new ProgressModel(progress, info, indeterminate));
    }

    @SuppressWarnings("deprecation")
    private void showProcessingNotification(@NonNull RecordingInfo info, @NonNull String text) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, "syrovik").setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(String.format(getString(R.string.uploading), info.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .setContentText(text).build();
        } else {
            notification = new NotificationCompat.Builder(this, "syrovik")
                    .setContentTitle(String.format(getString(R.string.uploading), info.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .setContentText(text).build();
        }
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // Stores this token so that a later error without a token reuses this recording's
        // notification.
        infoToken = info.getToken();
        notificationManager.notify(getIdForNotification(info.getToken()), notification);
    }

    private void showRecordingSuccessfullyProcessedNotification(@NonNull RecordingInfo info) {
        @SuppressWarnings("deprecation")
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, "syrovik").setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(String.format(getString(R.string.recording_name_prefix), info.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setContentText(getString(R.string.processed)).build();
        } else {
            notification = new NotificationCompat.Builder(this, "syrovik")
                    .setContentTitle(String.format(getString(R.string.recording_name_prefix), info.getRecording().getName()))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .setContentText(getString(R.string.processed)).build();
        }
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notificationManager.notify(getIdForNotification(info.getToken()), notification);
        // Drops the mapping after the final notification, so this notification stays as it is and
        // a later event for the same token gets a fresh id.
        idsMap.remove(info.getToken());
        // Processing has finished, so an empty queue may stop the service again.
        needToClearCallback = true;
    }

    @SuppressWarnings("deprecation")
    private void showErrorNotification(@NonNull RecordingInfo info) {
        Notification notification;
        // Unlike the progress notifications this one is not ongoing, and its two buttons send
        // pending intents back to onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = new Notification.Builder(this, "syrovik").setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentTitle(String.format(getString(R.string.uploading), info.getRecording().getName()))
                    .setTicker(getString(R.string.error_occurred))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .addAction(R.drawable.ic_restart, getString(R.string.retry), preparePendingIntentForError(ACTION_RETRY, info))
                    .addAction(R.drawable.ic_later, getString(R.string.try_later), preparePendingIntentForError(ACTION_TRY_LATER, info))
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, "syrovik")
                    .setContentTitle(String.format(getString(R.string.uploading), info.getRecording().getName()))
                    .setTicker(getString(R.string.error_occurred))
                    .setSmallIcon(R.drawable.ic_syrovik)
                    .addAction(R.drawable.ic_restart, getString(R.string.retry), preparePendingIntentForError(ACTION_RETRY, info))
                    .addAction(R.drawable.ic_later, getString(R.string.try_later), preparePendingIntentForError(ACTION_TRY_LATER, info))
                    .build();
        }
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notificationManager.notify(getIdForNotification(info.getToken()), notification);
    }

    private PendingIntent preparePendingIntentForError(@NonNull String action, @NonNull RecordingInfo recordingInfo) {
        // The request code comes from the recording's file, so the pending intents of two
        // recordings never match and each carries its own recording, updated to its latest state.
        return PendingIntent.getService(this, recordingInfo.getRecording().getAbsolutePath().hashCode(), new Intent(this, UploadingService.class)
                        .setAction(action)
                        .putExtra("ARG_DATA", recordingInfo),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | getPendingIntentFlag());
    }

    /**
     * From API 31 every PendingIntent has to state whether it is mutable, so FLAG_IMMUTABLE is
     * added there; earlier versions add nothing.
     */
    public static int getPendingIntentFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE: 0;
    }

    @SuppressLint("CheckResult")
    private void initProgressPublishSubject() {
        progressSubject = PublishSubject.create();
        // distinctUntilChanged uses ProgressModel.equals, so the values 25, 25, 26 post two
        // notifications; observeOn moves the posting to the main thread.
        progressSubject
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progressModel -> {
                    Notification notification = new NotificationCompat
                            .Builder(UploadingService.this, "syrovik")
                            .setContentTitle(String.format(getString(R.string.uploading), progressModel.info.getRecording().getName()))
                            .setContentText(String.format(PROGRESS_PATTERN, progressModel.progress, 100))
                            .setSmallIcon(R.drawable.ic_syrovik)
                            .setOngoing(true)
                            .setProgress(100, progressModel.progress, progressModel.indeterminate)
                            .build();
                    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                    notificationManager.notify(getIdForNotification(progressModel.info.getToken()), notification);
                }, throwable -> ZLog.e(throwable));
    }

    /**
     * Gives each token a stable id, and a null token counts as the placeholder key. Example: the
     * placeholder gets id n; token A finds no entry, takes n and removes the placeholder entry; a
     * later token B gets the next counter value.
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
        // Also written when the id was found, which leaves the map unchanged in that case.
        idsMap.put(token, id);
        return id;
    }

    /**
     * Called only for status code -999, with the configured lost-connection action: 554 cancels
     * the recording's upload and lets the service stop; 551 and 552 show the error and retry once
     * the network is back; any other value only shows the error.
     */
    private void lostConnectionAction(int action, RecordingInfo info){
        if(action == 554){
            needToClearCallback = true;
            if(info != null) {
                uploadingHandler.cancel(info.getRecording().getPath(), true);
            }
        } else if(action == 552) {
            showErrorNotification(info);
            startConnectionListener(action, info);
        } else if(action == 551) {
            showErrorNotification(info);
            startConnectionListener(action, info);
        } else {
            needToClearCallback = true;
            showErrorNotification(info);
        }
    }

    /**
     * The observer is added on the main looper because LiveData.observe must run on the main
     * thread; the service is the lifecycle owner, so the observer also ends when the service is
     * destroyed.
     */
    private void startConnectionListener(int action, RecordingInfo info){
        NetworkConnectionLiveData netLiveData = new NetworkConnectionLiveData(this);
        new Handler(Looper.getMainLooper()).post(() -> netLiveData.observe(UploadingService.this, isConnected -> {
            // Only the first connected value triggers the retry; the observers are removed right
            // afterwards, so later changes in connectivity do nothing.
            if(isConnected) {
                retryUploading(action, info);
                stopConnectionListener(netLiveData);
            }
        }));
    }

    private void stopConnectionListener(NetworkConnectionLiveData netLiveData){
        // Removes every observer this service holds on that LiveData, which here is the single one
        // added in startConnectionListener.
        netLiveData.removeObservers(this);
    }

    private void retryUploading(int action, RecordingInfo info){
        if(info != null) {
            // A recording that is already uploaded only needs its status checked, whatever the
            // action.
            if (info.isUploaded()) {
                uploadingHandler.checkStatusNow(info);
            } else {
                // 551 resumes the interrupted upload, other actions start it over
                if (action == 551){
                    uploadingHandler.continueUploadingNow(info);
                }else{
                    uploadingHandler.uploadNow(info);
                }
            }
        }
    }
}
