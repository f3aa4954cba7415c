// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

/** Which journal disks to take off a VM: the disks of the journal service are detached, not sent as JSON. */
public class DetachJournalDisksRequest {
    private String vmMorId;
    private VmwareHypervisorHostInfo vmwareHypervisorHostInfo;

    public String getVmMorId() {
        return vmMorId;
    }

    public DetachJournalDisksRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public VmwareHypervisorHostInfo getVmwareHypervisorHostInfo() {
        return vmwareHypervisorHostInfo;
    }

    public DetachJournalDisksRequest setVmwareHypervisorHostInfo(VmwareHypervisorHostInfo vmwareHypervisorHostInfo) {
        this.vmwareHypervisorHostInfo = vmwareHypervisorHostInfo;
        return this;
    }
}
