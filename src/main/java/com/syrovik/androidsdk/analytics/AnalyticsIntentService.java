/*
 * Uploads the queued analytics events on the IntentService worker thread, started by the timer in
 * AnalyticsImpl. It first overwrites every queued event's token with the SDK's current app token,
 * then posts a snapshot of the queue and blocks on a latch until the asynchronous callback reports
 * back. Only on a successful response are the sent events removed from the live queue; on failure
 * they stay for the next run.
 */
package com.syrovik.androidsdk.analytics;

import android.app.IntentService;
import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventModel;
import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;
import com.syrovik.androidsdk.net.exceptions.ResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AnalyticsIntentService extends IntentService {

    private static final String TAG = AnalyticsIntentService.class.getSimpleName();

    private Analytics analytics;
    /**
     * One-count latch created per upload; each callback path counts it down once so the worker
     * thread resumes.
     */
    private CountDownLatch latch;

    public AnalyticsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        analytics = Syrovik.getInstance(getApplicationContext()).analyticsManager();
        resetToken(analytics.getEvents(), Syrovik.getInstance(getApplicationContext()).getAppToken());
        postData();
    }

    private void postData() {
        // With nothing queued there is no request and no wait.
        if (analytics.getEvents().getEventsList().isEmpty()) {
            return;
        }

        latch = new CountDownLatch(1);
        final AnalyticsEventsListModel copy = new AnalyticsEventsListModel();
        // The snapshot means events added during the request stay queued, since removeAll later
        // drops only entries matching the copy.
        copy.setEvents(new ArrayList<>(analytics.getEvents().getEventsList()));
        analytics.postEvents(copy, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                latch.countDown();
                Log.e(TAG, e.toString());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Only the status is read, so the body is closed unread.
                response.close();
                if (!response.isSuccessful()) {
                    ResponseException ex = new ResponseException(response.code(), response.message());
                    // A non-success status is routed through onFailure so logging and countDown
                    // happen in one place.
                    onFailure(call, ex);
                } else {
                    analytics.getEvents().getEventsList().removeAll(copy.getEventsList());
                    latch.countDown();
                }
            }
        });

        try {
            // Blocks the worker thread until a callback fires; on interruption it only logs and
            // returns, leaving the events queued.
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void resetToken(@NonNull AnalyticsEventsListModel analyticsEventEntities, @NonNull String token) {
        for (AnalyticsEventModel entity : analyticsEventEntities.getEventsList()) {
            entity.getTokensModel().setApplicationToken(token);
        }
    }
}
