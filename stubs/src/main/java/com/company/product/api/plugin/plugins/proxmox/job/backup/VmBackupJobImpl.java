// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

/** The backup job as the director hands it in, with the target proxy and the API behavior. */
public class VmBackupJobImpl extends VmBackupJob {
    private TransporterHostInfo targetProxyTransporter;
    private JobConstants.PROXMOX_API_BEHAVIOR apiBehavior;

    public TransporterHostInfo getTargetProxyTransporter() {
        return targetProxyTransporter;
    }

    public void setTargetProxyTransporter(TransporterHostInfo targetProxyTransporter) {
        this.targetProxyTransporter = targetProxyTransporter;
    }

    public JobConstants.PROXMOX_API_BEHAVIOR getApiBehavior() {
        return apiBehavior;
    }

    public void setApiBehavior(JobConstants.PROXMOX_API_BEHAVIOR apiBehavior) {
        this.apiBehavior = apiBehavior;
    }
}
