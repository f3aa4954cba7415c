// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;

/** The replication job as the director hands it in, with the API behavior. */
public class VmReplicationJobImpl extends VmReplicationJob {
    private JobConstants.PROXMOX_API_BEHAVIOR apiBehavior;

    public JobConstants.PROXMOX_API_BEHAVIOR getApiBehavior() {
        return apiBehavior;
    }

    public void setApiBehavior(JobConstants.PROXMOX_API_BEHAVIOR apiBehavior) {
        this.apiBehavior = apiBehavior;
    }
}
