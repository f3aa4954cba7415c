/*
 * Holds the inputs of a POST call as an ExecuteRequest: body text, header strings, a logger and a
 * waitBeforeReadingResponse flag. Setters store values unchecked and return this for chaining, and
 * the class has no URL field.
 */
package com.ralvidex.proxy.connection;

import java.util.logging.Logger;

public class ExecutePostRequest implements ExecuteRequest {

    /**
     * As a primitive boolean, this stays false until setWaitBeforeReadingResponse(true) is called.
     */
    private boolean waitBeforeReadingResponse;
    private String content;
    private String[] headers;
    private Logger logger;

    public ExecutePostRequest setLogger(final Logger logger) {
        this.logger = logger;
        return this;
    }

    public String getContent() {
        return content;
    }

    public ExecutePostRequest setContent(final String content) {
        this.content = content;
        return this;
    }

    public String[] getHeaders() {
        return headers;
    }

    public ExecutePostRequest setHeaders(final String[] headers) {
        this.headers = headers;
        return this;
    }

    public boolean isWaitBeforeReadingResponse() {
        return waitBeforeReadingResponse;
    }

    public ExecutePostRequest setWaitBeforeReadingResponse(final boolean waitBeforeReadingResponse) {
        this.waitBeforeReadingResponse = waitBeforeReadingResponse;
        return this;
    }

    public Logger getLogger() {
        return logger;
    }
}
