package com.syrovik.androidsdk.net.services.auth;

import com.syrovik.androidsdk.net.models.auth.SessionModel;

import io.reactivex.Single;

/**
 * Session lookup that yields one SessionModel or an error.
 */
public interface IAuthServiceRx {
    /**
     * Asks the server for a new session.
     */
    Single<SessionModel> getSession();
}
