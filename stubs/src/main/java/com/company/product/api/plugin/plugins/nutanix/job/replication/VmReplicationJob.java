// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.replication;

import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

/** Replication of an AHV VM to another cluster. */
public class VmReplicationJob extends VmSaveJob<NutanixHypervisorHostInfo> {
    private NutanixHypervisorHostInfo targetHostInfo;
    private Long bandwidthLimit;

    public NutanixHypervisorHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(NutanixHypervisorHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public void setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }
}
