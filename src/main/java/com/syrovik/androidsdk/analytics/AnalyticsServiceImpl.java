/*
 * Sends analytics events as one JSON POST to the analytics URL built from the app token given at
 * construction, using the client, gson and token held by BaseService.
 */
package com.syrovik.androidsdk.analytics;

import android.content.Context;
import androidx.annotation.NonNull;

import com.google.gson.Gson;

import com.syrovik.androidsdk.net.models.analitics.AnalyticsEventsListModel;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.services.BaseService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AnalyticsServiceImpl extends BaseService implements AnalyticsService {

    public AnalyticsServiceImpl(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    public Call postEvents(@NonNull AnalyticsEventsListModel queue, @NonNull Callback callback) {
        // The whole list model is serialized with Gson as the body, and the URL carries the token
        // fixed at construction, so a token change needs a new instance.
        Request request = new Request.Builder().url(ZUrlHelper.prepareAnalyticsUrl(this.appToken).build())
                .post(RequestBody.create(JSON, gson.toJson(queue))).build();
        // The callback is passed through to BaseService.enqueue, which runs the request.
        return super.enqueue(request, callback);
    }
}
