/*
 * Fetches a session for the app token. getSession builds a GET to the session URL from ZUrlHelper
 * and sends it through BaseService.enqueue, with SingleRequestCallback parsing the answer as a
 * SessionModel.
 */
package com.syrovik.androidsdk.net.services.auth;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.auth.SessionModel;
import com.syrovik.androidsdk.net.services.BaseService;

import io.reactivex.Single;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AuthServiceRx extends BaseService implements IAuthServiceRx {
    public AuthServiceRx(@NonNull Context context, @NonNull String appToken, @NonNull OkHttpClient client, @NonNull Gson gson) {
        super(context, appToken, client, gson);
    }

    @Override
    public Single<SessionModel> getSession() {
        // Nothing is sent until subscription, and each subscription enqueues its own request. A
        // failure with no answer reaches the callback as a ResponseException with status
        // LOST_CONNECTION, unless the call was canceled.
        return Single.create(emitter -> enqueue(
                new Request.Builder().url(ZUrlHelper.prepareSessionUrl(appToken).build()).get().build(),
                new SingleRequestCallback<>(emitter, gson, SessionModel.class)));
    }
}
