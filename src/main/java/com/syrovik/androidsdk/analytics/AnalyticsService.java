/*
 * Posts a list of analytics events asynchronously, returning the OkHttp Call and reporting the
 * outcome to the callback.
 */
package com.syrovik.androidsdk.analytics;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;

import okhttp3.Call;
import okhttp3.Callback;

public interface AnalyticsService {

    Call postEvents(@NonNull AnalyticsEventsListModel eventsList, @NonNull Callback callback);
}
