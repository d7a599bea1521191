/*
 * Runs a main-thread queue of media uploads (video, audio and image) and of status checks, driven
 * by a Handler that posts itself again every three seconds while work remains. Callers add
 * recordings through uploadNow or checkStatusNow. startQueue then either moves them to the
 * database when the network, or Wi-Fi if required, is absent, or it registers a broadcast receiver
 * and starts the loop directly or through UploadingService. Each pass of handleMessage starts at
 * most one upload and sends every waiting recording to a status check. A finished upload puts its
 * recording into processingQueue, where it is polled until a READY, FAILED or EMPTY answer or an
 * error. Events fan out to the registered callbacks; the first of these forwards them to the SDK's
 * configured IUploadingCallback.
 */
package com.syrovik.androidsdk.net.uploading.impl;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.syrovik.androidsdk.AppForeground;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IUploadingCallback;
import com.syrovik.androidsdk.db.IDatabase;
import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.fileselector.items.BaseItem;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.audios.Audio;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.images.Image;
import com.syrovik.androidsdk.net.models.images.ImageDetails;
import com.syrovik.androidsdk.net.models.videos.VideoModel;
import com.syrovik.androidsdk.net.services.audios.IAudiosServiceRX;
import com.syrovik.androidsdk.net.services.images.IImageServiceRx;
import com.syrovik.androidsdk.net.services.streams.IStreamsServiceRx;
import com.syrovik.androidsdk.net.services.videos.IVideosServiceRx;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.utils.NetUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UploadingHandler extends Handler implements IUploadingHandler, AppForeground.Listener {

    /**
     * Delay in milliseconds between passes of handleMessage while the loop runs.
     */
    private static final long CHECK_DELAY = 3000;

    /**
     * Shared instance, created on first use; getInstance rebinds its context, services and DAO on
     * every call.
     */
    private static UploadingHandler instance;

    @NonNull
    private Context context;

    /**
     * Listeners told of every upload and status event, in the order they were added; the
     * constructor adds the first one.
     */
    @NonNull
    private List<IUploadingHandler.Callback> uploadingCallbacks = new ArrayList<>();

    @NonNull
    private IVideosServiceRx videosService;

    @NonNull
    private IAudiosServiceRX audiosService;

    @NonNull
    private IImageServiceRx imagesService;

    @NonNull
    private IStreamsServiceRx streamsService;

    @NonNull
    private UploadingConfig config = new UploadingConfig.Builder().build();

    /**
     * Used by schedule to persist recordings that cannot be uploaded now.
     */
    @NonNull
    private IRecordingInfoDao dao;

    /**
     * Recordings waiting to upload; handleMessage takes the one at index 0, at most one per pass.
     */
    @NonNull
    private List<RecordingInfo> uploadingQueue = new ArrayList<>();

    /**
     * Subscription of the upload started last; null or disposed means no upload is running, which
     * handleMessage checks before starting the next one.
     */
    private Disposable uploadingDisposable;

    /**
     * Recording of the upload started last; the cancel methods compare against it, and nothing
     * here clears it when the upload ends.
     */
    private RecordingInfo uploadingInfo;

    /**
     * Latest response of a create call; earlierRequestOf hands it to a resumed upload of the same
     * recording so its part tags and media can be reused.
     */
    private MediaRequest uploadingMediaRequest;

    /**
     * Status checks still in flight; each removes itself in doFinally, and a non-empty list keeps
     * the loop running.
     */
    private List<Disposable> processingTasksInProgress = new ArrayList<>();

    /**
     * Recordings whose processing state should be polled; each pass drains it, and checks that
     * answer PROCESSING or VERIFIED put the recording back.
     */
    @NonNull
    private List<RecordingInfo> processingQueue = new ArrayList<>();

    /**
     * Starts a pass when UploadingService announces it has started; a non-null value also marks
     * the loop as set up, so startQueue registers it only once per run.
     */
    private BroadcastReceiver receiver;

    /**
     * Reports foreground and background changes; this handler listens only from startQueue until
     * the queue runs empty.
     */
    private AppForeground appForeground;


    /**
     * Creates the instance on first call with double-checked locking on the interface class, then
     * replaces its context, services and DAO with the arguments. The last caller's dependencies
     * are therefore the ones every later upload uses.
     */
    public static IUploadingHandler getInstance(@NonNull Context context,
                                                @NonNull IDatabase db,
                                                @NonNull IVideosServiceRx videosService,
                                                @NonNull IStreamsServiceRx streamsService,
                                                @NonNull IAudiosServiceRX audiosService,
                                                @NonNull IImageServiceRx imagesService) {
        if (instance == null) {
            synchronized (IUploadingHandler.class) {
                if (instance == null) {
                    instance = new UploadingHandler(context);
                }
            }
        }
        // This stores the context exactly as passed, replacing the application context that the
        // constructor kept.
        instance.setContext(context);
        instance.setVideosService(videosService);
        instance.setAudiosService(audiosService);
        instance.setImagesService(imagesService);
        instance.setStreamsService(streamsService);
        instance.setDao(db.recordingInfoDao());

        return instance;
    }

    private UploadingHandler(@NonNull Context context) {
        // Bound to the main looper, so handleMessage and the queue work it does run on the main
        // thread.
        super(Looper.getMainLooper());
        this.context = context.getApplicationContext();
        appForeground = new AppForeground(context.getApplicationContext());
        // initSyncTask reads this.context, so the context has to be assigned first.
        initSyncTask();
        // This callback looks up the SDK's IUploadingCallback on every event, so a callback set
        // after construction still receives events; a null callback means the event is dropped.
        this.addUploadingCallback(new IUploadingHandler.Callback() {
            @Override
            public void uploadingStarted(@NonNull RecordingInfo info) {
                String videoToken = info.getToken();

                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.uploadingStarted(videoToken);
                }
            }

            @Override
            public void uploadProgress(@NonNull RecordingInfo info, long uploaded, long total) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    // Passes the token and the absolute path together with the bytes sent and the
                    // file length.
                    callback.uploadProgress(info.getToken(), info.getRecording().getAbsolutePath(), uploaded, total);
                }
            }

            @Override
            public void uploaded(@NonNull RecordingInfo info) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    // Path comes before token here, the reverse of uploadProgress.
                    callback.uploaded(info.getRecording().getAbsolutePath(), info.getToken());
                }
            }

            @Override
            public void verified(@NonNull RecordingInfo info) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.verified(info.getToken());
                }
            }

            @Override
            public void processing(@NonNull RecordingInfo info) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.processing(info.getToken());
                }
            }

            @Override
            public void processed(@NonNull RecordingInfo info) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.processed(info.getToken());
                }
            }

            @Override
            public void error(@NonNull RecordingInfo info, @NonNull Throwable throwable, int lostConnectionAction) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    // Hands over the whole RecordingInfo and the configured lost-connection
                    // action, not just the token.
                    callback.error(info, throwable, lostConnectionAction);
                }
            }

            // The empty-queue event is not forwarded to the SDK callback.
            @Override
            public void onEmptyQueue() {

            }
        });
    }

    public void setContext(@NonNull Context context) {
        this.context = context;
    }

    public void setVideosService(@NonNull IVideosServiceRx videosService) {
        this.videosService = videosService;
    }

    public void setAudiosService(@NonNull IAudiosServiceRX audiosService) {
        this.audiosService = audiosService;
    }

    public void setImagesService(@NonNull IImageServiceRx imagesService) {
        this.imagesService = imagesService;
    }

    public void setStreamsService(@NonNull IStreamsServiceRx streamsService) {
        this.streamsService = streamsService;
    }

    public void setDao(@NonNull IRecordingInfoDao dao) {
        this.dao = dao;
    }

    /**
     * Cancels whatever recording was uploaded last, looked up by its path; does nothing if no
     * upload was ever started.
     */
    @Override
    public void cancel(boolean deleteFile) {
        if (uploadingInfo != null) {
            cancel(uploadingInfo.getRecording().getPath(), deleteFile);
        }
    }

    @Override
    public void cancel(@NonNull String path) {
        cancel(path, false);
    }

    /**
     * A path matching the current upload disposes it; otherwise the first queued entry with that
     * path is removed. Either branch then calls handleMessage directly on the caller's thread,
     * which can start the next item and posts another pass. Entries in processingQueue are not
     * touched.
     */
    @Override
    public void cancel(@NonNull String path, boolean deleteFile) {
        if (uploadingInfo != null && uploadingInfo.getRecording().getAbsolutePath().equals(path)) {
            // If the upload has already ended, nothing is disposed and the file is kept even when
            // deleteFile is true.
            if (!uploadingDisposable.isDisposed()) {
                uploadingDisposable.dispose();
                if (deleteFile) {
                    uploadingInfo.getRecording().delete();
                }
            }
            handleMessage(new Message());
        } else {
            // Only the first entry with that path is removed; further entries for the same file
            // stay queued.
            Iterator<RecordingInfo> iter = uploadingQueue.iterator();
            while (iter.hasNext()) {
                RecordingInfo next = iter.next();
                if (next.getRecording().getAbsolutePath().equals(path)) {
                    iter.remove();
                    if (deleteFile) {
                        next.getRecording().delete();
                    }
                    // The early return skips the pass after the loop, so exactly one pass runs
                    // either way.
                    handleMessage(new Message());
                    return;
                }
            }
            handleMessage(new Message());
        }
    }

    @Override
    public void uploadNow(@NonNull RecordingInfo info) {
        uploadNow(Collections.singletonList(info));
    }

    @Override
    public void continueUploadingNow(@NonNull RecordingInfo recordingInfo) {
        continueUploading(recordingInfo);
    }

    @Override
    public void uploadNow(@NonNull List<RecordingInfo> info) {
        if (!info.isEmpty()) {
            uploadingQueue.addAll(info);
            startQueue();
        }
    }

    @Override
    public void checkStatusNow(@NonNull List<RecordingInfo> info) {
        if (!info.isEmpty()) {
            processingQueue.addAll(info);
            startQueue();
        }
    }

    @Override
    public void checkStatusNow(@NonNull RecordingInfo info) {
        checkStatusNow(Collections.singletonList(info));
    }

    @Override
    public void schedule(@NonNull RecordingInfo info) {
        ZLog.d("schedule:%s", info.getRecording().getName());
        // The result is not awaited; completion does nothing and a failure is only logged.
        dao.add(info).subscribe(() -> {

        }, error -> ZLog.e(error, "roomDao.add"));
    }

    @Override
    public void schedule(@NonNull List<RecordingInfo> info) {
        // Each recording is saved by its own schedule call.
        for (RecordingInfo recordingInfo : info) {
            schedule(recordingInfo);
        }
    }

    @Override
    public void addUploadingCallback(@NonNull IUploadingHandler.Callback callback) {
        ZLog.d("addUploadingCallback");
        uploadingCallbacks.add(callback);
    }

    @Override
    public void removeUploadingCallback(@NonNull IUploadingHandler.Callback callback) {
        // While onEmptyQueue is being dispatched, removal goes through the iterator and drops the
        // callback currently being visited, whichever one is passed; otherwise the passed callback
        // is removed by equality.
        ZLog.d("removeUploadingCallback");
        if (callbacksIterator != null) {
            callbacksIterator.remove();
        } else {
            uploadingCallbacks.remove(callback);
        }
    }

    @Override
    public void setConfig(@Nullable UploadingConfig config) {
        ZLog.d("setConfig");
        // Null resets to a default-built config rather than keeping the old one.
        if (config == null) {
            config = new UploadingConfig.Builder().build();
        }
        this.config = config;
        // This re-enqueues the periodic worker with REPLACE, which restarts its 15-minute
        // schedule, the minimum period WorkManager allows.
        initSyncTask();
    }

    @Override
    public void onBecameForeground() {
    }

    /**
     * Calls UploadingService.runForeground once the app leaves the foreground, unless that service
     * already appears among running services.
     */
    @Override
    public void onBecameBackground() {
        if (!isUploadingServiceRunning()) {
            UploadingService.runForeground(context);
        }
    }

    @NonNull
    @Override
    public UploadingConfig getConfig() {
        return config;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Posting first keeps a pass pending, and the stop branch below cancels it. Each direct
        // call, such as from cancel or a resumed upload, adds one more delayed message, so several
        // passes can be pending at once.
        sendEmptyMessageDelayed(0, CHECK_DELAY);
        boolean nothingUploading = uploadingDisposable == null || uploadingDisposable.isDisposed();
        if (nothingUploading && !uploadingQueue.isEmpty()) {
            ZLog.d("UQ:%s.: Starting a new executeUploading from queue", Integer.toHexString(System.identityHashCode(this)));
            RecordingInfo info = uploadingQueue.remove(0);

            // Network is checked again per item. Without a connection, or with Wi-Fi required and
            // absent, the item goes to the database, and the next item waits for a later pass.
            if (!NetUtils.isNetworkConnected(context) || (config.getShouldUseWifiOnly() && !NetUtils.isWifiConnected(context))) {
                schedule(info);
                ZLog.d("UQ:%s.: No internet or waiting for wifi. Uploading scheduled.");
            } else {
                ZLog.d("UQ:%s.: Starting upload.");
                executeUploading(info);
            }
        }

        if (!processingQueue.isEmpty()) {
            ZLog.d("UQ:%s.: Running status check", Integer.toHexString(System.identityHashCode(this)));
            // Passes the queue itself; executeCheckStatus empties it, and answers arriving later
            // may add entries back.
            executeCheckStatus(processingQueue);
        }
        // The loop stops only when no upload is running or waiting and no status check is in
        // flight. Entries still waiting in processingQueue do not keep it alive on their own.
        boolean thereIsSmthToDo = uploadingDisposable != null && !uploadingDisposable.isDisposed() || !processingTasksInProgress.isEmpty()
                || !uploadingQueue.isEmpty();
        if (!thereIsSmthToDo) {
            ZLog.d("UQ:%s.: Queue is empty", Integer.toHexString(System.identityHashCode(this)));
            // Drops every pending pass, so nothing runs until startQueue or the receiver posts
            // again.
            removeCallbacksAndMessages(null);
            callbacksIterator = uploadingCallbacks.iterator();
            while (callbacksIterator.hasNext()) {
                IUploadingHandler.Callback callback = callbacksIterator.next();
                callback.onEmptyQueue();
            }
            callbacksIterator = null;
            // Tears down what startQueue set up, and the null receiver lets the next startQueue
            // register everything anew.
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
            appForeground.removeListener(this);
            receiver = null;
        }
    }

    private void startQueue() {
        // Starts the loop if needed; when it is already set up, newly added items are picked up by
        // the next pass.
        ZLog.d("startQueue");
        // When offline, both queues are moved to the database.
        if (!NetUtils.isNetworkConnected(context) || (config.getShouldUseWifiOnly() && !NetUtils.isWifiConnected(context))) {
            // Both queues are persisted item by item and then cleared, even if the loop is already
            // running.
            schedule(uploadingQueue);
            schedule(processingQueue);
            uploadingQueue.clear();
            processingQueue.clear();
        } else if (receiver == null) {
            ZLog.d("Receiver is null. Current object:%s", this);

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast is delivered on the main thread, and posting to this
                    // main-looper handler starts a pass.
                    sendEmptyMessage(0);
                }
            };
            // Registered without a handler or flags, using the handler's stored context.
            context.registerReceiver(receiver, new IntentFilter(UploadingService.ACTION_SERVICE_STARTED));
            appForeground.addListener(this);
            // With shouldStartAsForeground set, a pass is posted at once; otherwise
            // UploadingService is started, and its ACTION_SERVICE_STARTED broadcast starts the
            // first pass through the receiver.
            if (config.getShouldStartAsForeground()) {
                sendEmptyMessage(0);
            } else {
                UploadingService.runForeground(context);
            }
        }
    }

    private void executeUploading(@NonNull final RecordingInfo info) {
        // Dispatches by file type; an item of any other type has already left the queue and is
        // dropped without a callback.
        if (info.getFileType() == BaseItem.TYPE_VIDEO) {
            executeUploadingVideo(info);
        }

        if (info.getFileType() == BaseItem.TYPE_AUDIO) {
            executeUploadingAudio(info);
        }

        if (info.getFileType() == BaseItem.TYPE_IMAGE) {
            executeUploadingImage(info);
        }
    }

    private void continueUploading(@NonNull RecordingInfo info) {
        // Same dispatch as executeUploading, but resuming from the upload state stored on the
        // recording.
        if (info.getFileType() == BaseItem.TYPE_VIDEO) {
            continueVideoUploading(info);
        }
        if (info.getFileType() == BaseItem.TYPE_AUDIO) {
            continueAudioUploading(info);
        }
        if (info.getFileType() == BaseItem.TYPE_IMAGE) {
            continueImageUploading(info);
        }
    }

    /**
     * Resumes a multipart video upload from the stored URIs and upload id. Each emission reports
     * progress and saves the latest upload state on info. The final emission's part tags, merged
     * with those kept from earlier, go to streamsService.bind after any cover image is attached.
     * Success marks the recording uploaded, queues it for status checks and runs a pass.
     */
    private void continueVideoUploading(@NonNull RecordingInfo info) {

        uploadingInfo = info;

        // One-element array so the lambda can flip it; every callback gets uploadingStarted on the
        // first emission only, because the flag is set after the loop.
        final boolean[] started = {false};
        // Returned by last() when the service emits nothing; flatMapCompletable compares against
        // it with equals and turns that case into an error.
        MediaRequest defaultItem = new MediaRequest(null, 0, null);
        // The tags of the parts sent before are known only when this video was the last item
        // uploaded in this process; without them the upload is sent again from its first part.
        MediaRequest earlier = earlierRequestOf(info);
        uploadingDisposable = videosService.continueUploading(info.getRecording(),
                info.getUrisForUploading(),
                info.getUploadId(),
                earlier != null ? info.getUploadedParts() : 0,
                info.getToken(),
                earlier != null ? (VideoModel) earlier.getMedia() : null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(model -> {
                    for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                        if (!started[0]) {
                            callback.uploadingStarted(info);
                        }
                        callback.uploadProgress(info, model.getProgress(), info.getRecording().length());
                        // These setters sit inside the callback loop, so they run once per
                        // registered callback and not at all when the list is empty.
                        info.setUploadedParts(model.getUploadingData().getUploadedParts());
                        info.setUploadId(model.getUploadingData().getUploadId());
                        info.setUrisForUploading(model.getUploadingData().getUrisForUploading());
                    }
                    started[0] = true;
                    return model;
                })
                .last(defaultItem)
                .flatMapCompletable(model -> {
                    if (model.equals(defaultItem)) {
                        throw new Exception("Uploading didn't happen for some reason. See logs above.");
                    }
                    // Tags of the latest emission. They are merged into the earlier request's own
                    // map, so new tags replace earlier ones for the same key: earlier {1:a, 2:b}
                    // plus new {3:c} gives {1:a, 2:b, 3:c}.
                    Map<String, String> partsTagData = model.getUploadingData().getTagList();
                    if (earlier != null) {
                        earlier.getUploadingData().getTagList().putAll(partsTagData);
                        partsTagData = earlier.getUploadingData().getTagList();
                    }
                    String videoToken = info.getToken();
                    String streamToken = info.getStreamToken();
                    Completable completable = Completable.complete();
                    if (info.getCoverShot() != null) {
                        // fromObservable completes when the attach observable completes and
                        // ignores its items, and andThen starts bind only after that.
                        completable = Completable.fromObservable(streamsService.attachImage(videoToken, streamToken, info.getCoverShot()));
                    }
                    // Uses the upload id from info, which the map step kept up to date.
                    return completable.andThen(streamsService.bind(videoToken, streamToken, partsTagData, info.getUploadId()));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                        callback.uploaded(info);
                    }
                    info.setUploaded(true);
                    processingQueue.add(info);
                    // Runs a pass at once, so the status check of this recording starts without
                    // the three-second wait.
                    handleMessage(new Message());
                }, error -> handleUploadingError(info, error));
    }

    /**
     * Resumes an audio upload through the audio service with the stored state. The stream
     * completes when the service's observable completes, with no sentinel or bind step. Progress,
     * callbacks and queueing work as in the video resume.
     */
    private void continueAudioUploading(@NonNull final RecordingInfo info) {
        uploadingInfo = info;
        final boolean[] started = {false};
        MediaRequest earlier = earlierRequestOf(info);
        // The stored part count is passed whether or not an earlier request is available.
        uploadingDisposable = Completable.fromObservable(audiosService.continueUploading(
                info.getRecording(),
                info.getUrisForUploading(),
                info.getUploadId(),
                info.getUploadedParts(),
                info.getToken(),
                earlier != null ? (Audio) earlier.getMedia() : null
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(model -> {
                    for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                        if (!started[0]) {
                            callback.uploadingStarted(info);
                        }
                        callback.uploadProgress(info, model.getProgress(), info.getRecording().length());
                        info.setUploadedParts(model.getUploadingData().getUploadedParts());
                        info.setUploadId(model.getUploadingData().getUploadId());
                        info.setUrisForUploading(model.getUploadingData().getUrisForUploading());
                    }
                    started[0] = true;
                    return model;
                }))
                .subscribe(() -> {
                            for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                callback.uploaded(info);
                            }
                            info.setUploaded(true);
                            processingQueue.add(info);
                            handleMessage(new Message());
                        },
                        throwable -> handleUploadingError(info, throwable)
                );
    }

    /**
     * Resumes an image upload exactly as the audio resume does, but through the images service and
     * typed as Image.
     */
    private void continueImageUploading(@NonNull final RecordingInfo info) {
        uploadingInfo = info;
        final boolean[] started = {false};
        MediaRequest earlier = earlierRequestOf(info);
        uploadingDisposable = Completable.fromObservable(imagesService.continueUploading(
                info.getRecording(),
                info.getUrisForUploading(),
                info.getUploadId(),
                info.getUploadedParts(),
                info.getToken(),
                earlier != null ? (Image) earlier.getMedia() : null
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(model -> {
                    for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                        if (!started[0]) {
                            callback.uploadingStarted(info);
                        }
                        callback.uploadProgress(info, model.getProgress(), info.getRecording().length());
                        info.setUploadedParts(model.getUploadingData().getUploadedParts());
                        info.setUploadId(model.getUploadingData().getUploadId());
                        info.setUrisForUploading(model.getUploadingData().getUrisForUploading());
                    }
                    started[0] = true;
                    return model;
                }))
                .subscribe(() -> {
                            for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                callback.uploaded(info);
                            }
                            info.setUploaded(true);
                            processingQueue.add(info);
                            handleMessage(new Message());
                        },
                        throwable -> handleUploadingError(info, throwable)
                );
    }

    /**
     * Starts a new video upload with create_stream set to true plus the recording's extra args.
     * Because putAll runs after the default, an extra arg {"create_stream": "false"} overrides it.
     * When the stream ends, a cover image is attached if present, the parts are bound to the
     * stream, and the recording is queued for status checks.
     */
    private void executeUploadingVideo(@NonNull final RecordingInfo info) {
        HashMap<String, String> args = new HashMap<>();
        args.put("create_stream", String.valueOf(true));
        if (info.getExtraArgs() != null) {
            args.putAll(info.getExtraArgs());
        }

        final boolean[] started = {false};
        MediaRequest defaultItem = new MediaRequest(null, 0, null);

        uploadingInfo = info;
        // The upload runs on the io scheduler; the map step, the callbacks and the RecordingInfo
        // setters run on the main thread, as the queues do.
        uploadingDisposable = videosService.create(info.getRecording(), args).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(model -> {
                    // Each emission refreshes the token and uploadingMediaRequest, so a later
                    // resume of this recording can find the latest response.
                    String videoToken = model.getMedia().getToken();
                    info.setToken(videoToken);
                    uploadingMediaRequest = model;
                    for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                        if (!started[0]) {
                            callback.uploadingStarted(info);
                        }
                        callback.uploadProgress(info, model.getProgress(), info.getRecording().length());
                        info.setUploadedParts(model.getUploadingData().getUploadedParts());
                        // The stream token comes from the video's original stream, which bind and
                        // resumed uploads need.
                        info.setStreamToken(((VideoModel) model.getMedia()).getOriginalStream().getToken());
                        info.setUploadId(model.getUploadingData().getUploadId());
                        info.setUrisForUploading(model.getUploadingData().getUrisForUploading());
                    }
                    started[0] = true;
                    return model;
                })
                .last(defaultItem)
                .flatMapCompletable(model -> {
                    // An upload that emitted nothing ends here as an error, reported through
                    // handleUploadingError.
                    if (model.equals(defaultItem)) {
                        throw new Exception("Uploading didn't happen for some reason. See logs above.");
                    }
                    Map<String, String> partsTagData = model.getUploadingData().getTagList();
                    String videoToken = model.getMedia().getToken();
                    // Bind uses the tokens of the final emission rather than the ones stored on
                    // info.
                    String streamToken = ((VideoModel) model.getMedia()).getOriginalStream().getToken();
                    Completable completable = Completable.complete();
                    if (info.getCoverShot() != null) {
                        completable = Completable.fromObservable(streamsService.attachImage(videoToken, streamToken, info.getCoverShot()));
                    }
                    return completable.andThen(streamsService.bind(videoToken, streamToken, partsTagData, model.getUploadingData().getUploadId()));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                        callback.uploaded(info);
                    }
                    info.setUploaded(true);
                    // The recording waits in processingQueue until the next scheduled pass, at
                    // most CHECK_DELAY later, starts its check.
                    processingQueue.add(info);
                }, error -> handleUploadingError(info, error));
    }

    /**
     * Starts a new audio upload with only the extra args. The file length is read once up front,
     * and progress is reported against it. A null uploading data leaves the stored upload state
     * unchanged, and completion of the service's observable marks the recording uploaded.
     */
    private void executeUploadingAudio(@NonNull final RecordingInfo info) {
        final boolean[] started = {false};
        long totalSize = info.getRecording().length();
        HashMap<String, String> args = new HashMap<>();
        if (info.getExtraArgs() != null) {
            args.putAll(info.getExtraArgs());
        }
        uploadingInfo = info;
        uploadingDisposable = Completable.fromObservable(
                audiosService.create(
                        info.getRecording(),
                        args
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(mediaRequest -> {
                            uploadingMediaRequest = mediaRequest;
                            info.setToken(mediaRequest.getMedia().getToken());
                            for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                if (!started[0]) {
                                    callback.uploadingStarted(info);
                                }
                                callback.uploadProgress(info, mediaRequest.getProgress(), totalSize);
                                // Stream token taken from the audio's original stream, as for
                                // video.
                                info.setStreamToken(((Audio) mediaRequest.getMedia()).getOriginalStream().getToken());
                                if (mediaRequest.getUploadingData() != null) {
                                    info.setUploadedParts(mediaRequest.getUploadingData().getUploadedParts());
                                    info.setUploadId(mediaRequest.getUploadingData().getUploadId());
                                    info.setUrisForUploading(mediaRequest.getUploadingData().getUrisForUploading());
                                }
                            }
                            started[0] = true;
                            return mediaRequest;
                        }))
                .subscribe(() -> {
                            for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                callback.uploaded(info);
                            }
                            info.setUploaded(true);
                            processingQueue.add(info);
                        },
                        throwable -> handleUploadingError(info, throwable)
                );
    }

    /**
     * Starts a new image upload the same way as audio. Progress is reported only with the first
     * emission, together with uploadingStarted, and never updated afterwards.
     */
    private void executeUploadingImage(@NonNull final RecordingInfo info) {
        final boolean[] started = {false};
        long totalSize = info.getRecording().length();
        HashMap<String, String> args = new HashMap<>();
        if (info.getExtraArgs() != null) {
            args.putAll(info.getExtraArgs());
        }
        uploadingInfo = info;
        uploadingDisposable = Completable.fromObservable(
                imagesService.create(
                        info.getRecording(),
                        args
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(mediaRequest -> {
                            uploadingMediaRequest = mediaRequest;
                            info.setToken(mediaRequest.getMedia().getToken());
                            for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                if (!started[0]) {
                                    callback.uploadingStarted(info);
                                    callback.uploadProgress(info, mediaRequest.getProgress(), totalSize);
                                }
                                if (mediaRequest.getUploadingData() != null) {
                                    info.setUploadedParts(mediaRequest.getUploadingData().getUploadedParts());
                                    info.setUploadId(mediaRequest.getUploadingData().getUploadId());
                                    info.setUrisForUploading(mediaRequest.getUploadingData().getUrisForUploading());
                                }

                            }
                            started[0] = true;
                            return mediaRequest;
                        }))
                .subscribe(() -> {
                            for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                callback.uploaded(info);
                            }
                            info.setUploaded(true);
                            processingQueue.add(info);
                        },
                        throwable -> handleUploadingError(info, throwable)
                );
    }

    /**
     * The last request of the item uploaded last in this process, if it is the given recording.
     */
    @Nullable
    private MediaRequest earlierRequestOf(@NonNull RecordingInfo info) {
        // Example: after a create call for token T has emitted, resuming a recording with token T
        // gets that response; a recording with any other token gets null.
        return uploadingMediaRequest != null && uploadingMediaRequest.getMedia() != null
                && uploadingMediaRequest.getMedia().getToken().equals(info.getToken()) ? uploadingMediaRequest : null;
    }

    /**
     * Reports the failure to every callback with the configured lost-connection action. The
     * recording is not put back in a queue, and the terminated disposable lets the next pass move
     * on to another item.
     */
    private void handleUploadingError(@NonNull final RecordingInfo info, @NonNull Throwable throwable) {
        ZLog.e("Can't execute uploading. Cause:%s File:%s", throwable, info.getRecording().getAbsolutePath());
        for (IUploadingHandler.Callback callback : uploadingCallbacks) {
            callback.error(info, throwable, config.getLostConnectionAction());
        }
    }

    /**
     * Polls each recording's state from the service for its type and handles the answer on the
     * main thread; the in-flight list keeps the loop alive until every answer has been handled.
     */
    private void executeCheckStatus(@NonNull List<RecordingInfo> checkList) {
        // Every entry is taken off the list and checked; one still processing comes back to
        // processingQueue from the main thread once its answer arrives.
        while (!checkList.isEmpty()) {
            final RecordingInfo recordingInfo = checkList.remove(0);
            Single<ContentModel> mediaSource;
            // Any fileType that is not an image or audio is polled through the videos service.
            if(recordingInfo.getFileType() == BaseItem.TYPE_IMAGE) {
                mediaSource = imagesService.get(recordingInfo.getToken()).map(ImageDetails::getImage);
            } else if(recordingInfo.getFileType() == BaseItem.TYPE_AUDIO){
                mediaSource = audiosService.get(recordingInfo.getToken()).map(AudioDetails::getAudio);
            } else {
                mediaSource = videosService.get(recordingInfo.getToken());
            }
            // One-element array so the doFinally lambda can refer to the disposable this statement
            // assigns.
            final Disposable[] task = new Disposable[1];
            // zip pairs the fetched model with the recording it belongs to, so the handler gets
            // both in one value.
            processingTasksInProgress.add(task[0] = Single.zip(mediaSource, Single.just(recordingInfo), (model, info) -> {
                        TempContainer container = new TempContainer();
                        container.recordingInfo = info;
                        container.contentModel = model;
                        return container;
                    }).observeOn(AndroidSchedulers.mainThread()).map(container -> {
                        RecordingInfo recordingToCheck = container.recordingInfo;
                        ContentModel model = container.contentModel;
                        // Any state string not listed here drops the recording from polling
                        // without a callback.
                        switch (model.getStateString()) {
                            case "FAILED":
                                // Marks the recording failed and reports it; the error path also
                                // drops it from processingQueue.
                                recordingToCheck.setFailed(true);
                                handleCheckStatusError(recordingToCheck, new IOException("Token:" + recordingToCheck.getToken() + " Processing failed."));
                                break;
                            case "EMPTY":
                                handleCheckStatusError(recordingToCheck, new IOException("Uploaded video is empty"));
                                break;
                            case "PROCESSING":
                                // verified fires only the first time processing is seen,
                                // processing fires on every poll, and the recording is queued for
                                // another check.
                                if (!recordingToCheck.isVerified()) {
                                    recordingToCheck.setVerified(true);
                                    for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                        callback.verified(recordingToCheck);
                                    }
                                }
                                for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                    callback.processing(recordingToCheck);
                                }
                                processingQueue.add(recordingInfo);
                                break;
                            case "VERIFIED":
                                // Unlike PROCESSING, verified fires on every poll that answers
                                // VERIFIED, and the recording is polled again.
                                for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                    callback.verified(recordingToCheck);
                                }
                                recordingToCheck.setVerified(true);
                                processingQueue.add(recordingInfo);
                                break;
                            case "READY":
                                // Processing is done: processed fires, and the recording is not
                                // queued again, so polling stops.
                                for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                    callback.processed(recordingToCheck);
                                }
                                recordingToCheck.setProcessed(true);
                                break;
                        }

                        return recordingToCheck;
                    })
                    .doFinally(() -> processingTasksInProgress.remove(task[0]))
                    .subscribe(recording -> {
                    }, error -> handleCheckStatusError(recordingInfo, error)));
        }


    }

    /**
     * Reports to every callback, then removes one equal entry from processingQueue if the
     * recording has been queued there again.
     */
    private void handleCheckStatusError(@NonNull final RecordingInfo info, @NonNull Throwable throwable) {
        for (IUploadingHandler.Callback callback : uploadingCallbacks) {
            callback.error(info, throwable, config.getLostConnectionAction());
        }
        processingQueue.remove(info);
    }

    private void initSyncTask() {
        // Any exception, for example from WorkManager.getInstance, is logged and swallowed, so
        // construction and setConfig go on without the periodic task.
        try {
            String uniqWorkName = "syrovik_upload";
            @SuppressWarnings("all")
                    PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(SyncWorker.class,
                    PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(uniqWorkName, ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
        } catch (Exception e) {
            ZLog.e(e, "Error during workManager initialization.");
        }
    }

    /**
     * Looks for UploadingService by class name among running services; on newer Android versions
     * getRunningServices lists only the app's own services, which is enough for this check.
     */
    private boolean isUploadingServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UploadingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Set while onEmptyQueue is dispatched, so a callback can remove itself during iteration
    private Iterator<IUploadingHandler.Callback> callbacksIterator = null;

    /**
     * Carries a fetched model and its recording from zip to the main-thread handler.
     */
    private static class TempContainer {
        RecordingInfo recordingInfo;
        ContentModel contentModel;
    }
}
