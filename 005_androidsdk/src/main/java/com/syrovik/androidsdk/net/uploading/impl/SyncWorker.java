package com.syrovik.androidsdk.net.uploading.impl;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.utils.NetUtils;

import io.reactivex.Observable;
import io.reactivex.Single;

public class SyncWorker extends Worker {

    private Syrovik syrovik;
    private IRecordingInfoDao dao;

    public SyncWorker(
            @NonNull final Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.syrovik = Syrovik.getInstance(context);
        this.dao = syrovik.getDb().recordingInfoDao();
    }

    @SuppressLint("CheckResult")
    @NonNull
    @Override
    public Result doWork() {
        if (!NetUtils.isNetworkConnected(getApplicationContext()) || (syrovik.getUploadingConfig().getShouldUseWifiOnly() && !NetUtils.isWifiConnected(getApplicationContext()))) {
            dao.getAll().toList().flatMap(models -> {
                if (!models.isEmpty()) {
                    return dao.deleteAll().andThen(Single.just(models));
                } else {
                    return Single.just(models);
                }
            }).flatMapObservable(roomModels ->
                    Observable.zip(
                                    Observable.fromIterable(roomModels).filter(it -> !it.isUploaded()),
                                    Observable.fromIterable(roomModels).filter(RecordingInfo::isUploaded),
                                    (t1, t2) -> {
                                        syrovik.getUploadingHandler().uploadNow(roomModels);
                                        syrovik.getUploadingHandler().checkStatusNow(roomModels);
                                        return true;
                                    }
                            )
            ).subscribe(models -> {
            }, throwable -> ZLog.e(throwable, "roomDao.getAll"));
        }
        return Result.success();
    }
}
