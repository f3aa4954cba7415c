// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/** Outcome of a tape backup recovery: the recovered VM, an incomplete-savepoint flag, guest tools. */
public interface TapeBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
    String getRecoveredVmIdentifier();

    boolean isIncompleteSavepoint();

    boolean isGuestToolsPrepared();
}
