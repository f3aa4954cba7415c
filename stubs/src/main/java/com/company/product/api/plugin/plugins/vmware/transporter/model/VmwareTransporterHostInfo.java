// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

/** A Transporter that runs in a VM on an ESX host (hot-add), with that host and VM. */
public class VmwareTransporterHostInfo extends TransporterHostInfo {
    private String vmMorId;
    private VmwareHypervisorHostInfo hostInfo;

    public String getVmMorId() {
        return vmMorId;
    }

    public VmwareTransporterHostInfo setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public VmwareHypervisorHostInfo getHostInfo() {
        return hostInfo;
    }

    public VmwareTransporterHostInfo setHostInfo(VmwareHypervisorHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }
}
