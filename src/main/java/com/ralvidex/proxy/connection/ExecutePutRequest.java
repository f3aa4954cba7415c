/*
 * Carries the inputs of a PUT call: a URL, a body InputStream, header strings and a logger, set
 * through chainable setters that return this. References, including the headers array, are stored
 * as passed, with no validation. Unlike the GET and POST holders, this class does not implement
 * the ExecuteRequest marker.
 */
package com.ralvidex.proxy.connection;

import java.io.InputStream;
import java.util.logging.Logger;

public class ExecutePutRequest {

    private String url;
    private InputStream stream;
    private String[] headers;
    private Logger logger;

    public String getUrl() {
        return url;
    }

    public ExecutePutRequest setUrl(final String url) {
        this.url = url;
        return this;
    }

    public InputStream getStream() {
        return stream;
    }

    public ExecutePutRequest setStream(final InputStream stream) {
        this.stream = stream;
        return this;
    }

    public Logger getLogger() {
        return logger;
    }

    public ExecutePutRequest setLogger(final Logger logger) {
        this.logger = logger;
        return this;
    }

    public String[] getHeaders() {
        return headers;
    }

    public ExecutePutRequest setHeaders(final String[] headers) {
        this.headers = headers;
        return this;
    }
}
