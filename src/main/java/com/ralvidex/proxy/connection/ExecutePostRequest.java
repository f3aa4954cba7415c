package com.ralvidex.proxy.connection;

import java.util.logging.Logger;

public class ExecutePostRequest implements ExecuteRequest {

    private String content;
    private String[] headers;
    private boolean waitBeforeReadingResponse;
    private Logger logger;
    /** Optional per-request response timeout in ms. Overrides the client default via a per-request RequestConfig copy. */
    private Integer responseTimeoutMs;


    public ExecutePostRequest setLogger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public String getContent() {
        return content;
    }

    public ExecutePostRequest setContent(String content) {
        this.content = content;
        return this;
    }

    public String[] getHeaders() {
        return headers;
    }

    public ExecutePostRequest setHeaders(String[] headers) {
        this.headers = headers;
        return this;
    }

    public boolean isWaitBeforeReadingResponse() {
        return waitBeforeReadingResponse;
    }

    public ExecutePostRequest setWaitBeforeReadingResponse(boolean waitBeforeReadingResponse) {
        this.waitBeforeReadingResponse = waitBeforeReadingResponse;
        return this;
    }

    public Logger getLogger() {
        return logger;
    }

    public Integer getResponseTimeoutMs() {
        return responseTimeoutMs;
    }

    public ExecutePostRequest setResponseTimeoutMs(Integer responseTimeoutMs) {
        this.responseTimeoutMs = responseTimeoutMs;
        return this;
    }
}
