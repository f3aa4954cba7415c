// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import java.io.InputStream;

public class UploadFileRequest {
    public enum TARGET {
        AGENT, TRANSPORTER
    }

    private TARGET target;
    public UploadFileRequest() {
    }

    public UploadFileRequest(TransporterHostInfo hostInfo, String path, InputStream stream, JobStopListener stopListener,
            TARGET target) {
        this.hostInfo = hostInfo;
        this.path = path;
        this.stream = stream;
        this.stopListener = stopListener;
        this.target = target;
    }

    private TransporterHostInfo hostInfo;
    private String path;
    private InputStream stream;
    private JobStopListener stopListener;

    public TARGET getTarget() {
        return target;
    }

    public UploadFileRequest setTarget(TARGET target) {
        this.target = target;
        return this;
    }

    public TransporterHostInfo getHostInfo() {
        return hostInfo;
    }

    public UploadFileRequest setHostInfo(TransporterHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getPath() {
        return path;
    }

    public UploadFileRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public InputStream getStream() {
        return stream;
    }

    public UploadFileRequest setStream(InputStream stream) {
        this.stream = stream;
        return this;
    }

    public JobStopListener getStopListener() {
        return stopListener;
    }

    public UploadFileRequest setStopListener(JobStopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }
}
