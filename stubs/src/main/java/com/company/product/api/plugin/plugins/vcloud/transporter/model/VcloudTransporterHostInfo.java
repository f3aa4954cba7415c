// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

/** A Transporter that runs in a VM on an ESX host (hot-add), with that host and VM. */
public class VcloudTransporterHostInfo extends TransporterHostInfo {
    private String vmMorId;
    private VcloudHypervisorHostInfo hostInfo;

    public String getVmMorId() {
        return vmMorId;
    }

    public VcloudTransporterHostInfo setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public VcloudHypervisorHostInfo getHostInfo() {
        return hostInfo;
    }

    public VcloudTransporterHostInfo setHostInfo(VcloudHypervisorHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }
}
