package com.syrovik.androidsdk.analytics;

import android.support.annotation.NonNull;

import com.syrovik.androidsdk.net.entities.analitics.AnalyticsEventsList;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Sends a batch of analytics events asynchronously. The returned Call can be used to cancel the
 * request.
 */
public interface AnalyticsService {

    Call postEvents(@NonNull AnalyticsEventsList eventsList, @NonNull Callback callback);
}
