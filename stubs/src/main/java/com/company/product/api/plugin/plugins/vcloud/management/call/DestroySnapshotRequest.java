// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

public class DestroySnapshotRequest {
    private VcloudHypervisorHostInfo host;
    private String vmMorId;
    private String snapshotName;

    public VcloudHypervisorHostInfo getHost() {
        return host;
    }

    public DestroySnapshotRequest setHost(VcloudHypervisorHostInfo host) {
        this.host = host;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public DestroySnapshotRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public DestroySnapshotRequest setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
        return this;
    }
}
