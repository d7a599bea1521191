package com.syrovik.androidsdk.net.exceptions;

import java.io.IOException;

/**
 * A request that the server answered with a status outside 2xx.
 */
public class ResponseException extends IOException {
    private final int statusCode;

    public ResponseException(int statusCode, String message) {
        // The code is also kept as a number for getStatusCode, e.g. 503 with "Service
        // Unavailable".
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
