package com.syrovik.androidsdk.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrovik.androidsdk.net.entities.analitics.AnalyticsEventsList;
import com.syrovik.androidsdk.net.rest.ZUrlHelper;
import com.syrovik.androidsdk.net.rest.services.base.BaseService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AnalyticsServiceImpl extends BaseService implements AnalyticsService {

    public AnalyticsServiceImpl(@NonNull Context context, @NonNull String appToken) {
        super(context, appToken);
    }

    @Override
    public Call postEvents(@NonNull AnalyticsEventsList queue, @NonNull Callback callback) {
        // The request is made to the analytics URL for this service's token, with the whole list
        // serialised by Gson as a JSON body.
        Request request = new Request.Builder().url(ZUrlHelper.prepareAnalyticsUrl(this.appToken).build())
                .post(RequestBody.create(JSON, gson.toJson(queue))).build();
        // The callback is passed through to BaseService.execute, which runs the request.
        return super.execute(request, callback);
    }
}
