/*
 * Holds the inputs of a GET call (URL, header strings, a logger and a target file) in a mutable
 * object that is typed as an ExecuteRequest. Each setter stores its argument as given, with no
 * checks, and returns this so calls can be chained; fields never set stay null.
 */
package com.ralvidex.proxy.connection;

import java.io.File;
import java.util.logging.Logger;

public class ExecuteGetRequest implements ExecuteRequest {

    private String url;
    private String[] headers;
    private Logger logger;
    private File targetFile;

    public File getTargetFile() {
        return targetFile;
    }

    public ExecuteGetRequest setTargetFile(final File targetFile) {
        this.targetFile = targetFile;
        return this;
    }

    public ExecuteGetRequest setLogger(final Logger logger) {
        this.logger = logger;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public ExecuteGetRequest setUrl(final String url) {
        this.url = url;
        return this;
    }

    public String[] getHeaders() {
        return headers;
    }

    public ExecuteGetRequest setHeaders(final String[] headers) {
        this.headers = headers;
        return this;
    }

    public Logger getLogger() {
        return logger;
    }
}
