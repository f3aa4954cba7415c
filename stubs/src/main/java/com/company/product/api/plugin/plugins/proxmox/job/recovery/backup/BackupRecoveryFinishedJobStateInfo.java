// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/** Outcome of a backup recovery: the recovered VM and whether guest tools were prepared. */
public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
    String getRecoveredVmIdentifier();

    boolean isGuestToolsPrepared();
}
