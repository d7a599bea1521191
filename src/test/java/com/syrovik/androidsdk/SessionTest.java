/*
 * Checks how the SDK builds media URLs against the test server. With auth tokens set, it fetches a
 * session once, stores it, and appends its token and the auth tokens as query parameters. Without
 * tokens it adds nothing and stores no session. Host choice by app token and SessionModel equality
 * are also checked.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.models.auth.SessionModel;

import org.junit.Test;

public class SessionTest extends ServerTest {

    @Test
    public void fetchesTheSessionOnceAndAppendsItWithTheAuthTokens() {
        syrovik.setClientAuthToken("client");
        syrovik.setServerAuthToken("server");
        // The first URL request fetches the session, which is then stored in prefs.
        String videoUrl = syrovik.apiRx().videos().getVideoUrl("v1").blockingGet();
        SessionModel session = syrovik.prefs().getSession();
        assertEquals("session", session.getSessionKey());
        // Query order is session, then client_auth, then server_auth.
        String auth = "?session=" + session.getToken() + "&client_auth=client&server_auth=server";
        assertEquals("https://embed-api.syrovik.com/v1/applications/app-token/videos/v1/video.mp4" + auth, videoUrl);

        // The stored session is used again: the server would hand out a new token.
        assertEquals("https://embed-api.syrovik.com/v1/applications/app-token/videos/v1/image" + auth,
                syrovik.apiRx().videos().getImageUrl("v1").blockingGet());
        assertEquals("https://api-us-east-1.syrovik.com/embed/v1/applications/app-token/audios/a1" + auth,
                syrovik.apiRx().audios().source("a1").blockingGet());
        // Clearing the server token drops only the server_auth parameter, and the same stored
        // session is still used.
        syrovik.setServerAuthToken(null);
        assertEquals("https://media-cdn.syrovik.com/v1/applications/app-token/audios/a1/audio.aac?session="
                + session.getToken() + "&client_auth=client", syrovik.apiRx().audios().getAudioUrl("a1").blockingGet());
    }

    @Test
    public void leavesUrlsWithoutSessionWhenNoAuthTokenIsSet() {
        assertEquals("https://embed-api.syrovik.com/v1/applications/app-token/videos/v1/video.mp4",
                syrovik.apiRawRx().videos().getVideoUrl("v1").blockingGet());
        assertNull(syrovik.prefs().getSession());
    }

    @Test
    public void r1AppTokensChooseTheEuWestHosts() {
        // "r1app" gets eu-west hosts for session, analytics, playback and image URLs, while the
        // audio URL for "app-r1", with r1 not at the start, keeps the us-east host.
        assertEquals("embed-eu-west-1.syrovik.com", ZUrlHelper.prepareSessionUrl("r1app").build().host());
        assertEquals("api-eu-west-1.syrovik.com", ZUrlHelper.prepareAnalyticsUrl("r1app").build().host());
        assertEquals("embed-cdn-eu-west-1.syrovik.com", ZUrlHelper.preparePlaybackUrl("r1app", "v", null).build().host());
        assertEquals("media-cdn-eu-west-1.syrovik.com", ZUrlHelper.preparePlaybackImageUrl("r1app", "i", null).build().host());
        assertEquals("api-us-east-1.syrovik.com", ZUrlHelper.prepareAudiosUrl("app-r1").build().host());
    }

    @Test
    public void comparesSessionsWithoutAToken() {
        // With no token, models that differ only in their last argument are equal; a token on one
        // side makes them unequal.
        assertTrue(new SessionModel(false, null, 5, "a").equals(new SessionModel(false, null, 5, "b")));
        assertFalse(new SessionModel(false, null, 5, "a").equals(new SessionModel(false, "t", 5, "a")));
    }
}
