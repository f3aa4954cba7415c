// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

public class CreateVmSnapshotRequest {
    private VcloudHypervisorHostInfo host;
    private String vmMorId;
    private String snapshotName;
    private String snapshotDescription;

    public VcloudHypervisorHostInfo getHost() {
        return host;
    }

    public CreateVmSnapshotRequest setHost(VcloudHypervisorHostInfo host) {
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
