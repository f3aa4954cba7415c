// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class TransporterVolatileObjectCustomInfo {
    private TransporterHostInfo transporterHostInfo;
    private String request;

    public TransporterVolatileObjectCustomInfo() {
    }

    public TransporterVolatileObjectCustomInfo(TransporterHostInfo transporterHostInfo, String request) {
        this.transporterHostInfo = transporterHostInfo;
        this.request = request;
    }

    public TransporterHostInfo getTransporterHostInfo() {
        return transporterHostInfo;
    }

    public TransporterVolatileObjectCustomInfo setTransporterHostInfo(TransporterHostInfo transporterHostInfo) {
        this.transporterHostInfo = transporterHostInfo;
        return this;
    }

    public String getRequest() {
        return request;
    }

    public TransporterVolatileObjectCustomInfo setRequest(String request) {
        this.request = request;
        return this;
    }
}
