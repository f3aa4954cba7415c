// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import java.util.List;

/** Which journal disk files to attach to a VM. */
public class AttachJournalDisksRequest {
    private String vmMorId;
    private VmwareHypervisorHostInfo vmwareHypervisorHostInfo;
    private List<String> disksPath;

    public String getVmMorId() {
        return vmMorId;
    }

    public AttachJournalDisksRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public VmwareHypervisorHostInfo getVmwareHypervisorHostInfo() {
        return vmwareHypervisorHostInfo;
    }

    public AttachJournalDisksRequest setVmwareHypervisorHostInfo(VmwareHypervisorHostInfo vmwareHypervisorHostInfo) {
        this.vmwareHypervisorHostInfo = vmwareHypervisorHostInfo;
        return this;
    }

    public List<String> getDisksPath() {
        return disksPath;
    }

    public AttachJournalDisksRequest setDisksPath(List<String> disksPath) {
        this.disksPath = disksPath;
        return this;
    }
}
