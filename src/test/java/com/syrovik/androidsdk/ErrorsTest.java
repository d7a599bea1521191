package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;

import com.syrovik.androidsdk.net.exceptions.ResponseException;

import org.junit.Test;

import io.reactivex.observers.BaseTestConsumer;

public class ErrorsTest extends ServerTest {

    @Test
    public void nonSuccessAnswersReachTheCallerWithTheirStatus() throws Exception {
        assertStatus(404, syrovik.apiRx().videos().get("missing").test().await());
        assertStatus(404, syrovik.apiRx().audios().destroy("missing").test().await());
        syrovik.setAppToken("unknown-app");
        assertStatus(404, syrovik.apiRx().videos().create(randomFile(10), null).test().await());
    }

    private static void assertStatus(int status, BaseTestConsumer<?, ?> consumer) {
        consumer.assertError(ResponseException.class);
        assertEquals(status, ((ResponseException) consumer.errors().get(0)).getStatusCode());
    }
}
