/*
 * Runs one main-thread loop that uploads recorded video, audio and image files and then polls the
 * server until each upload is processed. uploadNow and checkStatusNow fill two in-memory queues.
 * startQueue then either writes them to the database for the periodic worker when the network does
 * not fit the config, or registers a receiver and starts UploadingService. Each broadcast from the
 * service and each finished step runs handleMessage, which reposts itself every few seconds,
 * starts at most one upload at a time, launches status checks and tears the loop down once nothing
 * is left. The upload pipelines run their network work on the io scheduler and come back to the
 * main thread. There they notify the registered callbacks, copy the multipart state onto the
 * RecordingInfo and hand the item to the status queue. uploadingInfo, uploadingDisposable and
 * uploadingVideoInfo hold the current upload and the last request, for cancel and resume.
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
     * Single process-wide handler, created lazily by getInstance and never replaced afterwards.
     */
    private static IUploadingHandler instance;
    /**
     * Period of the polling loop in milliseconds: each handleMessage pass posts another message
     * 3000 ms later until the queues drain.
     */
    private static final long CHECK_DELAY = 3 * 1000L;
    @NonNull
    private Context context;
    @NonNull
    private IVideosServiceRx videosService;
    @NonNull
    private IAudiosServiceRX audiosService;
    @NonNull
    private IImageServiceRx imagesService;
    @NonNull
    private IStreamsServiceRx streamsService;
    @NonNull
    private List<IUploadingHandler.Callback> uploadingCallbacks = new ArrayList<>();
    @NonNull
    private UploadingConfig config = new UploadingConfig.Builder().build();
    @NonNull
    private IRecordingInfoDao dao;
    @NonNull
    private List<RecordingInfo> uploadingQueue = new ArrayList<>();
    /**
     * Subscription of the upload in flight; null or disposed means no upload is running, which is
     * the test handleMessage uses before starting the next item.
     */
    private Disposable uploadingDisposable;
    /**
     * Recording of the current or most recent upload; cancel compares paths against it, and it is
     * not cleared when the upload ends.
     */
    private RecordingInfo uploadingInfo;
    /**
     * Last request emitted by any create or resume-free upload pipeline, of any media type;
     * earlierRequestOf hands it back when the same item is resumed.
     */
    private MediaRequest uploadingVideoInfo;
    /**
     * Status-check subscriptions still running; each removes itself in doFinally, and while the
     * list is non-empty the loop keeps going.
     */
    private List<Disposable> processingTasksInProgress = new ArrayList<>();
    @NonNull
    private List<RecordingInfo> processingQueue = new ArrayList<>();
    /**
     * Non-null while the loop is set up; startQueue treats it as the already-started flag, and
     * handleMessage unregisters and clears it when the work runs out.
     */
    private BroadcastReceiver receiver;
    private AppForeground appForeground;
    /**
     * Set only while handleMessage notifies onEmptyQueue, so removeUploadingCallback can remove
     * through the live iterator.
     */
    private Iterator<IUploadingHandler.Callback> callbacksIterator = null;

    /**
     * Creates the singleton once under a class lock, then on every call replaces its context,
     * services and DAO, so the arguments of the latest call are the ones used by work started
     * afterwards.
     */
    public static IUploadingHandler getInstance(
            @NonNull Context context,
            @NonNull IDatabase db,
            @NonNull IVideosServiceRx videosService,
            @NonNull IStreamsServiceRx streamsService,
            @NonNull IAudiosServiceRX audiosService,
            @NonNull IImageServiceRx imagesService
    ) {
        if (instance == null) {
            synchronized (IUploadingHandler.class) {
                if (instance == null) {
                    instance = new UploadingHandler(context);
                }
            }
        }
        UploadingHandler handler = (UploadingHandler) instance;
        // The application context is kept, so an activity given here is not held.
        handler.setContext(context.getApplicationContext());
        handler.setVideosService(videosService);
        handler.setAudiosService(audiosService);
        handler.setImagesService(imagesService);
        handler.setStreamsService(streamsService);
        // The DAO is taken from the given database on each call; schedule writes through whichever
        // DAO was set last.
        handler.setDao(db.recordingInfoDao());
        return handler;
    }

    /**
     * Binds to the main looper, registers the periodic worker and adds the forwarding callback;
     * the instance is built only through getInstance.
     */
    private UploadingHandler(@NonNull Context context) {
        // On the main looper, handleMessage and the observeOn(mainThread) stages all touch the
        // plain ArrayList queues from one thread.
        super(Looper.getMainLooper());
        this.context = context.getApplicationContext();
        // Foreground tracking is built here but listened to only between startQueue and the end of
        // the loop.
        this.appForeground = new AppForeground(context.getApplicationContext());
        // Registers the periodic worker with the default config; setConfig registers it again when
        // the config changes.
        initSyncTask();
        // Forwarding callback: each event looks up the app-level IUploadingCallback at the moment
        // it fires, so a callback set in the config later still receives events, and a null one
        // skips them.
        addUploadingCallback(new IUploadingHandler.Callback() {
            @Override
            public void uploadingStarted(@NonNull RecordingInfo info) {
                String videoToken = info.getToken();
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    callback.uploadingStarted(videoToken);
                }
            }

            @Override
            public void uploadProgress(@NonNull RecordingInfo info, long sent, long total) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    // Progress is forwarded with the token, the file's absolute path, the sent
                    // amount and the total.
                    callback.uploadProgress(info.getToken(), info.getRecording().getAbsolutePath(), sent, total);
                }
            }

            @Override
            public void uploaded(@NonNull RecordingInfo info) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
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
            public void error(@NonNull RecordingInfo info, @NonNull Throwable throwable) {
                IUploadingCallback callback = Syrovik.getInstance(context).getUploadingConfig().getCallback();
                if (callback != null) {
                    // Errors pass the whole RecordingInfo, unlike the other events, which pass
                    // only the token.
                    callback.error(info, throwable);
                }
            }

            // The empty-queue event is not forwarded to the app-level callback.
            @Override
            public void onEmptyQueue() {

            }
        });
    }

    /**
     * Dependency setters called by getInstance; a pipeline already subscribed keeps the service it
     * was built with, and only later calls use the new value.
     */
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

    @Override
    public void cancel(@NonNull String path, boolean deleteFile) {
        if (uploadingInfo != null && uploadingInfo.getRecording().getAbsolutePath().equals(path)) { //Cancel uploading itself
            // The file is deleted only when the upload was still live; disposing ends the chain
            // without calling the error handler.
            if (!uploadingDisposable.isDisposed()) {
                uploadingDisposable.dispose();
                if (deleteFile) {
                    uploadingInfo.getRecording().delete();
                }
            }
            // Called directly on the caller's thread, not posted; with the upload disposed this
            // pass sees nothing uploading and may take the next queued item.
            handleMessage(new Message());
            return;
        }
        // Paths are compared as absolute path strings, so two queued entries for one file need two
        // cancels.
        Iterator<RecordingInfo> iter = uploadingQueue.iterator(); //Going through the list and looking for info which matches file path
        while (iter.hasNext()) {
            RecordingInfo next = iter.next();
            if (next.getRecording().getAbsolutePath().equals(path)) {
                iter.remove();
                if (deleteFile) {
                    next.getRecording().delete();
                }
                handleMessage(new Message());
                return;
            }
        }
        // With no match the pass still runs, which also re-arms the 3 s loop.
        handleMessage(new Message());
    }

    @Override
    public void uploadNow(@NonNull RecordingInfo info) {
        uploadNow(Collections.singletonList(info));
    }

    @Override
    public void continueUploadingNow(@NonNull RecordingInfo info) {
        continueUploading(info);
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
        if (info.size() > 0 && !info.isEmpty()) {
            processingQueue.addAll(info);
            startQueue();
        }
    }

    @Override
    public void checkStatusNow(@NonNull RecordingInfo info) {
        checkStatusNow(Collections.singletonList(info));
    }

    @Override
    public void schedule(@NonNull final RecordingInfo info) {
        ZLog.d("schedule:%s", info.getRecording().getName());
        dao.add(info).subscribe(
                () -> {
                },
                throwable -> ZLog.e(throwable, "roomDao.add")
        );
    }

    @Override
    public void schedule(@NonNull List<RecordingInfo> infoList) {
        // One independent DAO write per item, so a failing write does not stop the others.
        for (RecordingInfo info : infoList) {
            schedule(info);
        }
    }

    @Override
    public void addUploadingCallback(@NonNull IUploadingHandler.Callback callback) {
        ZLog.d("addUploadingCallback");
        uploadingCallbacks.add(callback);
    }

    @Override
    public void removeUploadingCallback(@NonNull IUploadingHandler.Callback callback) {
        ZLog.d("removeUploadingCallback");
        // While handleMessage is notifying onEmptyQueue, a callback that removes itself must go
        // through the live iterator, or ArrayList would throw ConcurrentModificationException. The
        // iterator is cleared when the loop ends, so a later removal takes the callback passed in.
        if (callbacksIterator != null) {
            callbacksIterator.remove();
        } else {
            uploadingCallbacks.remove(callback);
        }
    }

    @Override
    public void setConfig(@Nullable UploadingConfig config) {
        ZLog.d("setConfig");
        if (config == null) {
            config = new UploadingConfig.Builder().build();
        }
        this.config = config;
        initSyncTask();
    }

    @Override
    public void onBecameForeground() {
    }

    @Override
    public void onBecameBackground() {
        if (!isUploadingServiceRunning()) {
            UploadingService.runForeground(context);
        }
    }

    @Override
    @NonNull
    public UploadingConfig getConfig() {
        return config;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The next pass is posted first; the teardown branch below removes it again when there is
        // nothing left to do.
        sendEmptyMessageDelayed(0, CHECK_DELAY);

        // A subscription counts as disposed once it has completed or failed, so the next item
        // starts on the first pass after the previous upload ends.
        final boolean nothingUploading = uploadingDisposable == null || uploadingDisposable.isDisposed();
        if (nothingUploading && !uploadingQueue.isEmpty()) {
            ZLog.d("UQ:%s.: Starting a new executeUploading from queue",
                    Integer.toHexString(System.identityHashCode(UploadingHandler.this)));
            // One item per pass. With three queued, the second starts only after the first
            // finishes and a pass runs, not after a fixed 3 s step.
            RecordingInfo info = uploadingQueue.remove(0);
            // The network is checked again per item. Offline, or on mobile data with Wi-Fi only
            // set, the item goes to the database and leaves both in-memory queues.
            if (!NetUtils.isNetworkConnected(context)
                    || (config.getShouldUseWifiOnly() && !NetUtils.isWifiConnected(context))
            ) {
                schedule(info);
                ZLog.d("UQ:%s.: No internet or waiting for wifi. Uploading scheduled.");
            } else {
                ZLog.d("UQ:%s.: Starting upload.");
                executeUploading(info);
            }
        }
        if (!processingQueue.isEmpty()) {
            ZLog.d("UQ:%s.: Running status check",
                    Integer.toHexString(System.identityHashCode(UploadingHandler.this)));
            // Gets the live processingQueue, which it empties. Entries still pending return
            // asynchronously and are checked on a later pass, not in this one.
            executeCheckStatus(processingQueue);
        }
        // && binds tighter than ||, so work remains if an upload is live, any status check is
        // running or items wait. processingQueue needs no test because the call above has just
        // emptied it.
        final boolean thereIsSmthToDo = uploadingDisposable != null && !uploadingDisposable.isDisposed()
                || !processingTasksInProgress.isEmpty() || !uploadingQueue.isEmpty();
        if (!thereIsSmthToDo) {
            ZLog.d("UQ:%s.: Queue is empty", Integer.toHexString(System.identityHashCode(UploadingHandler.this)));
            // A null token removes every pending message, so the loop stays idle until a broadcast
            // or a direct call runs a pass.
            removeCallbacksAndMessages(null); //Stopping loop
            // Kept in the field so a callback that removes itself from onEmptyQueue goes through
            // this iterator.
            callbacksIterator = uploadingCallbacks.iterator();
            while (callbacksIterator.hasNext()) {
                IUploadingHandler.Callback callback = callbacksIterator.next();
                callback.onEmptyQueue();
            }
            callbacksIterator = null;
            // The loop may have run without startQueue, for example through cancel, in which case
            // no receiver was registered.
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
            // Together with clearing receiver, this lets the next startQueue register everything
            // afresh.
            appForeground.removeListener(this);
            receiver = null;
        }
    }

    /**
     * Offline, or on mobile data with Wi-Fi only set, both queues are moved to the database for
     * the periodic worker instead of running now. Online, the receiver and service are set up only
     * once, while receiver is null.
     */
    private void startQueue() {
        ZLog.d("startQueue");
        // Same network rule as in handleMessage, applied here to everything queued so far.
        if (!NetUtils.isNetworkConnected(context)
                || (config.getShouldUseWifiOnly() && !NetUtils.isWifiConnected(context))
        ) {
            // Both queues are written to the database and then cleared, so items that were already
            // waiting in memory also move to the worker.
            schedule(uploadingQueue);
            schedule(processingQueue);
            uploadingQueue.clear();
            processingQueue.clear();
        } else if (receiver == null) {
            ZLog.d("Receiver is null. Current object:%s", this);
            // Each broadcast of this action posts a pass; the loop therefore begins when the
            // service sends it.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    UploadingHandler.this.sendEmptyMessage(0);
                }
            };
            // Registered on the stored application context and unregistered in handleMessage once
            // the queues drain.
            context.registerReceiver(receiver, new IntentFilter("com.syrovik.intent.action.SERVICE_STARTED"));
            appForeground.addListener(this);

            if (config.getShouldStartAsForeground()) {
                UploadingService.runForeground(context);
            } else {
                UploadingService.runForeground(context);
            }
        }
    }

    // File types: 1 - video, 2 - audio, 4 - image
    private void executeUploading(@NonNull final RecordingInfo info) {
        // Any type other than 1, 2 or 4 starts nothing, so the item, already taken off the queue,
        // is dropped without a callback.
        if (info.getFileType() == 1) {
            executeUploadingVideo(info);
        }
        if (info.getFileType() == 2) {
            executeUploadingAudio(info);
        }
        if (info.getFileType() == 4) {
            executeUploadingImage(info);
        }
    }

    /**
     * Resumes a partly uploaded file from its stored upload id, uploaded parts and URIs. The media
     * and the earlier part tags come from uploadingVideoInfo when it belongs to the same item.
     */
    private void continueUploading(@NonNull final RecordingInfo info) {
        // Same type dispatch as for a fresh upload: 1 video, 2 audio, 4 image.
        if (info.getFileType() == 1) {
            continueVideoUploading(info);
        }
        if (info.getFileType() == 2) {
            continueAudioUploading(info);
        }
        if (info.getFileType() == 4) {
            continueImageUploading(info);
        }
    }

    private void continueVideoUploading(@NonNull final RecordingInfo info) {
        // Set before the chain is built so cancel can find this upload by path.
        uploadingInfo = info;
        // One-element array so the lambda can flip it; every callback gets uploadingStarted on the
        // first emission, and only progress after that.
        final boolean[] started = {false};
        // The tags of the parts sent before are known only when this item was the last one
        // uploaded in this process; without them the upload is sent again from its first part.
        final MediaRequest earlier = earlierRequestOf(info);
        // Sentinel for last(): if the stream emits nothing, last emits it, and the check below
        // turns that into an error.
        MediaRequest defaultItem = new MediaRequest(null, 0L, null);
        uploadingDisposable = videosService.continueUploading(
                info.getRecording(),
                info.getUrisForUploading(),
                info.getUploadId(),
                earlier != null ? info.getUploadedParts() : 0,
                info.getToken(),
                earlier != null ? (VideoModel) earlier.getMedia() : null
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(model -> {
                    for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                        if (!started[0]) {
                            callback.uploadingStarted(info);
                        }
                        // Sent is the model's progress value, total is the file length in bytes.
                        callback.uploadProgress(info, model.getProgress(), info.getRecording().length());
                        info.setUploadedParts(model.getUploadingData().getUploadedParts());
                        info.setUploadId(model.getUploadingData().getUploadId());
                        info.setUrisForUploading(model.getUploadingData().getUrisForUploading());
                    }
                    // Flipped after the loop, so every listener received uploadingStarted on the
                    // first emission.
                    started[0] = true;
                    return model;
                })
                .last(defaultItem)
                .flatMapCompletable(model -> {
                    if (model.equals(defaultItem)) {
                        throw new Exception("Uploading didn't happen for some reason. See logs above.");
                    }
                    // The tags gathered when the upload was created are merged with the tags from
                    // this resumed part, so bind gets the part tags from both runs; without them
                    // the upload was sent again from its first part.
                    if (earlier != null) {
                        earlier.getUploadingData().getTagList().putAll(model.getUploadingData().getTagList());
                    }
                    // Worked case: if the first run gathered tags for parts 1 to 3 and this run
                    // adds 4 and 5, bind receives all five, taken from the merged earlier map.
                    final Map<String, String> partsTagData = (earlier != null ? earlier : model).getUploadingData().getTagList();
                    final String videoToken = info.getToken();
                    final String streamToken = info.getStreamToken();
                    // With no cover shot the chain goes straight to bind; with one, bind starts
                    // only after attachImage completes, and its items are ignored.
                    Completable completable = Completable.complete();
                    if (info.getCoverShot() != null) {
                        completable = Completable.fromObservable(
                                streamsService.attachImage(
                                        videoToken,
                                        streamToken,
                                        info.getCoverShot()
                                )
                        );
                    }
                    return completable.andThen(
                            streamsService.bind(
                                    videoToken,
                                    streamToken,
                                    partsTagData,
                                    info.getUploadId()
                            )
                    );

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            // On success listeners get uploaded, the item joins the status queue
                            // and a pass runs at once, so the next upload does not wait for the
                            // timer.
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

    private void continueAudioUploading(@NonNull final RecordingInfo info) {
        uploadingInfo = info;
        final boolean[] started = {false};
        MediaRequest earlier = earlierRequestOf(info);
        // Only the resume stream runs, with no bind step; its completion alone counts as uploaded.
        // The stored part count is passed whether or not an earlier request is known.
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

    private void continueImageUploading(@NonNull final RecordingInfo info) {
        uploadingInfo = info;
        final boolean[] started = {false};
        MediaRequest earlier = earlierRequestOf(info);
        // Same shape as the audio resume: the completion of the resume stream marks the item
        // uploaded and queues its status check.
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

    private void executeUploadingVideo(@NonNull final RecordingInfo info) {
        // Extra arguments are copied into a fresh map, so the service never receives the
        // recording's own map.
        HashMap<String, String> args = new HashMap<>();
        if (info.getExtraArgs() != null) {
            args.putAll(info.getExtraArgs());
        }
        final boolean[] started = {false};
        MediaRequest defaultItem = new MediaRequest(null, 0L, null);
        uploadingInfo = info;
        // The create stream emits requests carrying the new token and progress; the map stage
        // mirrors them onto info, last() keeps the final one, and bind finishes the upload.
        uploadingDisposable = videosService.create(
                info.getRecording(),
                args
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(model -> {
                    // The token is read on every emission, so info carries it from the first
                    // request onward.
                    final String videoToken = model.getMedia().getToken();
                    info.setToken(videoToken);
                    // Kept so that a later continueUploadingNow with the same token can reuse the
                    // media and the gathered part tags.
                    uploadingVideoInfo = model;
                    for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                        if (!started[0]) {
                            callback.uploadingStarted(info);
                        }
                        callback.uploadProgress(info, model.getProgress(), info.getRecording().length());
                        info.setUploadedParts(model.getUploadingData().getUploadedParts());
                        // The stream token comes from the video's original stream and is stored
                        // for the resume path, which binds with it.
                        info.setStreamToken(((VideoModel) model.getMedia()).getOriginalStream().getToken());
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
                    // Tags and upload id come from the last request only, which carries the tags
                    // of all parts sent in this run.
                    final Map<String, String> partsTagData = model.getUploadingData().getTagList();
                    final String videoToken = model.getMedia().getToken();
                    final String streamToken = ((VideoModel) model.getMedia()).getOriginalStream().getToken();
                    Completable completable = Completable.complete();
                    if (info.getCoverShot() != null) {
                        completable = Completable.fromObservable(
                                streamsService.attachImage(
                                        videoToken,
                                        streamToken,
                                        info.getCoverShot()
                                )
                        );
                    }
                    return completable.andThen(
                            streamsService.bind(
                                    videoToken,
                                    streamToken,
                                    partsTagData,
                                    model.getUploadingData().getUploadId()
                            )
                    );

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            // Completion runs no pass itself; the 3 s loop later sees the upload
                            // finished and the item waiting in processingQueue.
                            for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                callback.uploaded(info);
                            }
                            info.setUploaded(true);
                            processingQueue.add(info);
                        },
                        throwable -> handleUploadingError(info, throwable)
                );
    }

    private void executeUploadingAudio(@NonNull final RecordingInfo info) {
        final boolean[] started = {false};
        // The size is read once before the upload starts and used as the total for every progress
        // event.
        long totalSize = info.getRecording().length();
        HashMap<String, String> args = new HashMap<>();
        if (info.getExtraArgs() != null) {
            args.putAll(info.getExtraArgs());
        }
        uploadingInfo = info;
        // Wrapped in fromObservable, so the emitted requests drive only the map stage, and
        // completion of the create stream marks the upload done.
        uploadingDisposable = Completable.fromObservable(
                audiosService.create(
                        info.getRecording(),
                        args
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(mediaRequest -> {
                            uploadingVideoInfo = mediaRequest;
                            info.setToken(mediaRequest.getMedia().getToken());
                            for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                if (!started[0]) {
                                    callback.uploadingStarted(info);
                                }
                                callback.uploadProgress(info, mediaRequest.getProgress(), totalSize);
                                info.setStreamToken(((Audio) mediaRequest.getMedia()).getOriginalStream().getToken());
                                // Requests without uploading data leave the stored part count,
                                // upload id and URIs unchanged.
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

    private void executeUploadingImage(@NonNull final RecordingInfo info) {
        final boolean[] started = {false};
        long totalSize = info.getRecording().length();
        HashMap<String, String> args = new HashMap<>();
        if (info.getExtraArgs() != null) {
            args.putAll(info.getExtraArgs());
        }
        uploadingInfo = info;
        // Same shape as the audio upload, except progress is reported only alongside
        // uploadingStarted, so each listener gets one progress call.
        uploadingDisposable = Completable.fromObservable(
                imagesService.create(
                        info.getRecording(),
                        args
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(mediaRequest -> {
                            uploadingVideoInfo = mediaRequest;
                            info.setToken(mediaRequest.getMedia().getToken());
                            for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                if (!started[0]) {
                                    callback.uploadingStarted(info);
                                    callback.uploadProgress(info, mediaRequest.getProgress(), totalSize);
                                }
                                // Requests without uploading data leave the stored multipart state
                                // unchanged.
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

    private void handleUploadingError(@NonNull final RecordingInfo info, @NonNull Throwable
            throwable) {
        ZLog.e("Can't execute uploading. Cause:%s File:%s", throwable,
                info.getRecording().getAbsolutePath());
        for (IUploadingHandler.Callback callback : uploadingCallbacks) {
            callback.error(info, throwable);
        }
    }

    private void executeCheckStatus(@NonNull List<RecordingInfo> checkList) {
        // Every entry is taken off the list; one still processing comes back to processingQueue
        // from the main thread once its answer arrives.
        while (!checkList.isEmpty()) {
            RecordingInfo recordingInfo = checkList.remove(0);
            Single<? extends ContentModel> mediaSource;
            if (recordingInfo.getFileType() == 4) {
                mediaSource = imagesService.get(recordingInfo.getToken())
                        .map(ImageDetails::getImage);
            } else if (recordingInfo.getFileType() == 2) {
                mediaSource = audiosService.get(recordingInfo.getToken())
                        .map(AudioDetails::getAudio);
            } else {
                mediaSource = videosService.get(recordingInfo.getToken());
            }
            // One-element array so the doFinally lambda can reach the Disposable that subscribe
            // returns, which is stored into it afterwards.
            final Disposable[] task = new Disposable[1];
            processingTasksInProgress.add(task[0] = Single.zip(
                    mediaSource,
                    Single.just(recordingInfo),
                            (model, recordingToCheck) -> {
                                TempContainer container = new TempContainer();
                                container.recordingInfo = recordingToCheck;
                                container.contentModel = model;
                                return container;
                            }
                    )
                            .observeOn(AndroidSchedulers.mainThread())
                            .map(container -> {
                                final RecordingInfo recordingToCheck = container.recordingInfo;
                                ContentModel model = container.contentModel;
                                // Switching on a null state string throws NullPointerException
                                // inside map, which reaches the error handler below; any unlisted
                                // state ends polling for the item with no callback.
                                switch (model.getStateString()) {
                                    case "EMPTY":
                                        handleCheckStatusError(recordingToCheck, new IOException("Uploaded video is empty"));
                                        break;
                                    // Verified items go back to the queue so the next pass fetches
                                    // them again.
                                    case "VERIFIED":
                                        for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                            callback.verified(recordingToCheck);
                                        }
                                        recordingToCheck.setVerified(true);
                                        processingQueue.add(recordingInfo);
                                        break;
                                    // The first time processing is seen, the item is marked
                                    // verified and listeners get verified once; processing then
                                    // fires on every pass until the state changes.
                                    case "PROCESSING":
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
                                    // The item is marked failed, reported as an error and not
                                    // re-added, so polling for it ends.
                                    case "FAILED":
                                        recordingToCheck.setFailed(true);
                                        handleCheckStatusError(recordingToCheck,
                                                new IOException("Token:" + recordingToCheck.getToken() + " Processing failed.")
                                        );
                                        break;
                                    // Ready items are not re-added, so their polling ends after
                                    // processed.
                                    case "READY":
                                        for (IUploadingHandler.Callback callback : uploadingCallbacks) {
                                            callback.processed(recordingToCheck);
                                        }
                                        recordingToCheck.setProcessed(true);
                                        break;
                                }
                                return recordingToCheck;
                            })
                            .doFinally(() -> processingTasksInProgress.remove(task[0]))
                            .subscribe(
                                    (result) -> {
                                    },
                                    throwable -> handleCheckStatusError(recordingInfo, throwable)
                            )
            );
        }
    }

    /**
     * The last request of the item uploaded last in this process, if it is the given recording.
     */
    @Nullable
    private MediaRequest earlierRequestOf(@NonNull RecordingInfo info) {
        // Matches by token alone: after a create pipeline emits a request with token T, resuming a
        // recording with token T reuses that request, and any other token gets null.
        return uploadingVideoInfo != null && uploadingVideoInfo.getMedia() != null
                && uploadingVideoInfo.getMedia().getToken().equals(info.getToken()) ? uploadingVideoInfo : null;
    }

    private void handleCheckStatusError(@NonNull RecordingInfo info, @NonNull
            Throwable throwable) {
        for (IUploadingHandler.Callback callback : uploadingCallbacks) {
            callback.error(info, throwable);
        }
        processingQueue.remove(info);
    }

    private void initSyncTask() {
        // Enqueues SyncWorker as unique periodic work every 15 minutes, the smallest interval
        // WorkManager allows; REPLACE swaps out any earlier registration of the same name, so each
        // call restarts its schedule.
        try {
            String uniqWorkName = "syrovik_upload";
            final PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES).build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(uniqWorkName, ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
        } catch (Exception e) {
            // A failure is only logged, so the handler is still built and uploads started
            // in-process still run.
            ZLog.e(e, "Error during workManager initialization.");
        }
    }

    private boolean isUploadingServiceRunning() {
        // Compares running service class names with UploadingService; on newer Android versions
        // getRunningServices lists only the app's own services, which covers this check.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UploadingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries the fetched model and its recording from zip into the main-thread map as one value.
     */
    private static class TempContainer {
        RecordingInfo recordingInfo;
        ContentModel contentModel;
    }
}
