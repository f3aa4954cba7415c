// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.management.call;

/** Whether every savepoint was removed. */
public class DestroySavepointsResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public DestroySavepointsResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
