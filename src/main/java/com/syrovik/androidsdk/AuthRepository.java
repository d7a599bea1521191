/*
 * Gives the session, preferring the copy in SyrovikPrefs. Otherwise it fetches one from the auth
 * service and stores it.
 */
package com.syrovik.androidsdk;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.auth.SessionModel;

import io.reactivex.Single;

/**
 * The session: the stored one, or a new one from the server, which is then stored.
 */
public class AuthRepository {
    private final Syrovik syrovik;

    AuthRepository(@NonNull Syrovik syrovik) {
        this.syrovik = syrovik;
    }

    @NonNull
    public Single<SessionModel> getSession() {
        // defer reads the prefs at each subscription, so a session stored after getSession() was
        // called is still used.
        return Single.defer(() -> {
            SessionModel stored = syrovik.prefs().getSession();
            if (stored != null) {
                return Single.just(stored);
            }
            // The key is set before storing, so the stored copy carries it. A failed fetch stores
            // nothing, and its error reaches the subscriber.
            return syrovik.apiRx().auth().getSession().doOnSuccess(session -> {
                session.setSessionKey(syrovik.getSessionKey());
                syrovik.prefs().putSession(session);
            });
        });
    }
}
