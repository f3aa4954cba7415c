// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.flr.model.FlrFolder;

import java.util.List;

public class CollectNasInfoResponse {
    public enum RESULT {
        OK, FAILED, STOPPED, FOLDER_NOT_EXIST, OTHER, PATH_INSUFFICIENT_PERMISSION, SHARE_CREDENTIALS_CONFLICT, SHARE_INCORRECT_CREDENTIALS, SHARE_UNREACHABLE, TRANSPORTER_UNAVAILABLE
    }

    private RESULT result;
    private List<FlrFolder> folders;
    private long capacity;

    public CollectNasInfoResponse() {
    }

    public CollectNasInfoResponse(RESULT result) {
        this.result = result;
    }

    public List<FlrFolder> getFolders() {
        return folders;
    }

    public CollectNasInfoResponse setFolders(List<FlrFolder> folders) {
        this.folders = folders;
        return this;
    }

    public long getCapacity() {
        return capacity;
    }

    public CollectNasInfoResponse setCapacity(long capacity) {
        this.capacity = capacity;
        return this;
    }
    private String rawDataResult;

    public RESULT getResult() {
        return result;
    }

    public CollectNasInfoResponse setResult(RESULT result) {
        this.result = result;
        return this;
    }

    public String getRawDataResult() {
        return rawDataResult;
    }

    public CollectNasInfoResponse setRawDataResult(String rawDataResult) {
        this.rawDataResult = rawDataResult;
        return this;
    }
}
