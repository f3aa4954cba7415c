// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

public class CreateVmSnapshotRequest {
    private VmwareHypervisorHostInfo host;
    private String vmMorId;
    private String snapshotName;
    private String snapshotDescription;

    public VmwareHypervisorHostInfo getHost() {
        return host;
    }

    public CreateVmSnapshotRequest setHost(VmwareHypervisorHostInfo host) {
        this.host = host;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public CreateVmSnapshotRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public CreateVmSnapshotRequest setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
        return this;
    }

    public String getSnapshotDescription() {
        return snapshotDescription;
    }

    public CreateVmSnapshotRequest setSnapshotDescription(String snapshotDescription) {
        this.snapshotDescription = snapshotDescription;
        return this;
    }
}
