// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.management.call;

/** What a management call answers: whether it succeeded, the failure and whether a retry may help. */
public class ManagementResponse {
    private boolean success;
    private Exception exception;
    private boolean retry;

    public boolean isSuccess() {
        return success;
    }

    public ManagementResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public Exception getException() {
        return exception;
    }

    public ManagementResponse setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    public boolean isRetry() {
        return retry;
    }

    public ManagementResponse setRetry(boolean retry) {
        this.retry = retry;
        return this;
    }
}
