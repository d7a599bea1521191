/*
 * Checks that API calls answered with a non-success status fail with a ResponseException carrying
 * that status. The cases are a missing video, a missing audio, and an upload under an unknown app
 * token. A final check confirms that the refused answers leave no pooled connection in use.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;

import com.syrovik.androidsdk.net.exceptions.ResponseException;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.observers.BaseTestConsumer;
import okhttp3.OkHttpClient;

public class ErrorsTest extends ServerTest {

    @Test
    public void nonSuccessAnswersReachTheCallerWithTheirStatus() throws Exception {
        assertStatus(404, syrovik.apiRx().videos().get("missing").test().await());
        assertStatus(404, syrovik.apiRx().audios().destroy("missing").test().await());
        syrovik.setAppToken("unknown-app");
        assertStatus(404, syrovik.apiRx().videos().create(randomFile(10), null).test().await());
        // The refused answers' bodies are closed, so no connection is left taken.
        OkHttpClient client = ReflectionHelpers.getField(syrovik, "client");
        awaitMain(() -> client.connectionPool().connectionCount() == client.connectionPool().idleConnectionCount());
    }

    /**
     * Requires the consumer to have failed with a ResponseException, and compares the status code
     * of its first error.
     */
    private static void assertStatus(int status, BaseTestConsumer<?, ?> consumer) {
        consumer.assertError(ResponseException.class);
        assertEquals(status, ((ResponseException) consumer.errors().get(0)).getStatusCode());
    }
}
