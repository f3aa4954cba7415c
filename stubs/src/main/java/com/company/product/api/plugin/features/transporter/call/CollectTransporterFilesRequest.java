// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import java.io.OutputStream;

public class CollectTransporterFilesRequest {
    private TransporterHostInfo transporterHost;
    private Long startDateUnixTime;
    private Long endDateUnixTime;
    private OutputStream stream;
    private JobStopListener stopCheckCallback;

    public TransporterHostInfo getTransporterHost() {
        return transporterHost;
    }

    public CollectTransporterFilesRequest setTransporterHost(TransporterHostInfo transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public Long getStartDateUnixTime() {
        return startDateUnixTime;
    }

    public CollectTransporterFilesRequest setStartDateUnixTime(Long startDateUnixTime) {
        this.startDateUnixTime = startDateUnixTime;
        return this;
    }

    public Long getEndDateUnixTime() {
        return endDateUnixTime;
    }

    public CollectTransporterFilesRequest setEndDateUnixTime(Long endDateUnixTime) {
        this.endDateUnixTime = endDateUnixTime;
        return this;
    }

    public OutputStream getStream() {
        return stream;
    }

    public CollectTransporterFilesRequest setStream(OutputStream stream) {
        this.stream = stream;
        return this;
    }

    public JobStopListener getStopCheckCallback() {
        return stopCheckCallback;
    }

    public CollectTransporterFilesRequest setStopCheckCallback(JobStopListener stopCheckCallback) {
        this.stopCheckCallback = stopCheckCallback;
        return this;
    }
}
