// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

public class RevertVmFromSnapshotRequest {
    private VmwareHypervisorHostInfo host;
    private String vmMorId;
    private String snapshotName;

    public VmwareHypervisorHostInfo getHost() {
        return host;
    }

    public RevertVmFromSnapshotRequest setHost(VmwareHypervisorHostInfo host) {
        this.host = host;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public RevertVmFromSnapshotRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public RevertVmFromSnapshotRequest setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
        return this;
    }
}
