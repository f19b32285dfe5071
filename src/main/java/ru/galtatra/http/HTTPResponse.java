package ru.galtatra.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A received HTTP answer: its status code and whole body.
 */
public class HTTPResponse {
    private final int code;
    private final byte[] body;

    public HTTPResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }
}
