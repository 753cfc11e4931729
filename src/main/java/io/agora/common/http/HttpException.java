package io.agora.common.http;

import java.io.IOException;

/**
 * Extends IOException, so any catch of IOException also catches it, with its status code attached.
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
