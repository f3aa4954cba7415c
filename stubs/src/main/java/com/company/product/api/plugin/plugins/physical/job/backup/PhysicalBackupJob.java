// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.job.backup;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;

public class PhysicalBackupJob extends StatefulJob implements SupportsDirectConnectProxyTransporterInfo {
    private CollectHostInfoResponse hostInfoResponse;
    private TransporterHostProxyInfo transporterHostProxyInfo;

    public CollectHostInfoResponse getHostInfoResponse() {
        return hostInfoResponse;
    }

    public void setHostInfoResponse(CollectHostInfoResponse hostInfoResponse) {
        this.hostInfoResponse = hostInfoResponse;
    }

    @Override
    public TransporterHostProxyInfo getTransporterHostProxyInfo() {
        return transporterHostProxyInfo;
    }

    public void setTransporterHostProxyInfo(TransporterHostProxyInfo transporterHostProxyInfo) {
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }
}
