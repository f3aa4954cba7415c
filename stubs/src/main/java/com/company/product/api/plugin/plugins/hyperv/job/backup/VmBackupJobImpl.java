// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.backup;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

/** A VM backup whose target repository may be reached through a proxy Transporter. */
public class VmBackupJobImpl extends VmBackupJob {
    private TransporterHostInfo targetProxyTransporter;

    public TransporterHostInfo getTargetProxyTransporter() {
        return targetProxyTransporter;
    }

    public void setTargetProxyTransporter(TransporterHostInfo targetProxyTransporter) {
        this.targetProxyTransporter = targetProxyTransporter;
    }
}
