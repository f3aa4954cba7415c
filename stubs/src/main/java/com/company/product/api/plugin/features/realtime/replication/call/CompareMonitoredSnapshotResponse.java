// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

public class CompareMonitoredSnapshotResponse extends AbstractJsonResponse {
    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public CompareMonitoredSnapshotResponse setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }
}
