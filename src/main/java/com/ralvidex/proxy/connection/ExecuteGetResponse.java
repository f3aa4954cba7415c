/*
 * Wraps the response content stream given at construction; with no setter, it stays fixed for the
 * object's lifetime.
 */
package com.ralvidex.proxy.connection;

import java.io.InputStream;

public class ExecuteGetResponse implements ExecuteRequest {

    private InputStream content;

    public ExecuteGetResponse(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }

}
