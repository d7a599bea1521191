/*
 * Background job that, when the network allows, moves every stored recording record out of the
 * local database and back to the uploading handler. Records not yet uploaded are sent for upload,
 * and uploaded ones are sent for a status check.
 */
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
        // Goes ahead with any connection, but a Wi-Fi-only config also needs Wi-Fi; otherwise
        // nothing is queued and success is still returned.
        if (NetUtils.isNetworkConnected(getApplicationContext()) && !(syrovik.getUploadingConfig().getShouldUseWifiOnly() && !NetUtils.isWifiConnected(getApplicationContext()))) {
            dao.getAll().toList().flatMap(models -> {
                if (!models.isEmpty()) {
                    // The table is emptied before the records are handed on; an empty list skips
                    // the delete.
                    return dao.deleteAll().andThen(Single.just(models));
                } else {
                    return Single.just(models);
                }
            }).subscribe(roomModels -> {
                // Splits one list by isUploaded into two batches.
                syrovik.getUploadingHandler().uploadNow(Observable.fromIterable(roomModels).filter(it -> !it.isUploaded()).toList().blockingGet());
                syrovik.getUploadingHandler().checkStatusNow(Observable.fromIterable(roomModels).filter(RecordingInfo::isUploaded).toList().blockingGet());
            }, throwable -> ZLog.e(throwable, "roomDao.getAll"));
        }
        return Result.success();
    }
}
