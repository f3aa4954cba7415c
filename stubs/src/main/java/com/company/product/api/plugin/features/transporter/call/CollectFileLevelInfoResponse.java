// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

public class CollectFileLevelInfoResponse {
    private boolean isExist;
    private String rawDataResult;

    public boolean isExist() {
        return isExist;
    }

    public CollectFileLevelInfoResponse setIsExist(boolean isExist) {
        this.isExist = isExist;
        return this;
    }

    public String getRawDataResult() {
        return rawDataResult;
    }

    public CollectFileLevelInfoResponse setRawDataResult(String rawDataResult) {
        this.rawDataResult = rawDataResult;
        return this;
    }
}
