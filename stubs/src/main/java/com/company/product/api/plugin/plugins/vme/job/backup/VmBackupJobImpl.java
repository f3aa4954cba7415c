// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.job.backup;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

/** The backup job as the director hands it in, with the proxy Transporter of the target. */
public class VmBackupJobImpl extends VmBackupJob {
    private TransporterHostInfo targetProxyTransporter;

    public TransporterHostInfo getTargetProxyTransporter() {
        return targetProxyTransporter;
    }

    public VmBackupJobImpl setTargetProxyTransporter(TransporterHostInfo targetProxyTransporter) {
        this.targetProxyTransporter = targetProxyTransporter;
        return this;
    }
}
