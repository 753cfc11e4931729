package io.agora.common.http;

import java.io.IOException;

/**
 * An IOException with the HTTP status code attached.
 */
public class HttpException extends IOException {
    private int statusCode;

    public HttpException(String reason, int code) {
        super(reason);
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
