// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.itemrestore.call;

public class Request {
    private String requestId;
    private volatile boolean stop;

    public String getRequestId() {
        return requestId;
    }

    public Request setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public boolean isStop() {
        return stop;
    }

    public Request setStop(boolean stop) {
        this.stop = stop;
        return this;
    }
}
