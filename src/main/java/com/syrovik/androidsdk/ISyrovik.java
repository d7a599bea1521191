package com.syrovik.androidsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.analytics.Analytics;

/**
 * What the REST services need of the SDK: the tokens that go into URLs and the analytics queue.
 */
public interface ISyrovik {
    /**
     * In Syrovik, empty rather than null until the host app sets one.
     */
    @NonNull
    String getAppToken();

    @Nullable
    String getClientAuthToken();

    @Nullable
    String getServerAuthToken();

    /**
     * Name of the query parameter that carries the session token.
     */
    @NonNull
    String getSessionKey();

    @NonNull
    Analytics analyticsManager();
}
